/*
 * Formats timestamps given in whole seconds since the epoch into localized date and time text, and
 * also holds small string helpers for email checking, emptiness, HTML-to-text conversion, HTML
 * escaping and URL scheme removal. Each date method multiplies its seconds by 1000 before passing
 * them to a DateFormat, which works in milliseconds. Dates use the LONG style and times the SHORT
 * style of the default locale. The zone is the device default unless a zone ID is passed, and an
 * ID that TimeZone does not recognize falls back to GMT.
 */
package com.quanovo.btchub.common.utils;

import android.net.Uri;
import android.text.Html;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.crashlytics.android.Crashlytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;

/**
 * Utility class to format dates into strings
 */
public class DateTextFormatter {
    private final static String TAG = DateTextFormatter.class.getSimpleName();

    public static String formatDateTime(long dateInSeconds) {
        DateFormat formatter = DateFormat.getDateTimeInstance(
                SimpleDateFormat.LONG, SimpleDateFormat.SHORT);
        return formatter.format(dateInSeconds * 1000);
    }

    public static String formatDateTimeInZone(long dateInSeconds, String tzName) {
        DateFormat formatter = DateFormat.getDateTimeInstance(
                SimpleDateFormat.LONG, SimpleDateFormat.SHORT);
        formatter.setTimeZone(TimeZone.getTimeZone(tzName));
        return formatter.format(dateInSeconds * 1000);
    }

    public static String formatDateUtc(long dateInSeconds) {
        return formatDateInZone(dateInSeconds, "UTC");
    }

    public static String formatDateInZone(long dateInSeconds, String tzName) {
        DateFormat formatter = DateFormat.getDateInstance(SimpleDateFormat.LONG);
        formatter.setTimeZone(TimeZone.getTimeZone(tzName));
        return formatter.format(dateInSeconds * 1000);
    }

    /**
     * Compares calendar year and day-of-year in the default zone rather than elapsed hours. A
     * timestamp from one minute past midnight today reads as today, while one from 23:59 the
     * evening before reads as yesterday. Any other day, future days included, gets the LONG date.
     */
    public static String formatRelativeDay(long dateInSeconds) {
        long dateInMillis = dateInSeconds * 1000;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateInMillis);
        int relativeDateYear = calendar.get(Calendar.YEAR);
        int relativeDateDay = calendar.get(Calendar.DAY_OF_YEAR);
        Calendar currentCalendar = Calendar.getInstance();
        int currentYear = currentCalendar.get(Calendar.YEAR);
        int currentDay = currentCalendar.get(Calendar.DAY_OF_YEAR);
        Calendar yesterdayCalendar = Calendar.getInstance();
        // Subtracting a day through the calendar rolls over year boundaries, so on the first day
        // of a year a timestamp from the last day of the previous year still matches the yesterday
        // branch.
        yesterdayCalendar.add(Calendar.DAY_OF_YEAR, -1);

        String returnStr;
        if (relativeDateYear == currentYear && relativeDateDay == currentDay) {
            returnStr = App.getContext().getString(R.string.today);
        } else if (relativeDateYear == yesterdayCalendar.get(Calendar.YEAR)
                && relativeDateDay == yesterdayCalendar.get(Calendar.DAY_OF_YEAR)) {
            returnStr = App.getContext().getString(R.string.yesterday);
        } else {
            DateFormat formatter = DateFormat.getDateInstance(SimpleDateFormat.LONG);
            returnStr = formatter.format(dateInMillis);
        }
        return returnStr;
    }

    public static String formatTime(long dateInSeconds) {
        DateFormat formatter = DateFormat.getTimeInstance(SimpleDateFormat.SHORT);
        return formatter.format(dateInSeconds * 1000);
    }

    public static String formatTimeUtc(long dateInSeconds) {
        return formatTimeInZone(dateInSeconds, "UTC");
    }

    public static String formatTimeInZone(long dateInSeconds, String tzName) {
        DateFormat formatter = DateFormat.getTimeInstance(SimpleDateFormat.SHORT);
        formatter.setTimeZone(TimeZone.getTimeZone(tzName));
        return formatter.format(dateInSeconds * 1000);
    }

    public static boolean isValidEmail(String email) {
        final String emailPattern = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+\\']{1,256}"
                + "\\@"
                + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
                + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+";
        return Pattern.compile(emailPattern).matcher(email).matches();
    }

    public static boolean isEmpty(CharSequence str) {
        // The literal text "null" also counts as empty, but only when it is passed as a String,
        // since String.equals rejects other CharSequence types.
        return str == null || str.length() == 0 || "null".equals(str);
    }

    public static String htmlToText(String html) {
        if (isEmpty(html)) {
            return "";
        }
        String result;
        try {
            result = Jsoup.parse(html).text();
        } catch (Exception e) {
            // Any parse failure is reported as non-fatal, and the Android Html parser is used
            // instead.
            Crashlytics.logException(e);
            e.printStackTrace();
            result = Html.fromHtml(html).toString();
        }
        return result;
    }

    /**
     * Escape special characters from html string.
     *
     * @param string
     *            The html string to escape.
     * @return The escaped string.
     */
    public static String escapeHtml(String string) {
        if (string != null) {
            string = string.replace("\"", "&quot;");
            string = string.replace("<", "&lt;");
            string = string.replace(">", "&gt;");
            string = string.replace("'", "&apos;");
            // Windows line endings are replaced before lone \r and \n, so \r\n becomes one <br />
            // rather than two.
            string = string.replace("\r\n", "<br />");
            string = string.replace("\r", "<br />");
            string = string.replace("\n", "<br />");
            string = string.replace("\t", " ");
        }
        return string;
    }

    public static String stripUrlScheme(String url) {
        Uri uri = Uri.parse(url);
        Uri.Builder builder = new Uri.Builder();
        builder.encodedAuthority(uri.getEncodedAuthority());
        builder.encodedPath(uri.getEncodedPath());
        builder.encodedQuery(uri.getEncodedQuery());
        String urlWithoutScheme = builder.toString();
        if (urlWithoutScheme.startsWith("//")) {
            urlWithoutScheme = urlWithoutScheme.substring(2);
        }
        return urlWithoutScheme;
    }
}
