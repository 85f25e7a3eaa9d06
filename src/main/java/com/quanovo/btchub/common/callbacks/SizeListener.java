package com.quanovo.btchub.common.callbacks;

public interface SizeListener {
    /**
     * Called with the request code and the grant result after a permission request.
     */
    public void onPermissionResult(int requestCode, int grantResult);
}
