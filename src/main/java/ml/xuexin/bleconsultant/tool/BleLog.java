/*
 * Wraps Android Log under one fixed tag and skips null text; only errors are logged whatever the
 * mutable DEBUG flag says. Also renders bytes as hex.
 */
package ml.xuexin.bleconsultant.tool;

import android.util.Log;

public class BleLog {

    public static boolean DEBUG = false;
    public static final String TAG = "BleConsultant";

    public static void e(String aText) {
        if (aText != null) {
            Log.e(TAG, aText);
        }
    }

    public static void d(String aText) {
        if ((aText != null) && DEBUG) {
            Log.d(TAG, aText);
        }
    }

    public static void w(String aText) {
        if ((aText != null) && DEBUG) {
            Log.w(TAG, aText);
        }
    }

    public static void i(String aText) {
        if ((aText != null) && DEBUG) {
            Log.i(TAG, aText);
        }
    }

    public static String parseByte(byte[] data) {
        String text = "";
        for (int i = 0; i < data.length; i++) {
            // Masking keeps negatives positive, so -1 prints " ff" rather than " ffffffff"; each
            // byte gets a leading space.
            text = text + String.format(" %02x", (data[i] & 0xff));
        }
        return text;
    }

}
