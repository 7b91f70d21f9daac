/*
 * Tests for the in-call service, which the system hands calls to and which shows an overlay window
 * with the number and call buttons. Calls are built by reflection, and their requests to telecom
 * are recorded by name through a proxy adapter, so a button click can be checked as, say,
 * answerCall. The shared call manager's config and displayed phone are set before the service is
 * created, and each test mutates the config and pushes it back before adding the call it affects.
 * Overlays are found among the window manager's views, and the calling time is observed through
 * the manager's state listener.
 */
package com.ralvodex.phonecall.phonecallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallAdapter;
import android.telecom.ParcelableCall;
import android.telecom.Phone;
import android.view.View;
import android.widget.TextView;

import com.android.internal.telecom.IInCallAdapter;
import com.blankj.utilcode.util.Utils;
import com.ralvodex.phonecall.CallMananger;
import com.ralvodex.phonecall.PhoneCallProxy;
import com.ralvodex.phonecall.R;
import com.ralvodex.phonecall.entity.CallConfigBean;
import com.ralvodex.phonecall.listener.CallStateListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallServiceTest {
    private ServiceController<PhoneCallService> controller;
    private PhoneCallService service;
    private final CallConfigBean config = new CallConfigBean();
    /**
     * Names of the IInCallAdapter methods the service invoked, in call order.
     */
    private final List<String> telecomRequests = new ArrayList<>();

    @Before
    public void startTheApp() {
        Application application = RuntimeEnvironment.getApplication();
        Utils.init(application);
        new PhoneCallProxy().onCreate(application);
        // The call manager is shared, so this clears a displayed phone left by an earlier test.
        CallMananger.newInstance().showPhone = "";
        config.callInlabel = "Incoming";
        config.callOutlabel = "Calling";
        config.labelColor = "#FFEB3B";
        CallMananger.newInstance().setCallConfigBean(config);
        controller = Robolectric.buildService(PhoneCallService.class).create();
        service = controller.get();
    }

    /** The system hands the service a call, whose requests to telecom are recorded. */
    private Call addCall(int state, String number) {
        // Every adapter method records its name and returns null.
        IInCallAdapter telecom = (IInCallAdapter) Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(),
                new Class<?>[]{IInCallAdapter.class}, (proxy, method, args) -> {
                    telecomRequests.add(method.getName());
                    return null;
                });
        Call call = ReflectionHelpers.callConstructor(Call.class, from(Phone.class, null), from(String.class, number),
                from(InCallAdapter.class, ReflectionHelpers.callConstructor(InCallAdapter.class, from(IInCallAdapter.class, telecom))),
                from(int.class, state), from(String.class, service.getPackageName()), from(int.class, 34));
        // Details carry the same state and a tel: URI built from the number, or no handle when the
        // number is null, which is how a hidden caller is modelled.
        shadowOf(call).setDetails(Call.Details.createFromParcelableCall(new ParcelableCall.ParcelableCallBuilder()
                .setId(number).setState(state).setHandle(number == null ? null : Uri.fromParts("tel", number, null))
                .setChildCallIds(Collections.emptyList()).setConferenceableCallIds(Collections.emptyList())
                .createParcelableCall()));
        // The shadow's call list and the service callback are both updated, so the service sees
        // the call through its own call list too.
        shadowOf(service).addCall(call);
        service.onCallAdded(call);
        return call;
    }

    private void endCall(Call call) {
        shadowOf(service).removeCall(call);
        service.onCallRemoved(call);
    }

    /** The in-call overlays among the windows shown. */
    private List<View> overlays() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        List<View> overlays = new ArrayList<>();
        for (View view : windowManager.getViews()) {
            // Only windows containing the number view count, so other windows the service shows
            // are ignored.
            if (view.findViewById(R.id.tv_call_number) != null) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    private String text(int id) {
        // Reads from the first overlay and fails if none is shown.
        return ((TextView) overlays().get(0).findViewById(id)).getText().toString();
    }

    /** The JS listener, keeping the calling seconds it is told. */
    private static List<Long> listenForCallingTime() {
        List<Long> reportedSeconds = new ArrayList<>();
        // Replaces any earlier listener on the shared manager; only calling-time reports are kept.
        CallMananger.newInstance().setCallStateListener(new CallStateListener() {
            public void pickUp() {}
            public void hangUp() {}
            public void ringing() {}
            public void recordsDidChange() {}
            public void callingTime(long sec) {
                reportedSeconds.add(sec);
            }
        });
        return reportedSeconds;
    }

    private static void awaitFirstSecond(List<Long> reportedSeconds) throws InterruptedException {
        // Waits up to 30 × 100 ms = 3 s, idling the main looper each round so timer updates posted
        // to it can run.
        for (int i = 0; i < 30 && reportedSeconds.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aRingingCallShowsTheOverlayWhoseButtonsActOnTheCallUntilItEnds() throws Exception {
        Activity dialer = Robolectric.buildActivity(PhoneCallActivity.class).setup().get();
        List<Long> reportedSeconds = listenForCallingTime();
        Call call = addCall(Call.STATE_RINGING, "13812345678");

        View overlay = overlays().get(0);
        TextView label = overlay.findViewById(R.id.tv_call_number_label);
        assertEquals("Incoming", label.getText().toString());
        // The colour "#FFEB3B" from the config is applied with full alpha, giving 0xFFFFEB3B.
        assertEquals(0xFFFFEB3B, label.getCurrentTextColor());
        // The 11-digit number keeps its first 3 and last 4 digits, with the middle masked.
        assertEquals("138****5678", text(R.id.tv_call_number));
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.layout_phone_pick_up).getVisibility());

        overlay.findViewById(R.id.layout_phone_pick_up).performClick();
        assertEquals("answerCall", telecomRequests.get(0));
        awaitFirstSecond(reportedSeconds);
        // Answering starts the timer, and exactly one report of 1 second arrives within the wait.
        assertEquals(List.of(1L), reportedSeconds);
        assertEquals("通话中：00:01", text(R.id.tv_phone_calling_time));

        // The hands-free button toggles the route: first to speaker, then back to earpiece.
        overlay.findViewById(R.id.layout_phone_pick_free).performClick();
        assertEquals(CallAudioState.ROUTE_SPEAKER, service.getCallAudioState().getRoute());
        overlay.findViewById(R.id.layout_phone_pick_free).performClick();
        assertEquals(CallAudioState.ROUTE_EARPIECE, service.getCallAudioState().getRoute());

        overlay.findViewById(R.id.layout_phone_hang_up).performClick();
        assertEquals("disconnectCall", telecomRequests.get(1));
        shadowOf(call).triggerStateChanged(Call.STATE_DISCONNECTED);
        // A disconnected call removes the overlay and finishes the open dialer activity even
        // before the call is removed.
        assertTrue(overlays().isEmpty());
        assertTrue(dialer.isFinishing());
        endCall(call);
        // Removing the call clears the manager's current call.
        assertNull(PhoneCallManager.call);
    }

    @Test
    public void callsWithoutAnOverlayOrNumberStillWorkAndTheTimerStopsWithTheService() throws Exception {
        List<Long> reportedSeconds = listenForCallingTime();
        // A call added while dialling gets no overlay; it is answered and its time still counts.
        Call dialling = addCall(Call.STATE_DIALING, "10086");
        assertTrue(overlays().isEmpty());
        // Becoming active starts the calling time even though no overlay was shown for a dialling
        // call.
        shadowOf(dialling).triggerStateChanged(Call.STATE_ACTIVE);
        awaitFirstSecond(reportedSeconds);
        assertEquals(List.of(1L), reportedSeconds);
        endCall(dialling);

        // A hidden number rings with an empty number shown.
        assertEquals("", shownNumber(Call.STATE_RINGING, null));

        // An overlay that cannot be built (a bad colour) is not shown, and the call still ends.
        config.labelColor = "not a colour";
        CallMananger.newInstance().setCallConfigBean(config);
        Call call = addCall(Call.STATE_RINGING, "13812345678");
        assertTrue(overlays().isEmpty());
        shadowOf(call).triggerStateChanged(Call.STATE_DISCONNECTED);
        endCall(call);

        // Read by reflection because the timer is private to the service.
        Timer timer = ReflectionHelpers.getField(service, "onGoingCallTimer");
        controller.destroy();
        // A cancelled Timer throws IllegalStateException on schedule, which shows that destroying
        // the service cancelled it.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {}
        }, 0));
    }

    /** The number the overlay shows for a call, which then ends. */
    private String shownNumber(int state, String number) {
        Call call = addCall(state, number);
        String shown = text(R.id.tv_call_number);
        endCall(call);
        return shown;
    }

    @Test
    public void anIncomingNumberIsMaskedUnlessTheConfigAsksForTheRealOne() {
        assertEquals("138****5678", shownNumber(Call.STATE_RINGING, "13812345678"));
        // A 5-digit number keeps only its first digit: "12345" becomes "1****".
        assertEquals("1****", shownNumber(Call.STATE_RINGING, "12345"));
        assertEquals("", shownNumber(Call.STATE_RINGING, ""));

        // With isRealPhone set, masking is skipped and the full number is shown.
        config.isRealPhone = true;
        CallMananger.newInstance().setCallConfigBean(config);
        assertEquals("13812345678", shownNumber(Call.STATE_RINGING, "13812345678"));
    }

    @Test
    public void anOutgoingCallShowsTheDialledNameOrTheMaskedNumber() {
        // The dialled phone matches this call's number, so the stored display name is shown
        // instead of the number.
        CallMananger.newInstance().showPhone = "10086";
        CallMananger.newInstance().showText = "Service";
        Call call = addCall(Call.STATE_CONNECTING, "10086");
        assertEquals("Calling", text(R.id.tv_call_number_label));
        assertEquals("Service", text(R.id.tv_call_number));
        // Outgoing calls hide the pick-up button.
        assertEquals(View.GONE, overlays().get(0).findViewById(R.id.layout_phone_pick_up).getVisibility());
        endCall(call);

        // A number different from the dialled one falls back to the masked number.
        assertEquals("138****5678", shownNumber(Call.STATE_CONNECTING, "13812345678"));
    }
}
