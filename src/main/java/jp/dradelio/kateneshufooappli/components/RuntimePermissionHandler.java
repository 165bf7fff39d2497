/*
 * Shared state for the runtime permission helpers. It holds the controller, the request code that
 * permissionResult matches results against, a rationale message resource id and the
 * OnPermissionResult callback. Subclasses store the callback in requestPermission, then report
 * through it either at once or from permissionResult.
 */
package jp.dradelio.kateneshufooappli.components;

public abstract class RuntimePermissionHandler<T> {
    public static final int REQUEST_LOCATION = 1001;
    public static final int REQUEST_STORAGE = 2001;
    /**
     * Package-private; set by each subclass constructor to the Activity or Fragment that issues
     * the request.
     */
    T controller;
    /**
     * Set by subclass constructors to REQUEST_LOCATION (1001) or REQUEST_STORAGE (2001).
     */
    private int requestCode;
    private int rationaleMessageResId;
    private OnPermissionResult mOnPermissionResult;

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getRationaleMessageResId() {
        return rationaleMessageResId;
    }

    public void setRationaleMessageResId(int rationaleMessageResId) {
        this.rationaleMessageResId = rationaleMessageResId;
    }

    public OnPermissionResult getOnPermissionResult() {
        return mOnPermissionResult;
    }

    public void setOnPermissionResult(OnPermissionResult onPermissionResult) {
        this.mOnPermissionResult = onPermissionResult;
    }

    /**
     * Package-private here; the subclasses widen both abstract methods to public.
     */
    abstract void requestPermission(OnPermissionResult onPermissionResult);

    abstract void permissionResult(int requestCode, String[] permissions, int[] grantResults);

    /**
     * Permission権限処理の完了時の処理
     */
    public interface OnPermissionResult{
        /**
         * Permission権限付与完了時の処理
         */
        void onPermissionOk();
        /**
         * Permission権限禁止完了時の処理
         */
        void onPermissionNg();
    }
}
