package it.lannora.gt13_9;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers shared by the app: debug logging of method names, checks on JSON text values and the
 * server's date format ("yyyy-MM-dd HH:mm:ss", UTC) for updated_at, created_at and rtc.
 */
public class Utility {

    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String getMethodName(Exception e) {
        // Frame 0 is where the exception was created, so a new Exception() built in a method gives
        // that method's name.
        return e.getStackTrace()[0].getMethodName();
    }

    public static void printMethodName(String tag, Exception e, boolean show) {
        if (show)
            Log.d(tag, getMethodName(e));
    }

    /**
     * True for a text that carries a value: not null, not empty and not the "null" that optString
     * gives for a JSON null.
     */
    public static boolean isValid(String value) {
        return value != null && !value.equals(Constants.STRING_EMPTY) && !value.equals(Constants.STRING_NULL);
    }

    /**
     * Returns null when the text is not in the server's format.
     */
    public static Date parseDate(String txtTime) {
        // A new format on each call, because SimpleDateFormat keeps state while parsing; Locale.US
        // keeps digit parsing fixed whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
        // Server times are UTC, so the parsed Date is the absolute instant.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(txtTime);
        } catch (ParseException e) {
            Log.w("Utility", "Wrong date: " + txtTime);
            return null;
        }
    }

    /**
     * The server's date in the local format, short or medium; resp when it does not parse.
     */
    public static String getDateFormatted(String txtTime, String resp, boolean formatShort) {
        Date date = parseDate(txtTime);
        if (date != null) {
            int style = formatShort ? DateFormat.SHORT : DateFormat.MEDIUM;
            // Shown in the device's own time zone and locale, converted from the UTC instant.
            resp = DateFormat.getDateTimeInstance(style, style, Locale.getDefault()).format(date);
        }
        return resp;
    }
}
