// Stand-in for the uni-app runtime, which loads this plugin: the base class of a module it hosts.
package com.taobao.weex.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class WXModule {

    /**
     * The host sets this before calling any method of the module.
     */
    public UniSDKInstance mUniSDKInstance;

    /**
     * The host forwards its Activity's permission results here.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * The host forwards its Activity's results here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
