// Stand-in for the uni-app runtime, which loads this plugin: the page instance a module belongs to.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {

    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    /**
     * The context the host gave, the app's Activity.
     */
    public Context getContext() {
        return context;
    }
}
