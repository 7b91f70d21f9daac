package io.dcloud.feature.uniapp;

import android.app.Application;

/**
 * Stand-in for the uni-app runtime's start hook (no registry serves the runtime): the host calls
 * onCreate with its Application when the app starts, and onSubProcessCreate in a sub-process.
 */
public interface UniAppHookProxy {

    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
