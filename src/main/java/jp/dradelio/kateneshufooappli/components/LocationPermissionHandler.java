/*
 * Asks for fine and coarse location permission on behalf of an Activity or Fragment and reports
 * the outcome through the stored OnPermissionResult. Below API 23, or when
 * AndroidUtils.isSomeAccessLocationEnabled() returns true, onPermissionOk is called at once
 * without a prompt. Otherwise an Activity controller uses ActivityCompat.requestPermissions with
 * REQUEST_LOCATION. A Fragment controller uses an Activity Result launcher that the constructor
 * registers.
 */
package jp.dradelio.kateneshufooappli.components;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.Map;

import jp.dradelio.kateneshufooappli.util.AndroidUtils;

public class LocationPermissionHandler<T> extends RuntimePermissionHandler {
    private ActivityResultLauncher<String[]> locationPermissionLauncher;

    /**
     * The launcher has to be registered here, because registerForActivityResult must be called
     * before the Fragment is created. For Activity controllers locationPermissionLauncher stays
     * null.
     */
    public LocationPermissionHandler(T controller) {
        this.controller=controller;
        this.setRequestCode(REQUEST_LOCATION);
        if (controller instanceof Fragment) {
//FragmentがActivityResultAPIを使用
            locationPermissionLauncher = ((Fragment) controller).registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    new ActivityResultCallback<Map<String, Boolean>>() {
                        @Override
                        public void onActivityResult(Map<String, Boolean> result) {
                            for (Map.Entry<String, Boolean> entry : result.entrySet()) {}
                        }
                    });
        }
    }

    @Override
    public void requestPermission(OnPermissionResult onPermissionResult) {
        // Other controller types return before the callback is stored, so it is never called.
        if (!(controller instanceof Activity) && !(controller instanceof Fragment)) {
            return;
        }
        setOnPermissionResult(onPermissionResult);

        // Before API 23 (M), permissions are granted at install time, so success is reported
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if(getOnPermissionResult()!=null){
                getOnPermissionResult().onPermissionOk();
            }
            return;
        }
        if (AndroidUtils.isSomeAccessLocationEnabled()) {
            if(getOnPermissionResult()!=null){
                getOnPermissionResult().onPermissionOk();
            }
            return;
        }
        // The result arrives in the Activity's onRequestPermissionsResult with request code 1001.
        // The Activity must pass it on to permissionResult for the callback to fire.
        if (controller instanceof Activity) {
            ActivityCompat.requestPermissions((Activity)controller, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, getRequestCode());
        } else if (controller instanceof Fragment) {
            // The Fragment path uses no request code; results go to the launcher callback
            // registered in the constructor.
            locationPermissionLauncher.launch(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            });
        }
    }

    @Override
    public void permissionResult(int requestCode, String permissions[], int[] grantResults) {
        // Only grantResults[0] is checked, which is the first permission requested
        // (ACCESS_FINE_LOCATION). For example, {DENIED, GRANTED} leads to onPermissionNg. Another
        // request code, or a null or empty array, calls nothing.
        if(getOnPermissionResult()==null){
            return;
        }

        if (requestCode == getRequestCode() && grantResults != null && grantResults.length != 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getOnPermissionResult().onPermissionOk();
            } else {
                getOnPermissionResult().onPermissionNg();
            }
        }
    }
}
