/*
 * Runs the phone-call module the way the uni-app runtime does. It creates the proxy, gives the
 * module an SDK instance bound to a plain activity, stores a call-page config and prints what
 * CallMananger kept. It then grants the overlay and phone permissions and opens the call listener
 * with a callback that prints each event. Robolectric only records the startService request, so
 * the example creates CallListenerService itself. It then drives the TelephonyManager through a
 * full call and finally places an outgoing call. Each later step relies on the earlier ones:
 * permissions before openCallListener, and the service created before the call states change.
 */
package com.ralvodex.phonecall;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSONObject;
import com.ralvodex.phonecall.listenphonecall.CallListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * The phone module's start: does what the uni-app runtime does (Robolectric plays Android and the
 * phone) and prints what comes back. Run: mvn -q test -Dtest=PhoneExample
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneExample {

    @Test
    public void callTheModule() {
        Application application = RuntimeEnvironment.getApplication();
        // The application hook runs first, as the runtime does at app start.
        new PhoneCallProxy().onCreate(application);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PhoneCallModule module = new PhoneCallModule();
        // The module needs an SDK instance tied to a live activity before any of its methods is
        // called.
        module.mUniSDKInstance = new UniSDKInstance(activity);

        // The JSON keys match CallConfigBean's public field names, so fastjson fills those fields
        // by name.
        module.setCallPageConfig(JSONObject.parseObject(
                "{\"callInlabel\":\"Incoming\",\"callOutlabel\":\"Calling\",\"labelColor\":\"#FFFFFF\",\"isRealPhone\":false}"));
        System.out.println("setCallPageConfig -> stored: "
                + JSONObject.toJSONString(CallMananger.newInstance().getCallConfigBean()));

        // The user has let the app draw over other apps, read the call state and place calls.
        ShadowSettings.setCanDrawOverlays(true);
        // Permissions must be granted before openCallListener, which is the call that needs them.
        shadowOf(application).grantPermissions(Manifest.permission.READ_PRECISE_PHONE_STATE, Manifest.permission.CALL_PHONE);
        // Both callback methods print, so each event shows up whether it is sent once or kept
        // alive.
        module.openCallListener(new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("callback: " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println("callback: " + data);
            }
        });
        // Robolectric only records the start request, so this prints the Intent and nothing runs
        // yet.
        System.out.println("openCallListener -> started: " + shadowOf(application).getNextStartedService());
        // The system creates the service it was asked to start.
        Robolectric.buildService(CallListenerService.class).create();

        // The shadow notifies registered PhoneStateListeners on each setCallState.
        TelephonyManager telephony = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        // CallListenerService should report these three states as ringing, pickUp and then hangUp,
        // since IDLE follows a non-idle state.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "10086");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "10086");
        // Runs any callbacks posted to the main thread by the state changes.
        shadowOf(Looper.getMainLooper()).idle();

        // The second argument is the text the module keeps as showText, printed below.
        module.makingCalls("10086", "Service");
        // The shadow TelecomManager records the placed call, so its address shows the number that
        // was dialled.
        System.out.println("makingCalls -> placed: "
                + shadowOf(activity.getSystemService(android.telecom.TelecomManager.class)).getLastOutgoingCall().address
                + ", shown as \"" + CallMananger.newInstance().showText + "\"");
    }
}
