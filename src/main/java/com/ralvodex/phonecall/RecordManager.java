package com.ralvodex.phonecall;

import android.content.Context;

import java.io.File;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Runs CallRecorder on a thread of its own, since its startRecording blocks until
 * stopRecording, and hands the recorded file's path to JS once it has stopped.
 */
public class RecordManager {
    private CallRecorder callRecorder;
    private Thread recordThread;

    public RecordManager(Context context) {
    }

    public void startRecord() {
        if (recordThread != null) {
            return;
        }
        callRecorder = new CallRecorder();
        recordThread = new Thread(callRecorder::startRecording, "CallRecorder");
        recordThread.start();
    }

    public void stopRecord(UniJSCallback callback) {
        if (recordThread == null) {
            return;
        }
        callRecorder.stopRecording();
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recordThread = null;
        String recordPath = CallMananger.newInstance().getCallConfigBean().recordPath;
        if (callback != null) {
            callback.invoke(new File(recordPath, CallRecorder.RECORDING_FILE_NAME).getAbsolutePath());
        }
    }
}
