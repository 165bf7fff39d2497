/*
 * Asks for WRITE_EXTERNAL_STORAGE on behalf of an Activity or Fragment, using REQUEST_STORAGE
 * (2001), and reports through the stored OnPermissionResult. Below API 23, or when
 * AndroidUtils.isAccessWriteExternalStorageEnabled() returns true, onPermissionOk is called with
 * no prompt. Both controller types use the classic requestPermissions call. The answer therefore
 * comes back through onRequestPermissionsResult, and the controller must pass it to
 * permissionResult.
 */
package jp.dradelio.kateneshufooappli.components;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import jp.dradelio.kateneshufooappli.util.AndroidUtils;

public class StoragePermissionHandler<T> extends RuntimePermissionHandler {
    public StoragePermissionHandler(T controller) {
        this.controller=controller;
        this.setRequestCode(REQUEST_STORAGE);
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
        if (AndroidUtils.isAccessWriteExternalStorageEnabled()) {
            if(getOnPermissionResult()!=null){
                getOnPermissionResult().onPermissionOk();
            }
            return;
        }
        // The Activity's onRequestPermissionsResult must forward request code 2001 to
        // permissionResult.
        if (controller instanceof Activity) {
            ActivityCompat.requestPermissions((Activity)controller, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            }, getRequestCode());
        } else if (controller instanceof Fragment) {
//FragmentのrequestPermissionsを使用
            // The Fragment must forward onRequestPermissionsResult to permissionResult with
            // REQUEST_STORAGE for the callback to fire.
            ((Fragment) controller).requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, getRequestCode());
        }
    }

    @Override
    public void permissionResult(int requestCode, String permissions[], int[] grantResults) {
        // If no callback was stored, for example because requestPermission returned early, the
        // result is ignored.
        if(getOnPermissionResult()==null){
            return;
        }
        // Only one permission is requested, so grantResults[0] is its answer. Android delivers
        // empty arrays when the request is interrupted, and that case reports neither Ok nor Ng.
        if (requestCode == getRequestCode() && grantResults != null && grantResults.length != 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getOnPermissionResult().onPermissionOk();
            } else {
                getOnPermissionResult().onPermissionNg();
            }
        }
    }
}
