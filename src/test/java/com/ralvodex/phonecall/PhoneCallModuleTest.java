/*
 * Robolectric tests that start the app the way its process start does and then drive the uni-app
 * module against shadowed Android services. Each test calls a module method and checks the visible
 * effect: a started or stopped service or activity, a placed call, a toast, a deleted URI, a
 * written file or a value read back from the call manager. Every JS callback result lands in one
 * shared list, which the listener test reads as call-state strings. A few tests poll with sleeps
 * because the code under test finishes its work on another thread.
 */
package com.ralvodex.phonecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.Utils;
import com.ralvodex.phonecall.entity.CallConfigBean;
import com.ralvodex.phonecall.listenphonecall.CallListenerService;
import com.ralvodex.phonecall.util.mmkv.MMKVUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallModuleTest {
    private Application application;
    private Activity activity;
    private PhoneCallModule module;
    /**
     * Filled by the callback below in the order the module invokes it; tests clear it when they
     * want to check only later events.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * Both invoke paths record, so a test sees a result whether the module keeps the callback
     * alive or not.
     */
    private final UniJSCallback callback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            results.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            results.add(data);
        }
    };

    /**
     * What the app's process start does (utilcode's provider, then the uni-app hook), then a module
     * bound to the page's activity.
     */
    @Before
    public void startTheApp() {
        application = RuntimeEnvironment.getApplication();
        Utils.init(application);
        new PhoneCallProxy().onCreate(application);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new PhoneCallModule();
        // The module takes its context from this instance, so activities it starts are looked up
        // on this activity's shadow rather than the application's.
        module.mUniSDKInstance = new UniSDKInstance(activity);
    }

    private void grant(String... permissions) {
        shadowOf(application).grantPermissions(permissions);
    }

    /**
     * Assumes every result is a JSONObject carrying a callState key; any other result makes the
     * cast fail.
     */
    private List<String> callStates() {
        List<String> states = new ArrayList<>();
        for (Object result : results) {
            states.add(((JSONObject) result).getString("callState"));
        }
        return states;
    }

    @Test
    public void theCallPageConfigIsReadBackAfterTheStoreRestarts() {
        module.setCallPageConfig(JSONObject.parseObject("{\"recordPath\":\"/sdcard/rec\",\"callInlabel\":\"In\","
                + "\"isRealPhone\":true,\"showTxtSize\":22,\"pickUpColor\":\"#00FF00\"}"));

        // Initialising the store again before reading checks that the values were stored and not
        // only held in memory.
        MMKVUtils.newInstance().init(application);
        CallConfigBean bean = CallMananger.newInstance().getCallConfigBean();
        assertEquals("/sdcard/rec", bean.recordPath);
        assertEquals("In", bean.callInlabel);
        assertTrue(bean.isRealPhone);
        assertEquals(22f, bean.showTxtSize, 0);
        assertEquals("#00FF00", bean.pickUpColor);
        // A key absent from the JSON leaves the matching field null.
        assertNull(bean.callOutlabel);
    }

    @Test
    public void theListenerReportsCallStatesAndCallLogChangesUntilRemoved() {
        // The listener only starts when overlays may be drawn; the next test covers the refusal.
        ShadowSettings.setCanDrawOverlays(true);
        grant(Manifest.permission.READ_PRECISE_PHONE_STATE);
        module.openCallListener(callback);
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(CallListenerService.class.getName(), started.getComponent().getClassName());
        // Builds the service from the exact intent the module sent, so it sees the same extras the
        // real start would.
        ServiceController<CallListenerService> service = Robolectric.buildService(CallListenerService.class, started).create();

        TelephonyManager telephony = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        // Each state maps to one callback string: RINGING gives ringing, OFFHOOK gives pickup and
        // IDLE gives hangup.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "10086");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "10086");
        // A change to the call log is reported as recordsDidChange once the main looper has run
        // the observer.
        application.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ringing", "pickup", "hangup", "recordsDidChange"), callStates());

        results.clear();
        module.removeCallListener();
        // Removing the listener must stop the same component that was started.
        assertEquals(started.getComponent(), shadowOf(application).getNextStoppedService().getComponent());
        // Destroying the service must unregister both the telephony and the call-log observers,
        // which the empty result list below confirms.
        service.destroy();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
        application.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }

    @Test
    public void withoutTheOverlayPermissionTheListenerAsksForItAndDoesNotStart() {
        ShadowSettings.setCanDrawOverlays(false);
        module.openCallListener(callback);
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void makingCallsPlacesTheCallAndRemembersWhatToShow() {
        // Without CALL_PHONE nothing is placed at all.
        module.makingCalls("10086", "");
        assertTrue(shadowOf(telecom()).getAllOutgoingCalls().isEmpty());

        grant(Manifest.permission.CALL_PHONE);
        module.makingCalls("10086", "");
        assertEquals(Uri.parse("tel:10086"), shadowOf(telecom()).getLastOutgoingCall().address);
        // With an empty display name the number itself becomes the text to show.
        assertEquals("10086", CallMananger.newInstance().showText);
        module.makingCalls("10010", "Office");
        assertEquals("Office", CallMananger.newInstance().showText);
        assertEquals("10010", CallMananger.newInstance().showPhone);
    }

    private TelecomManager telecom() {
        return (TelecomManager) application.getSystemService(Context.TELECOM_SERVICE);
    }

    /**
     * Registers and enables a call-capable phone account so the telecom shadow lists it as a
     * usable SIM.
     */
    private PhoneAccountHandle addSim(String id) {
        PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName(application, "Sim"), id);
        telecom().registerPhoneAccount(PhoneAccount.builder(handle, id)
                .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build());
        shadowOf(telecom()).enablePhoneAccount(handle, true);
        return handle;
    }

    @Test
    public void makingCallsWithSimDialsThroughTheChosenSimAndRefusesABadIndex() {
        grant(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        // With no phone account registered, dialling by index starts nothing.
        CallMananger.call(activity, 0, "10010");
        assertNull(shadowOf(activity).getNextStartedActivity());
        PhoneAccountHandle first = addSim("sim1");
        CallMananger.call(activity, 1, "10010");
        // SIM indexes are 1-based: index 1 picks the first registered account, passed in the call
        // intent's phone-account extra.
        assertEquals(first, shadowOf(activity).getNextStartedActivity().getParcelableExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE"));
        PhoneAccountHandle second = addSim("sim2");

        // With two SIMs registered, index 3 is out of range, so a toast is shown and no call
        // intent is started.
        module.makingCallsWithSim("10086", "Service", 3);
        assertEquals("SIM卡参数不合规", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        module.makingCallsWithSim("10086", "Service", 2);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:10086"), call.getData());
        assertEquals(second, call.getParcelableExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE"));

        // Index 0 is not a SIM choice; it still dials the number through a plain call intent.
        CallMananger.call(activity, 0, "10010");
        assertEquals(Uri.parse("tel:10010"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void asksToBecomeTheDefaultDialerAndTellsWhetherItIs() {
        module.setToTheDefaultCallApplication();
        // The request is started for a result with the manager's request code, so the outcome can
        // be matched when it returns.
        assertEquals(CallMananger.CHANGE_DEFAULT_DIALER_CODE,
                shadowOf(activity).getNextStartedActivityForResult().requestCode);

        assertFalse(module.isDefaultCallApplication());
        // The check compares the telecom default dialer package with this app's package.
        shadowOf(telecom()).setDefaultDialerPackage(application.getPackageName());
        assertTrue(module.isDefaultCallApplication());
    }

    @Test
    public void tellsMultiSimFromTheActiveSubscriptions() {
        // Without READ_PHONE_STATE the answer is false before any subscriptions exist.
        assertFalse(module.isMultiSim());
        grant(Manifest.permission.READ_PHONE_STATE);
        ShadowSubscriptionManager subscriptions = shadowOf(application.getSystemService(SubscriptionManager.class));
        subscriptions.setActiveSubscriptionInfoList(null);
        // A null subscription list is treated as having no default SIM rather than failing.
        assertFalse(CallMananger.newInstance().isDefaultSIMEnabled(activity));
        SubscriptionInfo first = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo();
        SubscriptionInfo second = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(2).buildSubscriptionInfo();
        subscriptions.setActiveSubscriptionInfos(first);
        assertFalse(module.isMultiSim());
        subscriptions.setActiveSubscriptionInfos(first, second);
        // One active subscription is not multi-SIM; two are.
        assertTrue(module.isMultiSim());

        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(2);
        assertTrue(CallMananger.newInstance().isDefaultSIMEnabled(activity));
        // Even with a default SMS subscription set, the default SIM lookup returns -1 here.
        assertEquals(-1, CallMananger.newInstance().getDefaultSim(activity));
    }

    @Test
    public void deleteCallRecordsEmptiesTheCallLogOffTheCallingThread() throws InterruptedException {
        module.deleteCallRecords();
        // Deletion runs on another thread, so this waits up to 100 × 20 ms = 2 s for the shadow
        // resolver to record a delete.
        for (int i = 0; i < 100 && shadowOf(application.getContentResolver()).getDeletedUris().isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList(CallLog.Calls.CONTENT_URI), shadowOf(application.getContentResolver()).getDeletedUris());
    }

    @Test
    public void requestAllPermissionAsksForThePhonePermissions() {
        module.requestAllPermission();
        // The permission request is posted, so the main looper must run before the request
        // activity appears.
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(application).getNextStartedActivity();
        // The permission request is handled by an activity from the utilcode library rather than
        // by this app's own activity.
        assertTrue(request.getComponent().getClassName().startsWith("com.blankj.utilcode"));
    }

    @Test
    public void recordsTheMicrophoneToRecordPathAndHandsOnTheFile() throws InterruptedException {
        File recordPath = new File(application.getFilesDir(), "records");
        module.setCallPageConfig(JSONObject.parseObject("{\"recordPath\":\"" + recordPath.getPath() + "\"}"));
        // Each read sleeps 10 ms and fills the buffer with 7s, so audio arrives slowly and the
        // file grows while the test waits.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 7);
                return sizeInBytes;
            }
        });
        module.startRecord();
        // The recorder writes this fixed file name under the configured record path.
        File file = new File(recordPath, "call_recording.3pg");
        // Waits up to 2 s for the first bytes before stopping, so the file is non-empty when
        // stopRecord hands over its path.
        for (int i = 0; i < 100 && file.length() == 0; i++) {
            Thread.sleep(20);
        }
        module.stopRecord(callback);

        // stopRecord reports exactly one result, the file's absolute path.
        assertEquals(Arrays.asList(file.getAbsolutePath()), results);
        assertTrue(file.length() > 0);
    }

    @Test
    public void setCommunicationDeviceRoutesToTheDeviceOfThatType() {
        AudioManager audio = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        // Only these two devices are available, so the method must choose by type, not by
        // position.
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker));

        com.ralvodex.phonecall.util.Utils.setCommunicationDevice(application, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        // Routing also switches the audio mode to in-communication.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(speaker, audio.getCommunicationDevice());
    }
}
