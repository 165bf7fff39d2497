/*
 * Reports location and storage permission state and stores a location permission flag in default
 * SharedPreferences. getLocationPermission turns the runtime state into one of three strings: OK
 * when granted, NG when the system would show a rationale, and NEVER_NG otherwise.
 */
package jp.dradelio.kateneshufooappli.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtil {
    public static final String NEVER_NG = "NEVER_NG";
    public static final String NG = "NG";
    public static final String OK = "OK";

    public static String getLocationPermission(Activity activity) {
        if(hasLocationPermission(activity)) {
            return OK;
        } else if(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The rationale check is false both before the first request and after "don't ask
            // again", so both of those cases give NEVER_NG.
            return NG;
        } else {
            return NEVER_NG;
        }
    }

    public static boolean hasLocationPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasExternalStoragePermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private static final String KEY_PERMISSION_LOCATION = "key_permission_location";

    public static String getLocationPermissionFlag(Context context) {
        // Returns NG until a flag has been set. The stored flag is kept separately from the actual
        // grant state and is not checked against it.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PERMISSION_LOCATION, NG);
    }

    public static void setLocationPermissionFlag(Context context, String permissionStatus) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_PERMISSION_LOCATION, permissionStatus).apply();
    }
}
