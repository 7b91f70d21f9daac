/*
 * Records from the microphone as mono 16-bit PCM at 8000 Hz and writes the bytes into a fixed file
 * inside the recordPath of the shared call configuration. startRecording does not return until
 * recording stops, so stopRecording must be called from another thread. The two threads share the
 * volatile mIsRecording flag and the mRecorder field.
 */
package com.ralvodex.phonecall;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 录音类
 */
public class CallRecorder {
    /**
     * volatile so that the read loop sees the stop flag set by another thread. It is null until
     * the first start.
     */
    volatile Boolean mIsRecording;
    AudioRecord mRecorder;
    byte[] mBuffer;
    private static final int SAMPLE_RATE_IN_HZ = 8000;
    /**
     * The smallest buffer allowed for this format, used both for AudioRecord's internal buffer and
     * for each read.
     */
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    /**
     * The name is fixed, and FileOutputStream truncates the file, so each recording replaces the
     * previous one in the same directory.
     */
    static final String RECORDING_FILE_NAME = "call_recording.3pg";

    public void startRecording() {
        // Any exception while creating or starting the recorder is swallowed, and no recording
        // happens.
        try {
            mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    BUFFER_SIZE);
            if (mRecorder != null) {
                mBuffer = new byte[BUFFER_SIZE];
                mRecorder.startRecording();
                mIsRecording = true;
                writeAudioToFile();
            }
        } catch (Exception e) {
        }
    }

    private void writeAudioToFile() {
        try {
            String filePath = CallMananger.newInstance().getCallConfigBean().recordPath;
            File dirFile = new File(filePath);
            if (!dirFile.exists()) {
                boolean mkdirResult = dirFile.mkdirs();
                Log.d("创建文件：", mkdirResult?"成功":"失败");
            }
            File audioFile = new File(dirFile, RECORDING_FILE_NAME);
            FileOutputStream os = new FileOutputStream(audioFile);
            AudioRecord recorder = mRecorder;
            // This blocks the thread that called startRecording until stopRecording sets
            // mIsRecording to false; it reads through its own reference, as stopRecording clears
            // mRecorder. Only raw PCM bytes are written, with no header.
            try {
                while (mIsRecording) {
                    int length = recorder.read(mBuffer, 0, BUFFER_SIZE);
                    if (length > 0) {
                        os.write(mBuffer, 0, length);
                    }
                }
            } finally {
                os.close();
            }
        } catch (IOException e) {
        }
    }

    public void stopRecording() {
        // Clearing the flag first lets the write loop end. The loop keeps its own reference to the
        // recorder, so nulling mRecorder here does not affect it.
        mIsRecording = false;
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }
        mIsRecording = false;
    }
}
