/*
 * Holds one process-wide Application reference in a static field that any code can set and read
 * back.
 */
package com.ralvodex.phonecall.util;

import android.app.Application;

public class CallConstance {

    static Application application;

    public static Application getApplication() {
        return application;
    }

    public static void setApplication(Application application) {
        CallConstance.application = application;
    }
}
