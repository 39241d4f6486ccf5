/*
 * Base class for the uni-app modules in this document: it exposes the hosting instance's context,
 * application context and activity, and checks whether a set of runtime permissions is held. It
 * also folds the system's permission result into one boolean and passes it to
 * afterRequestPermission, which subclasses override to react to their own request codes.
 */
package com.sylelix.uni.gps;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.taobao.weex.common.WXModule;

public class BaseModule extends WXModule {

    protected Context getContext(){
        return this.mUniSDKInstance.getContext();
    }

    protected Context getApplicationContext(){
        return this.mUniSDKInstance.getContext().getApplicationContext();
    }

    /**
     * Casts the instance context, so the module must be hosted in an Activity or this throws
     * ClassCastException.
     */
    protected Activity getActivity(){
        return (Activity) this.mUniSDKInstance.getContext();
    }

    protected boolean checkPermissions(String[] permissions) {
        if (permissions == null || permissions.length == 0) {
            return true;
        }
        boolean checkRes = true;
        for (String permission : permissions) {
            // The non-short-circuit & still calls checkSelfPermission for every entry; the result
            // is true only if all are granted, e.g. coarse granted and fine denied gives false.
            checkRes = checkRes & ContextCompat.checkSelfPermission(this.getContext(), permission) == PackageManager.PERMISSION_GRANTED;
        }

        return checkRes;
    }

    /**
     * Status is true only if every result is granted. An empty result array, a request that was
     * interrupted or cancelled, gives false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean requestStatus = grantResults.length > 0;
        for (int grantResult : grantResults) {
            requestStatus = requestStatus & grantResult == PackageManager.PERMISSION_GRANTED;
        }
        // Runs for every request code, so subclasses must filter by code themselves.
        afterRequestPermission(requestCode, requestStatus);

    }

    /**
     * 权限申请成功和失败后的回调
     * @param requestCode
     * @param status
     */
    public void afterRequestPermission(int requestCode, boolean status) {

    }

}
