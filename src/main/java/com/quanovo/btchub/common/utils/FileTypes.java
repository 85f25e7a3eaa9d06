package com.quanovo.btchub.common.utils;

import android.graphics.Color;
import android.webkit.MimeTypeMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * File categories by extension. Extensions are lower case and without the dot.
 */
public class FileTypes {

    public static class Category {
        private final Set<String> extensions;

        Category(String... extensions) {
            this.extensions = new HashSet<>(Arrays.asList(extensions));
        }

        public boolean containsExtension(String extension) {
            return extension != null && extensions.contains(extension.toLowerCase(Locale.US));
        }
    }

    public static final Category imageCategory = new Category("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final Category textCategory = new Category("txt", "log", "rtf");
    private static final Category documentCategory = new Category("doc", "docx", "dot", "dotx", "odt", "hwp");
    private static final Category spreadsheetCategory = new Category("xls", "xlsx", "xlt", "xltx", "ods", "csv");
    private static final Category pdfCategory = new Category("pdf");
    private static final Category epubCategory = new Category("epub");
    private static final Category audioCategory = new Category("mp3", "wav", "m4a", "aac", "ogg", "flac", "amr");
    private static final Category pptCategory = new Category("ppt", "pptx", "pps", "ppsx", "pot", "potx", "odp");
    private static final Category videoCategory = new Category("mp4", "m4v", "3gp", "mkv", "webm", "mov", "avi");
    private static final Category btcCategory = new Category("btc");
    private static final Category btcFormCategory = new Category("btcform");
    private static final Category htmlCategory = new Category("html", "htm");
    private static final Category keynoteCategory = new Category("key");
    private static final Category numbersCategory = new Category("numbers");
    private static final Category pagesCategory = new Category("pages");
    private static final Category mppCategory = new Category("mpp");
    private static final Category visioCategory = new Category("vsd", "vsdx");
    private static final Category cadCategory = new Category("dwg", "dxf");
    private static final Category apkCategory = new Category("apk");

    private static final Category[] CATEGORIES = {imageCategory, textCategory, documentCategory, spreadsheetCategory,
            pdfCategory, epubCategory, audioCategory, pptCategory, videoCategory, btcCategory, btcFormCategory,
            htmlCategory, keynoteCategory, numbersCategory, pagesCategory, mppCategory, visioCategory, cadCategory, apkCategory};

    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        String[][] mimeTypes = {
                {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
                {"bmp", "image/bmp"}, {"webp", "image/webp"}, {"txt", "text/plain"}, {"log", "text/plain"},
                {"rtf", "application/rtf"}, {"csv", "text/comma-separated-values"},
                {"doc", "application/msword"}, {"dot", "application/msword"},
                {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                {"odt", "application/vnd.oasis.opendocument.text"}, {"hwp", "application/x-hwp"},
                {"xls", "application/vnd.ms-excel"},
                {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
                {"ods", "application/vnd.oasis.opendocument.spreadsheet"},
                {"ppt", "application/vnd.ms-powerpoint"}, {"pps", "application/vnd.ms-powerpoint"},
                {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
                {"ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow"},
                {"odp", "application/vnd.oasis.opendocument.presentation"},
                {"pdf", "application/pdf"}, {"epub", "application/epub+zip"},
                {"mp3", "audio/mpeg"}, {"wav", "audio/x-wav"}, {"m4a", "audio/mp4"}, {"aac", "audio/aac"},
                {"ogg", "audio/ogg"}, {"flac", "audio/flac"}, {"amr", "audio/amr"},
                {"mp4", "video/mp4"}, {"m4v", "video/mp4"}, {"3gp", "video/3gpp"}, {"mkv", "video/x-matroska"},
                {"webm", "video/webm"}, {"mov", "video/quicktime"}, {"avi", "video/x-msvideo"},
                {"html", "text/html"}, {"htm", "text/html"}, {"apk", "application/vnd.android.package-archive"},
                {"vsd", "application/vnd.visio"}, {"mpp", "application/vnd.ms-project"},
                {"key", "application/x-iwork-keynote-sffkey"}, {"numbers", "application/x-iwork-numbers-sffnumbers"},
                {"pages", "application/x-iwork-pages-sffpages"}, {"dwg", "image/vnd.dwg"}, {"dxf", "image/vnd.dxf"}};
        for (String[] mimeType : mimeTypes) {
            MIME_TYPES.put(mimeType[0], mimeType[1]);
        }
    }

    /**
     * Works on names, paths and URIs (query and fragment of a URI are left out). "" when there is
     * no extension.
     */
    public static String getFileExtension(String nameOrUrl) {
        if (nameOrUrl == null) {
            return "";
        }
        String name = nameOrUrl;
        if (name.contains("://")) {
            int end = name.length();
            int query = name.indexOf('?');
            int fragment = name.indexOf('#');
            if (query >= 0) end = query;
            if (fragment >= 0 && fragment < end) end = fragment;
            name = name.substring(0, end);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static String removeExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        return dot <= fileName.lastIndexOf('/') ? fileName : fileName.substring(0, dot);
    }

    public static String getMimeTypeFromPath(String path) {
        String extension = getFileExtension(path);
        String mimeType = MIME_TYPES.get(extension);
        return mimeType != null ? mimeType : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    public static boolean isKnownExtension(String extension) {
        for (Category category : CATEGORIES) {
            if (category.containsExtension(extension)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isKnownExtensionFromMime(String mimeType) {
        return mimeType != null && MIME_TYPES.containsValue(mimeType.toLowerCase(Locale.US));
    }

    /**
     * The formats the office viewer shows.
     */
    public static boolean isViewable(String extension) {
        return isDocument(extension) || isSpreadsheet(extension) || isPpt(extension) || isText(extension);
    }

    /**
     * The banner text shown on a file tile; null for images and unknown types.
     */
    public static String getLabelForExtension(String extension) {
        if (!isKnownExtension(extension) || isImage(extension)) {
            return null;
        }
        return extension.toUpperCase(Locale.US);
    }

    public static int getColorForExtension(String extension) {
        if (isDocument(extension) || isPages(extension)) return Color.rgb(0x2B, 0x57, 0x9A);
        if (isSpreadsheet(extension) || isNumbers(extension)) return Color.rgb(0x21, 0x73, 0x46);
        if (isPpt(extension) || isKeynote(extension)) return Color.rgb(0xD2, 0x47, 0x26);
        if (isPdf(extension)) return Color.rgb(0xC6, 0x28, 0x28);
        if (isVideo(extension) || isAudio(extension)) return Color.rgb(0x6A, 0x1B, 0x9A);
        return Color.rgb(0x61, 0x61, 0x61);
    }

    public static boolean isImage(String extension) { return imageCategory.containsExtension(extension); }
    public static boolean isText(String extension) { return textCategory.containsExtension(extension); }
    public static boolean isDocument(String extension) { return documentCategory.containsExtension(extension); }
    public static boolean isSpreadsheet(String extension) { return spreadsheetCategory.containsExtension(extension); }
    public static boolean isPdf(String extension) { return pdfCategory.containsExtension(extension); }
    public static boolean isEpub(String extension) { return epubCategory.containsExtension(extension); }
    public static boolean isAudio(String extension) { return audioCategory.containsExtension(extension); }
    public static boolean isPpt(String extension) { return pptCategory.containsExtension(extension); }
    public static boolean isVideo(String extension) { return videoCategory.containsExtension(extension); }
    public static boolean isBtc(String extension) { return btcCategory.containsExtension(extension); }
    public static boolean isBtcForm(String extension) { return btcFormCategory.containsExtension(extension); }
    public static boolean isHtml(String extension) { return htmlCategory.containsExtension(extension); }
    public static boolean isKeynote(String extension) { return keynoteCategory.containsExtension(extension); }
    public static boolean isNumbers(String extension) { return numbersCategory.containsExtension(extension); }
    public static boolean isPages(String extension) { return pagesCategory.containsExtension(extension); }
    public static boolean isMpp(String extension) { return mppCategory.containsExtension(extension); }
    public static boolean isVisio(String extension) { return visioCategory.containsExtension(extension); }
    public static boolean isCad(String extension) { return cadCategory.containsExtension(extension); }
    public static boolean isApk(String extension) { return apkCategory.containsExtension(extension); }
}
