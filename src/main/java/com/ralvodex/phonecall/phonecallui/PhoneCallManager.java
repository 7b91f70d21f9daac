package com.ralvodex.phonecall.phonecallui;

import android.content.Context;
import android.telecom.Call;
import android.telecom.VideoProfile;

/**
 * Acts on the current call, which PhoneCallService sets when the system adds one.
 */
public class PhoneCallManager {

    public static Call call;

    public PhoneCallManager(Context context) {
    }

    /**
     * 接听电话
     */
    public void answer() {
        if (call != null) {
            call.answer(VideoProfile.STATE_AUDIO_ONLY);
        }
    }

    /**
     * 挂断电话
     */
    public void disconnect() {
        if (call != null) {
            call.disconnect();
        }
    }
}
