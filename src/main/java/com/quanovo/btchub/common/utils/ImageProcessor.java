/*
 * Picks drawable icons for files by extension and size, loads thumbnails or image files into views
 * through a shared Picasso instance, decodes scaled bitmaps synchronously, builds the company logo
 * drawable and draws a tiled username watermark. The loaders try, in order, a stored thumbnail,
 * the image file itself and then an icon resource, with getUnknownIconRes or getEmptyIconRes
 * supplying the last fallback. IconSize maps each size to a pixel dimension read from app
 * resources, so the resource-based helpers rely on the application context from App. Watermarking
 * first checks a per-file flag in the files table, then renders the username into a bitmap that is
 * used as a view background or saved as a PNG.
 */
package com.quanovo.btchub.common.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.FileDownloader;
import com.quanovo.btchub.api2.exceptions.DownloadFileException;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.GeneralPreferences;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ImageProcessor {
    public static final String TAG = ImageProcessor.class.getSimpleName();

    /**
     * Returns the first drawable whose type check accepts the extension, tested top to bottom, so
     * the order of checks decides any extension accepted by more than one; an extension matching
     * none gets the unknown icon of that size, the same resource getUnknownIconRes returns. Large
     * tests audio and presentation before epub, unlike the other sizes.
     */
    public static int getFileIconRes(String imgName, IconSize size) {
        String ext = FileTypes.getFileExtension(imgName);
        int resImageIcon = -1;

        switch (size) {
            case Tiny: {
                resImageIcon = FileTypes.isImage(ext) ? R.drawable.ic_file_image_small :
                        FileTypes.isText(ext) ? R.drawable.ic_file_text_small :
                                FileTypes.isDocument(ext) ? R.drawable.ic_file_word_small :
                                        FileTypes.isSpreadsheet(ext) ? R.drawable.ic_file_excel_small :
                                                FileTypes.isPdf(ext) ? R.drawable.ic_file_pdf_small :
                                                        FileTypes.isEpub(ext) ? R.drawable.ic_file_epub_small :
                                                                FileTypes.isAudio(ext) ? R.drawable.ic_file_audio_small :
                                                                        FileTypes.isPpt(ext) ? R.drawable.ic_file_powerpoint_small :
                                                                                FileTypes.isVideo(ext) ? R.drawable.ic_file_video_small :
                                                                                        FileTypes.isBtc(ext) ? R.drawable.ic_file_btc_small :
                                                                                                FileTypes.isBtcForm(ext) ? R.drawable.ic_file_form_small :
                                                                                                        FileTypes.isHtml(ext) ? R.drawable.ic_file_html_small :
                                                                                                                FileTypes.isKeynote(ext) ? R.drawable.ic_file_keynote_small :
                                                                                                                        FileTypes.isNumbers(ext) ? R.drawable.ic_file_numbers_small :
                                                                                                                                FileTypes.isPages(ext) ? R.drawable.ic_file_pages_small :
                                                                                                                                        FileTypes.isMpp(ext) ? R.drawable.ic_file_project_small :
                                                                                                                                                FileTypes.isVisio(ext) ? R.drawable.ic_file_visio_small :
                                                                                                                                                R.drawable.ic_file_unknown_small;
                break;
            }
            case Small: {
                resImageIcon = FileTypes.isImage(ext) ? R.drawable.ic_file_images_mini :
                        FileTypes.isText(ext) ? R.drawable.ic_file_text_mini :
                                FileTypes.isDocument(ext) ? R.drawable.ic_file_word_small :
                                FileTypes.isSpreadsheet(ext) ? R.drawable.ic_file_excel_mini :
                                        FileTypes.isPdf(ext) ? R.drawable.ic_file_pdf_mini :
                                                FileTypes.isEpub(ext) ? R.drawable.ic_file_epub_mini :
                                                        FileTypes.isAudio(ext) ? R.drawable.ic_file_audio_mini :
                                                                FileTypes.isPpt(ext) ? R.drawable.ic_file_powerpoint_mini :
                                                                        FileTypes.isVideo(ext) ? R.drawable.ic_file_video_mini :
                                                                                FileTypes.isBtc(ext) ? R.drawable.ic_file_btc_mini :
                                                                                        FileTypes.isBtcForm(ext) ? R.drawable.ic_file_form_mini :
                                                                                                FileTypes.isHtml(ext) ? R.drawable.ic_file_html_mini :
                                                                                                        FileTypes.isKeynote(ext) ? R.drawable.ic_file_keynote_mini :
                                                                                                                FileTypes.isNumbers(ext) ? R.drawable.ic_file_numbers_mini :
                                                                                                                        FileTypes.isPages(ext) ? R.drawable.ic_file_pages_mini :
                                                                                                                                FileTypes.isMpp(ext) ? R.drawable.ic_file_project_mini :
                                                                                                                                        FileTypes.isVisio(ext) ? R.drawable.ic_file_visio_mini :
                                                                                                                                        R.drawable.ic_file_unknown_mini;
                break;
            }
            case Medium: {
                resImageIcon = FileTypes.isImage(ext) ? R.drawable.ic_file_images_middle :
                        FileTypes.isText(ext) ? R.drawable.ic_file_text_middle :
                                FileTypes.isDocument(ext) ? R.drawable.ic_file_word_middle :
                                        FileTypes.isSpreadsheet(ext) ? R.drawable.ic_file_excel_middle :
                                                FileTypes.isPdf(ext) ? R.drawable.ic_file_pdf_middle :
                                                        FileTypes.isEpub(ext) ? R.drawable.ic_file_epub_middle :
                                                                FileTypes.isAudio(ext) ? R.drawable.ic_file_audio_middle :
                                                                        FileTypes.isPpt(ext) ? R.drawable.ic_file_powerpoint_middle :
                                                                                FileTypes.isVideo(ext) ? R.drawable.ic_file_video_middle :
                                                                                        FileTypes.isBtc(ext) ? R.drawable.ic_file_btc_middle :
                                                                                                FileTypes.isBtcForm(ext) ? R.drawable.ic_file_form_middle :
                                                                                                        FileTypes.isHtml(ext) ? R.drawable.ic_file_html_middle :
                                                                                                                FileTypes.isKeynote(ext) ? R.drawable.ic_file_keynote_middle :
                                                                                                                        FileTypes.isNumbers(ext) ? R.drawable.ic_file_numbers_middle :
                                                                                                                                FileTypes.isPages(ext) ? R.drawable.ic_file_pages_middle :
                                                                                                                                        FileTypes.isMpp(ext) ? R.drawable.ic_file_project_middle :
                                                                                                                                                FileTypes.isVisio(ext) ? R.drawable.ic_file_visio_middle :
                                                                                                                                                R.drawable.ic_file_unknown_middle;
                break;
            }
            case Large: {
                resImageIcon = FileTypes.isImage(ext) ? R.drawable.ic_story_file_images_large :
                        FileTypes.isText(ext) ? R.drawable.ic_story_file_text_large :
                                FileTypes.isDocument(ext) ? R.drawable.ic_story_file_word_large :
                                        FileTypes.isSpreadsheet(ext) ? R.drawable.ic_story_file_excel_large :
                                                FileTypes.isPdf(ext) ? R.drawable.ic_story_file_pdf_large :
                                                        FileTypes.isAudio(ext) ? R.drawable.ic_story_file_audio_large :
                                                                FileTypes.isPpt(ext) ? R.drawable.ic_story_file_powerpoint_large :
                                                                        FileTypes.isEpub(ext) ? R.drawable.ic_story_file_epub_large :
                                                                                FileTypes.isVideo(ext) ? R.drawable.ic_story_file_video_large :
                                                                                        FileTypes.isBtc(ext) ? R.drawable.ic_story_file_btc_large :
                                                                                                FileTypes.isBtcForm(ext) ? R.drawable.ic_story_file_form_large :
                                                                                                        FileTypes.isHtml(ext) ? R.drawable.ic_story_file_html_large :
                                                                                                                FileTypes.isKeynote(ext) ? R.drawable.ic_story_file_keynote_large :
                                                                                                                        FileTypes.isNumbers(ext) ? R.drawable.ic_story_file_numbers_large :
                                                                                                                                FileTypes.isPages(ext) ? R.drawable.ic_story_file_pages_large :
                                                                                                                                        FileTypes.isMpp(ext) ? R.drawable.ic_story_file_project_large :
                                                                                                                                                FileTypes.isVisio(ext) ? R.drawable.ic_story_file_visio_large :
                                                                                                                                                R.drawable.ic_story_file_unknown_large;
                break;
            }

            // Every current constant has its own case, so this only fires for a constant added
            // later; a null size already fails at the switch with a NullPointerException.
            default:
                throw new IllegalArgumentException("Unknown IconSize " + size);

        }

        return resImageIcon;
    }


    /**
     * Loads the best available picture for file into v asynchronously. thumbnailsEnabled gates
     * both the stored thumbnail and showing the file itself; errorImage, when given, replaces the
     * extension icon; the unknown icon for size is Picasso's error image if a load fails.
     */
    public static void loadFileIcon(Context context, final File file, ImageView v, IconSize size, Integer errorImage, boolean thumbnailsEnabled) {
        int error = getUnknownIconRes(size);

        if (file != null) {
            File thumbnailFile = null;

            //check to see if the preference is on
            if (ConfigurationBundlePreferenceContainer.getInstance().areFileThumbnailsEnabled() && GeneralPreferences.isFileThumbnails() && thumbnailsEnabled && file instanceof HubFile) {
                // The thumbnail is only looked up when the configuration bundle, the user setting
                // and the caller all allow it, and only a HubFile can supply its location.
                thumbnailFile = ((HubFile) file).getThumbnailFile();
            }

            // Both picture branches resize to a square of the size's pixel dimension.
            if ((thumbnailFile != null) && (thumbnailFile.exists()) && thumbnailsEnabled) {
                int size1 = size.getPixelSize();
                PicassoProvider.getPicasso(context)
                        .load(thumbnailFile)
                        .error(error)
                        .resize(size1, size1)
                        .into(v);
            } else if ((file.exists()) && (FileTypes.isImage(FileTypes.getFileExtension(file.getName()))) && thumbnailsEnabled) {
                // Without a usable thumbnail, an existing image file is loaded directly at the
                // same square dimension.
                int size1 = size.getPixelSize();
                PicassoProvider.getPicasso(context)
                        .load(file)
                        .error(error)
                        .resize(size1, size1)
                        .into(v);
            } else {
                // Reached when the file is missing, is not an image, or thumbnails are disabled;
                // from here a drawable resource is shown instead of file content.
                if (errorImage != null) {
                    PicassoProvider.getPicasso(context)
                            .load(errorImage)
                            .error(error)
                            .into(v);
                } else {
                    boolean found = false;

                    String ext = FileTypes.getFileExtension(file.getName());
                    if (FileTypes.isImage(ext)) {
                        // Removes every occurrence of the dot plus image extension, so
                        // report.pdf.png becomes report.pdf and can be shown with the icon of the
                        // inner type.
                        String imgName = file.getName().replace("." + ext, "");

                        // The inner type's icon is used only when the stripped name still carries
                        // an extension; otherwise found stays false and the icon for the full name
                        // is loaded below.
                        if (!DateTextFormatter.isEmpty(FileTypes.getFileExtension(imgName))) {
                            int resImageIcon = getFileIconRes(imgName, size);
                            PicassoProvider.getPicasso(context)
                                    .load(resImageIcon)
                                    .error(error)
                                    .into(v);
                            found = true;
                        }
                    }

                    if (!found)
                        PicassoProvider.getPicasso(context)
                                .load(getFileIconRes(file.getName(), size))
                                .error(error)
                                .into(v);

                }
            }
        } else {
            // With no file at all, the caller's errorImage is shown, or else the unknown icon for
            // size.
            if (errorImage != null) {
                PicassoProvider.getPicasso(context)
                        .load(errorImage)
                        .error(error)
                        .into(v);
            } else {
                PicassoProvider.getPicasso(context)
                        .load(error)
                        .into(v);
            }
        }
    }


    /**
     * Synchronous counterpart of loadFileIcon that returns a Bitmap on the calling thread instead
     * of filling a view. It has no thumbnailsEnabled switch: an existing thumbnail is used
     * whenever both settings allow it, and otherwise an existing image file is decoded. When file
     * is null the fallback is the empty icon, not the unknown icon.
     */
    public static Bitmap loadFileBitmap(File file, IconSize size, Integer errorImage) {
        Bitmap bitmap;

        int error = getEmptyIconRes(size);
        if (file != null) {
            File thumbFile = null;

            //check to see if the preference is on
            if (ConfigurationBundlePreferenceContainer.getInstance().areFileThumbnailsEnabled() && GeneralPreferences.isFileThumbnails() &&
                    file instanceof HubFile) {
                thumbFile = ((HubFile) file).getThumbnailFile();
            }

            if ((thumbFile != null) && (thumbFile.exists())) {
                int size1 = size.getPixelSize();
                // decodeScaledBitmap subsamples the file and stretches it to a square of the
                // size's pixel dimension.
                bitmap = decodeScaledBitmap(thumbFile.getAbsolutePath(), size1);
            } else if ((file.exists()) && (FileTypes.isImage(FileTypes.getFileExtension(file.getName())))) {
                int size1 = size.getPixelSize();
                bitmap = decodeScaledBitmap(file.getAbsolutePath(), size1);
            } else {
                if (errorImage != null) {
                    bitmap = BitmapFactory.decodeResource(App.getContext().getResources(), errorImage);
                } else {
                    // Resource decodes here are not scaled to the size's pixel dimension, unlike
                    // the two file branches above.
                    int resImageIcon = getFileIconRes(file.getName(), size);
                    bitmap = BitmapFactory.decodeResource(App.getContext().getResources(), resImageIcon);
                }
            }
        } else {
            if (errorImage != null) {
                bitmap = BitmapFactory.decodeResource(App.getContext().getResources(), errorImage);
            } else {
                bitmap = BitmapFactory.decodeResource(App.getContext().getResources(), error);
            }
        }

        return bitmap;
    }

    /**
     * Resolves fileName inside the featured images directory; a null or empty name passes a null
     * file, so loadFileIcon shows errorImage. Because the primitive errorImage is boxed to a
     * non-null Integer, a missing or non-image file also shows errorImage rather than an extension
     * icon.
     */
    public static void loadFileIconByName(Context context, String fileName, ImageView v, IconSize size, int errorImage) {
        File file = null;
        if (fileName != null && fileName.length() > 0) {
            file = new File(FileUtils.getFeaturedImagesDir(), fileName);
        }

        loadFileIcon(context, file, v, size, errorImage, true);
    }

    /**
     * Display sizes for file icons; the four constants map to two pixel dimensions read from
     * dimension resources.
     */
    public enum IconSize {
        Tiny, Small, Medium, Large;

        public int getPixelSize() {
            // The starting value 1 is only returned for a constant that has no case below.
            int dimension = 1;
            switch (this) {
                case Tiny:
                case Small:
                    dimension = App.getContext().getResources().getDimensionPixelSize(R.dimen.icon_line_h_w);
                    break;
                case Medium:
                case Large:
                    dimension = App.getContext().getResources().getDimensionPixelSize(R.dimen.file_thumbnail_h_w);
                    break;
            }
            return dimension;
        }
    }

    /**
     * Decodes filePath in two passes: a bounds-only pass measures the image so
     * calculateInSampleSize can pick a power-of-two subsampling factor, then a full decode at that
     * factor is stretched to exactly dim by dim, ignoring aspect ratio. Returns null when the file
     * cannot be decoded.
     */
    public static Bitmap decodeScaledBitmap(String filePath, int dim) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // A dim of -1 skips the measuring pass, so the image is decoded at full resolution.
        if (dim != -1) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            options.inSampleSize = calculateInSampleSize(options, dim, dim);
        }

        // Must be reset, or the second decode would again return only bounds and no pixels.
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap != null) {
            bitmap = Bitmap.createScaledBitmap(bitmap, dim, dim, true);
        }

        return bitmap;
    }

    /**
     * Doubles the factor only while both dimensions, halved and divided by it, stay above the
     * target, so each doubling keeps both decoded sides above the target. Example: 2000x1500
     * against 200x200 goes 1, 2, 4 and stops when 1500/2/4 = 187 is not above 200, giving a
     * 500x375 decode. An image within bounds on both sides stays at 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int w, int h) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > h || width > w) {
            while (height / 2 / inSampleSize > h && width / 2 / inSampleSize > w) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }


    /**
     * Builds the company logo from the file named in the device-logo preference, looked up in the
     * company assets directory. Returns the launcher icon when no logo is set or the file fails to
     * decode, and null, after logging, when a logo is set but its file is absent.
     */
    public static Drawable getLogoDrawable() {
        Drawable image = null;
        String logo = UserPreferences.getDeviceLogo();
        if (!DateTextFormatter.isEmpty(logo)) {
            String fileName = FileUtils.getFileName(logo);
            File file = new File(FileUtils.getCompanyAssetsDir(), fileName);
            if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only decode reads the logo's pixel size without allocating its pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), options);

                int w = options.outWidth;
                int h = options.outHeight;

                TypedArray ta = App.getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
                // The cast applies to getDimension before the multiply, so this is the integer two
                // thirds of the action bar height, e.g. 168 px gives 112.
                int minHeight = (int) ta.getDimension(0, 0) * 2 / 3;
                ta.recycle();

                // The logo is only enlarged, never shrunk: a 300x80 logo with a 112 px minimum
                // becomes 420x112, keeping its aspect ratio, while a logo at least that tall keeps
                // its size.
                h = minHeight > h ? minHeight : h;
                w = w * h / options.outHeight;

                // A separate full-resolution decode supplies the pixels that are then scaled to w
                // by h.
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap == null) {
                    image = App.getContext().getResources().getDrawable(R.drawable.ic_hub_launcher);
                } else {
                    Bitmap bmp = Bitmap.createScaledBitmap(bitmap, w, h, true);
                    image = new BitmapDrawable(App.getContext().getResources(), bmp);
                }
            } else {
                Log.e(TAG, "Logo, have url but don't have file");
            }
        } else {
            image = App.getContext().getResources().getDrawable(R.drawable.ic_hub_launcher);
        }

        return image;
    }

    /**
     * Fetches url into the company assets directory under the name FileUtils.getFileName derives
     * from it, the same name and directory getLogoDrawable reads. Returns true only when the
     * download ends without a DownloadFileException; an empty or null url returns false without
     * calling the downloader.
     */
    public static boolean downloadFile(String url) {
        boolean downloaded = false;
        if (!TextUtils.isEmpty(url)) {
            String fileName = FileUtils.getFileName(url);
            try {
                FileDownloader.downloadFile(fileName, url, FileUtils.getCompanyAssetsDir());
                downloaded = true;
            } catch (DownloadFileException e) {
                Log.e(TAG, "DownloadFileException " + e.getMessage());
                e.printStackTrace();
            }
        }
        return downloaded;
    }


    /**
     * Fallback drawable loadFileBitmap uses when there is no file; Tiny shares the mini resource
     * with Small, and Large shares the middle one with Medium.
     */
    public static int getEmptyIconRes(IconSize size) {
        int resImageIcon = -1;

        switch (size) {
            case Tiny:
            case Small: {
                resImageIcon = R.drawable.ic_file_empty_mini;
                break;
            }
            case Medium: {
                resImageIcon = R.drawable.ic_file_empty_middle;
                break;
            }
            case Large: {
                resImageIcon = R.drawable.ic_file_empty_middle;
                break;
            }

        }

        return resImageIcon;
    }


    /**
     * Per-size unknown-type icon, the same resources getFileIconRes falls back to, used by
     * loadFileIcon as Picasso's error image.
     */
    public static int getUnknownIconRes(IconSize size) {
        int resImageIcon = -1;

        switch (size) {
            case Tiny: {
                resImageIcon = R.drawable.ic_file_unknown_small;
                break;
            }
            case Small: {
                resImageIcon = R.drawable.ic_file_unknown_mini;
                break;
            }
            case Medium: {
                resImageIcon = R.drawable.ic_file_unknown_middle;
                break;
            }
            case Large: {
                resImageIcon = R.drawable.ic_story_file_unknown_large;
                break;
            }

        }

        return resImageIcon;
    }

    /**
     * Lock drawable per size; as in getEmptyIconRes, Tiny and Small share the mini resource and
     * Medium and Large share the middle one.
     */
    public static int getLockIconRes(IconSize size) {
        int resImageIcon = -1;

        switch (size) {
            case Tiny:
            case Small: {
                resImageIcon = R.drawable.ic_file_lock_mini;
                break;
            }
            case Medium: {
                resImageIcon = R.drawable.ic_file_lock_middle;
                break;
            }
            case Large: {
                resImageIcon = R.drawable.ic_file_lock_middle;
                break;
            }
        }

        return resImageIcon;
    }

    public enum ImageSize {
        Tiny, Small, Medium, Large
    }

    /**
     * Renders localFile at the Large pixel dimension through loadFileBitmap, including its
     * thumbnail and icon fallbacks, and returns it Base64 encoded by DeviceUtils, or null when no
     * bitmap could be decoded.
     */
    public static String getThumbnailBase64(File localFile, Integer fallbackImage) {
        Bitmap thumbnailBitmap = ImageProcessor.loadFileBitmap(localFile, IconSize.Large, fallbackImage);
        String base64EncodedImage = null;

        if (thumbnailBitmap != null) {
            base64EncodedImage = DeviceUtils.encodeBitmapBase64(thumbnailBitmap);
        }
        return base64EncodedImage;
    }

    /**
     * Overlays the username watermark on v only when the file behind uri is flagged for it in the
     * files table.
     */
    public static void applyWatermark(final View v, Uri uri, Context context) {
        if (hasWatermark(uri))
            applyWatermarkOverlay(v, context);
    }

    /**
     * Resolves the file name from uri and returns true if any files row whose filename begins with
     * that name has watermark_overlay equal to 1. No matching rows is reported to Crashlytics as a
     * non-fatal exception and yields false, as does a FileNotFoundException while resolving the
     * name.
     */
    public static boolean hasWatermark(Uri uri) {
        boolean result = false;
        try {
            String fileName = FileUtils.getFileNameFromUri(uri);
            // Quotes in the file name are doubled so they stay inside the SQL literal
            String escapedName = fileName != null ? fileName.replace("'", "''") : null;
            // The trailing percent sign makes LIKE match every stored filename that starts with
            // this name, including longer names with the same start.
            List<Integer> list = HubDataAccess.getInstance().queryList(HubFile.FilesContract.URI, new String[]{"watermark_overlay"}, "filename LIKE '" + escapedName + "%'", null, null, Integer.class);
            if (!list.isEmpty()) {
                for (Integer watermark_overlay : list) {
                    if (watermark_overlay == 1) {
                        result = true;
                        break;
                    }
                }
            } else {
                Crashlytics.getInstance().core.logException(new IllegalArgumentException("file not found: " + uri));
            }
        } catch (FileNotFoundException ignore) {
        }
        return result;
    }

    /**
     * Writes the same watermark bitmap used for overlays to watermark.png in the app's private
     * files directory, replacing any earlier one; write failures are only printed.
     */
    public static void saveWatermark(Context context) {
        Bitmap textBitmap = createWatermarkBitmap(context);
        File watermarkFile = new File(context.getFilesDir(), "watermark.png");
        saveBitmapToFile(textBitmap, watermarkFile);
    }


    /**
     * Sets the watermark as a background tiled in both directions, so one small text bitmap
     * repeats across the whole view.
     */
    private static void applyWatermarkOverlay(View v, Context context) {
        Bitmap textBitmap = createWatermarkBitmap(context);

        BitmapDrawable dr = new BitmapDrawable(context.getResources(), textBitmap);
        dr.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        // setBackground exists from API 16; older devices use setBackgroundDrawable instead.
        if (Build.VERSION.SDK_INT >= 16) {
            v.setBackground(dr);
        } else {
            v.setBackgroundDrawable(dr);
        }

        // Rotate the tiled watermark and shift it back by half the largest screen dimension.
        int largestDimension = ViewUtils.getLargestScreenDimension(context);
        // Example: a largest dimension of 1920 px moves the view 960 px left and 960 px up after
        // the rotation.
        v.setRotation(-45);
        v.setTranslationX(-largestDimension/2);
        v.setTranslationY(-largestDimension/2);
    }

    /**
     * Draws the username centered in a bitmap sized to its text bounds plus 20 px, leaving 10 px
     * of padding on each side; text size and stroke width are multiplied by the display density,
     * so the text size is 26 dp in pixels.
     */
    private static Bitmap createWatermarkBitmap(Context context) {
        String text = UserPreferences.getUsername();

        final float scale = context.getResources().getDisplayMetrics().density;

        final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize((int) (26 * scale));
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        Rect textBounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);


        int width = textBounds.width();
        int height = textBounds.height();
        Bitmap watermark = Bitmap.createBitmap(width + 20, height + 20, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(watermark);

        final int x = canvas.getWidth() / 2;

        // Places the baseline so the glyphs' vertical middle sits at the canvas center: ascent is
        // negative, so with height 60, ascent -28 and descent 8 the baseline is 30 - (-10) = 40.
        final int y = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2));

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.parseColor("#33444444"));
        canvas.drawText(text, x, y, textPaint);
        // A second pass outlines the same glyphs at the same position, so the outline lines up
        // with the fill drawn before it.
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.parseColor("#26ffffff"));
        textPaint.setStrokeWidth(1 * scale);
        canvas.drawText(text, x, y, textPaint);
        return watermark;
    }

    /**
     * Compresses bitmap as PNG into file; PNG is lossless, so the quality value 100 has no effect.
     * Errors are printed rather than rethrown, and the stream is closed in finally even when
     * compression fails.
     */
    private static void saveBitmapToFile(Bitmap bitmap, File file) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // fos stays null when opening the file failed, so there is nothing to close.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
