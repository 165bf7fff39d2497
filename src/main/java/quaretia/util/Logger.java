/*
 * Sends exceptions to the Android error log under one fixed tag.
 */
package quaretia.util;

import android.util.Log;

/**
 * simple logger
 *
 */
public class Logger {

    private static final String TAG = "Quaretia";

    public static void error(Exception e) {
        Log.e(TAG, "", e);
    }

    public static void debug(String message) {
    }
}
