/*
 * From onCreate to onDestroy, listens to the phone's call state and to changes in the call log.
 * Each event looks up CallMananger's CallStateListener at the moment it arrives and is dropped if
 * none is set, so a listener set later still gets later events. lastState records the previous
 * state whether or not anyone listened, so IDLE counts as a hang-up only right after RINGING or
 * OFFHOOK.
 */
package com.ralvodex.phonecall.listenphonecall;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ralvodex.phonecall.CallMananger;
import com.ralvodex.phonecall.listener.CallStateListener;

/**
 * 电话状态监听服务：while it runs, reports the phone's call state and changes of the call log to
 * CallMananger's CallStateListener.
 */
public class CallListenerService extends Service {

    private TelephonyManager telephonyManager;
    /**
     * Starts at IDLE, so an IDLE report with no call before it is not taken as a hang-up.
     */
    private int lastState = TelephonyManager.CALL_STATE_IDLE;

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            CallStateListener listener = CallMananger.newInstance().getCallStateListener();
            if (listener != null) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    listener.ringing();
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    listener.pickUp();
                } else if (lastState != TelephonyManager.CALL_STATE_IDLE) {
                    listener.hangUp();
                }
            }
            // Updated even with no listener, so a hang-up is judged against the real previous
            // state.
            lastState = state;
        }
    };

    /**
     * The handler on the main looper makes onChange run on the main thread.
     */
    private final ContentObserver callLogObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            CallStateListener listener = CallMananger.newInstance().getCallStateListener();
            if (listener != null) {
                listener.recordsDidChange();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // true also counts changes to individual call-log rows under the URI.
        getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver);
    }

    @Override
    public void onDestroy() {
        // Unregistering both here stops events once the service is gone.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        getContentResolver().unregisterContentObserver(callLogObserver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Meant to be started, not bound, so binding yields no interface.
        return null;
    }
}
