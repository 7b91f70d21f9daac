/*
 * Switches audio into communication mode and routes it to an available communication device whose
 * type matches the given value.
 */
package com.ralvodex.phonecall.util;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Log;

public class Utils {
    public static void setCommunicationDevice(Context context,Integer deviceType){
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        for( AudioDeviceInfo deviceInfo : audioManager.getAvailableCommunicationDevices() ) {
            // deviceType is unboxed here, so null throws; each matching device is applied in turn,
            // and with no match the mode is left unchanged.
            if( deviceInfo.getType() == deviceType ) {
                audioManager.setMode( AudioManager.MODE_IN_COMMUNICATION );
                boolean result = audioManager.setCommunicationDevice( deviceInfo );
                Log.d ( "result: " , result+"" );
            }
        }
    }
}
