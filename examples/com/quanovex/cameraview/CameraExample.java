/*
 * Registers one back-facing camera with ShadowCamera, builds Style2Activity from the extras a host
 * app would send, then drives one photo capture from start to finish. It fires surfaceCreated on
 * the preview's holder by hand, taps the shutter, waits for the photo thread to set the private
 * saveImagePath, drains the main looper and clicks confirm. It then prints the result code and
 * extras that the activity set for its caller. Each step relies on the one before it: the camera
 * must be registered before the activity is built, and the saved path must be set before confirm
 * has a file to return.
 */
package com.quanovex.cameraview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

/**
 * The camera screen's start: does what a host app does (Robolectric plays Android and the camera)
 * and prints what comes back. Run: mvn -q test -Dtest=CameraExample
 */
@RunWith(RobolectricTestRunner.class)
public class CameraExample {

    @Test
    public void takeAndConfirmAPhoto() throws Exception {
        // Camera id 0 is made back-facing; the "Camera" extra of 0 below selects it.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        // The photo is expected under this directory, in the subfolder named by "setFolder".
        File saveDirectory = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Style2Activity.class)
                .putExtra("ratio", "3/4").putExtra("SpeedColor", "#FF9800").putExtra("timeType", "up")
                .putExtra("prompt", "Tap for a photo, hold for a video").putExtra("promptColor", "#FFFFFF")
                .putExtra("setTip", "Tap to focus").putExtra("minTip", "Too short")
                .putExtra("Camera", 0).putExtra("quality", 80)
                .putExtra("saveDirectory", saveDirectory.getPath()).putExtra("setFolder", "photos");
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist before any touch.
        Style2Activity activity = Robolectric.buildActivity(Style2Activity.class, intent).setup().get();

        // The preview surface appears, as the window would make it.
        SurfaceView preview = activity.findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // A copy is iterated so that a callback which adds or removes holder callbacks cannot
        // disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // Expected to print 0, the id chosen by the "Camera" extra.
        System.out.println("camera opened: " + ShadowCamera.getLastOpenedCameraId());

        // A tap on the round button takes the photo; it is written on a thread of its own.
        View shutter = activity.findViewById(R.id.roundButton);
        // Both events share this downTime, so the view reads them as one gesture.
        long now = SystemClock.uptimeMillis();
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Up comes 50 ms after down, well inside the long-press timeout, so the shutter treats
        // this as a tap and takes a photo instead of recording.
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Polls at most 100 times, 50 ms apart (about 5 s), and carries on even if the path is
        // still null.
        for (int i = 0; i < 100 && ReflectionHelpers.getField(activity, "saveImagePath") == null; i++) {
            Thread.sleep(50);
        }
        // Runs the main-thread work posted while the photo was being saved, before the confirm
        // button is used.
        shadowOf(Looper.getMainLooper()).idle();

        ((ViewGroup) activity.findViewById(R.id.confirmButton)).getChildAt(0).performClick();
        // The result that confirm set for the caller of this screen.
        Intent result = shadowOf(activity).getResultIntent();
        System.out.println("result code: " + shadowOf(activity).getResultCode());
        System.out.println("type: " + result.getStringExtra("type"));
        System.out.println("url: \"" + result.getStringExtra("url") + "\"");
        // The printed length shows whether the image file was actually written.
        System.out.println("image: " + result.getStringExtra("image")
                + " (" + new File(result.getStringExtra("image")).length() + " bytes)");
    }
}
