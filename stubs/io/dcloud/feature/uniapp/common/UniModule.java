package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Stand-in for the uni-app runtime's module base class (no registry serves the runtime): the
 * runtime sets mUniSDKInstance before it calls a module's JS methods, and passes permission
 * results on to the module.
 */
public abstract class UniModule {

    public UniSDKInstance mUniSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
