package com.ralvodex.phonecall.phonecallui;

import android.app.Activity;
import android.os.Bundle;

import com.ralvodex.phonecall.ActivityStack;

/**
 * The dialer activity that makes this app eligible as the default phone app; it keeps
 * ActivityStack told of itself so that PhoneCallService can close it when the call ends.
 */
public class PhoneCallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
