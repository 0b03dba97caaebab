/*
 * Static helpers for left padding, two-decimal amounts, date-time text and a sleep that keeps the
 * thread's interrupt.
 */
package ar.com.qualavan.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class CustomUtils {

    public static String padleft(String value, int size, char pad) {
        // Commons Lang leftPad: null stays null and a value already as long as size comes back
        // unchanged.
        return StringUtils.leftPad(value, size, pad);
    }

    /** Two decimals with a point, as the API and the tickets take amounts. */
    public static String format(double value) {
        // Locale.ROOT keeps the point whatever the default locale; 1750.0 gives "1750.00".
        return String.format(Locale.ROOT, "%.2f", value);
    }

    public static String formatWithTime(Date date) {
        // A new formatter on each call, since SimpleDateFormat keeps mutable state; it uses the
        // default time zone.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date);
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, so the sleep ends early and callers can still see the
            // interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
