/*
 * Robolectric tests of Style2Activity, the capture screen, driven the way a host app and the user
 * would drive it. Each test opens the screen through open, which also fires surfaceCreated on the
 * preview, then touches the shutter, the preview and the buttons. It checks the views, the
 * shadowed Camera, MediaRecorder and MediaPlayer, the files written and the result intent. The
 * activity's private fields camera, saveImagePath, mediaRecorder, mediaPlayer and milliseconds are
 * read by reflection, so renaming them breaks these tests. Posted work such as the long press, the
 * recording timer and the delayed torch is advanced with idleFor. The two nested shadows,
 * installed per test with @Config, make MediaRecorder's stop or start fail.
 */
package com.quanovex.cameraview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class Style2ActivityTest {
    private File saveDirectory;
    /**
     * Holds only the most recently opened activity's controller, so a test's lifecycle calls act
     * on its last open().
     */
    private ActivityController<Style2Activity> controller;

    @Before
    public void addCameras() {
        // Every test starts with camera 0 facing back and camera 1 facing front.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        saveDirectory = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM");
    }

    /** Starts the screen as a host app does, then lets its preview surface appear. */
    private Style2Activity open(Intent extras) {
        // The defaults come first and putExtras after, so a test's extras override defaults of the
        // same name: "3/4" replaces "16/9".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Style2Activity.class)
                .putExtra("ratio", "16/9").putExtra("SpeedColor", "#FF9800").putExtra("timeType", "up")
                .putExtra("saveDirectory", saveDirectory.getPath()).putExtra("setFolder", "shots")
                .putExtras(extras);
        controller = Robolectric.buildActivity(Style2Activity.class, intent).setup();
        Style2Activity activity = controller.get();
        // The tests expect the camera to be open and previewing once this returns.
        fireSurfaceCreated(activity.findViewById(R.id.surfaceView));
        return activity;
    }

    private static void fireSurfaceCreated(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    private static Camera camera(Style2Activity activity) {
        return ReflectionHelpers.getField(activity, "camera");
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // downTime equals eventTime, and the event carries a single pointer with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock by millis and runs the tasks that fall due in that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void tapShutter(Style2Activity activity) {
        View shutter = activity.findViewById(R.id.roundButton);
        touch(shutter, MotionEvent.ACTION_DOWN, 10, 10);
        // No idle between down and up, so the long press posted on down is removed before it can
        // run; this is a tap.
        touch(shutter, MotionEvent.ACTION_UP, 10, 10);
    }

    private Style2Activity takePhoto(Intent extras) throws InterruptedException {
        Style2Activity activity = open(extras);
        tapShutter(activity);
        // Waits at most 200 × 20 ms (4 s) for the background save to set the path.
        for (int i = 0; i < 200 && ReflectionHelpers.getField(activity, "saveImagePath") == null; i++) {
            Thread.sleep(20);
        }
        return activity;
    }

    /**
     * The click is delivered to the button's first child.
     */
    private static void confirm(Style2Activity activity) {
        ((ViewGroup) activity.findViewById(R.id.confirmButton)).getChildAt(0).performClick();
    }

    private static void cancel(Style2Activity activity) {
        ((ViewGroup) activity.findViewById(R.id.cancelButton)).getChildAt(0).performClick();
    }

    @Test
    public void opensThePreviewSizedByRatioWithItsTextsAndTheChosenCamera() {
        Style2Activity activity = open(new Intent().putExtra("ratio", "3/4").putExtra("prompt", "Hold still")
                .putExtra("promptColor", "#00FF00").putExtra("setTip", "Tap to focus"));
        View preview = activity.findViewById(R.id.surfaceView);
        // For ratio 3/4 the height is width × 4/3, allowing 1 px of rounding: a width of 1080
        // gives 1440.
        assertEquals(preview.getLayoutParams().width * 4 / 3, preview.getLayoutParams().height, 1);
        TextView prompt = activity.findViewById(R.id.promptText);
        assertEquals("Hold still", prompt.getText().toString());
        // "#00FF00" parses to opaque green, 0xFF00FF00.
        assertEquals(0xFF00FF00, prompt.getCurrentTextColor());
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals("Tap to focus", ((TextView) activity.findViewById(R.id.setTip)).getText().toString());
        // With no "Camera" extra, camera 0 (the back one) is opened.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.turnOffFlash).getVisibility());

        // Opening a second screen replaces controller; the first activity is left as it is.
        Style2Activity front = open(new Intent().putExtra("Camera", 1));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.GONE, front.findViewById(R.id.turnOffFlash).getVisibility());
    }

    @Test
    public void aTapTakesAPhotoSavedAsJpegInANewFolderAndConfirmReturnsIt() throws Exception {
        Style2Activity activity = open(new Intent().putExtra("quality", 70));
        tapShutter(activity);
        // The review views show as soon as the tap is handled, before the file is necessarily
        // written.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imagePicture).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomControlOkView).getVisibility());

        // Confirmed at once, while the JPEG may still be being written.
        confirm(activity);
        assertEquals(1002, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("image", result.getStringExtra("type"));
        // A photo result carries an empty url.
        assertEquals("", result.getStringExtra("url"));
        File image = new File(result.getStringExtra("image"));
        // The photo lands in saveDirectory/"shots", taken from the default "setFolder" extra.
        assertEquals(new File(saveDirectory, "shots"), image.getParentFile());
        try (FileInputStream in = new FileInputStream(image)) {
            // 0xFF 0xD8 is the JPEG start-of-image marker. Reading it right after an immediate
            // confirm requires the header to be on disk by then.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        assertTrue(activity.isFinishing());
    }

    /** Long press until startRecord, as the user holds the shutter. */
    private static MediaRecorder startRecording(Style2Activity activity) {
        Camera.Parameters parameters = camera(activity).getParameters();
        // "video-size-values" is the parameter key that getSupportedVideoSizes reads. With ratio
        // 16/9, the tests expect 1280x720 to be chosen from this list.
        parameters.set("video-size-values", "1920x1080,1280x720,640x480");
        camera(activity).setParameters(parameters);
        return holdShutter(activity);
    }

    private static MediaRecorder holdShutter(Style2Activity activity) {
        touch(activity.findViewById(R.id.roundButton), MotionEvent.ACTION_DOWN, 10, 10);
        // 600 ms runs past the long-press timeout, so startRecord has created the recorder.
        idleFor(600);
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "mediaRecorder");
        assertNotNull(recorder);
        return recorder;
    }

    /** What the device writes and reads back for a recorded clip. */
    private static String deviceWroteClip(MediaRecorder recorder, String durationMs) throws Exception {
        // The shadow does not create the output file, so the test writes an empty one where the
        // activity pointed the recorder.
        String path = shadowOf(recorder).getOutputPath();
        assertTrue(new File(path).createNewFile());
        // Registers what a metadata read of this path returns: duration, a 1280×720 size rotated
        // 90°, and a 16×9 frame at time 0 for the thumbnail.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        // MediaInfo(3000, 0) gives the player a 3000 ms clip that prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        return path;
    }

    @Test
    public void aLongPressRecordsAVideoThatIsPlayedBackAndConfirmed() throws Exception {
        // With a 10 000 ms maximum and "timeType" "down", the timer counts down from 00:10.
        Style2Activity activity = open(new Intent().putExtra("setMediaQuality", 2_000_000)
                .putExtra("setFrameRate", 15).putExtra("setMaxduration", 10_000).putExtra("timeType", "down")
                .putExtra("isTimeShow", true).putExtra("setMinduration", 2000));
        MediaRecorder recorder = startRecording(activity);
        ShadowMediaRecorder recording = shadowOf(recorder);
        // The 1280x720 size is taken from the video sizes set by startRecording.
        assertEquals(1280, recording.getVideoWidth());
        assertEquals(720, recording.getVideoHeight());
        // "setMediaQuality" and "setFrameRate" reach the recorder as bit rate and frame rate.
        assertEquals(2_000_000, recording.getVideoEncodingBitRate());
        assertEquals(15, recording.getVideoFrameRate());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recording.getState());

        idleFor(3000);
        TextView time = activity.findViewById(R.id.timeShowText);
        assertEquals(View.VISIBLE, time.getVisibility());
        // 3000 ms into a 10 s countdown shows 00:07.
        assertEquals("00:07", time.getText().toString());

        // The clip must exist and be readable before the release that stops the recording.
        String video = deviceWroteClip(recorder, "3000");
        touch(activity.findViewById(R.id.roundButton), MotionEvent.ACTION_UP, 10, 10);
        SurfaceView player = activity.findViewById(R.id.playVideoView);
        assertEquals(View.VISIBLE, player.getVisibility());
        // The playback surface must be created by hand before the player starts.
        fireSurfaceCreated(player);
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(activity, "mediaPlayer");
        assertTrue(mediaPlayer.isPlaying());

        confirm(activity);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(1002, shadowOf(activity).getResultCode());
        assertEquals("video", result.getStringExtra("type"));
        // A video result carries the clip's path as url and a non-empty thumbnail file as image.
        assertEquals(video, result.getStringExtra("url"));
        assertTrue(new File(result.getStringExtra("image")).length() > 0);
    }

    @Test
    public void aClipShorterThanTheMinimumStopsAtTheMaximumOnceAndIsDeleted() throws Exception {
        // The maximum (1000) is below the minimum (3000), so every clip is too short, and reaching
        // the maximum stops it without a release.
        Style2Activity activity = open(new Intent().putExtra("setMaxduration", 1000)
                .putExtra("setMinduration", 3000).putExtra("minTip", "Too short"));
        MediaRecorder recorder = startRecording(activity);
        String video = deviceWroteClip(recorder, "1000");

        // Steps the clock 100 ms at a time, up to 2 s, until the activity has cleared its
        // recorder.
        for (int i = 0; i < 20 && ReflectionHelpers.getField(activity, "mediaRecorder") != null; i++) {
            idleFor(100);
        }
        // The 1000 ms clip is under the 3000 ms minimum, so it is deleted and "minTip" is shown in
        // setTip.
        assertFalse(new File(video).exists());
        TextView tip = activity.findViewById(R.id.setTip);
        assertEquals("Too short", tip.getText().toString());
        // The release after the automatic stop stops nothing more.
        touch(activity.findViewById(R.id.roundButton), MotionEvent.ACTION_UP, 10, 10);
        // The screen is back to capturing, with no review controls.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomControlView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottomControlOkView).getVisibility());
    }

    /** A recorder stopped right after start, which has no usable data yet. */
    @Implements(MediaRecorder.class)
    public static class TooShortMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // Models stop() failing when called right after start, before any data exists.
            throw new IllegalStateException("stop failed");
        }
    }

    @Test
    @Config(shadows = TooShortMediaRecorder.class)
    public void aShortRecordingIsDroppedAndClosingWhileRecordingStopsTheTimer() throws Exception {
        // This camera has no separate video sizes: the preview sizes serve.
        Style2Activity activity = open(new Intent().putExtra("minTip", "Too short"));
        // No video sizes are set here, so the recorder is sized from the preview sizes.
        MediaRecorder recorder = holdShutter(activity);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // Released within a second: stop fails, and the clip is unfinished and cannot be read.
        String path = shadowOf(recorder).getOutputPath();
        assertTrue(new File(path).createNewFile());
        // Makes reading the clip's data source throw, so its length cannot be found.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        touch(activity.findViewById(R.id.roundButton), MotionEvent.ACTION_UP, 10, 10);
        // A clip whose stop failed and that cannot be read is deleted and treated as too short.
        assertFalse(new File(path).exists());
        assertEquals("Too short", ((TextView) activity.findViewById(R.id.setTip)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomControlView).getVisibility());

        Style2Activity closing = open(new Intent());
        startRecording(closing);
        // Destroys the screen while it is still recording; the timer's milliseconds must not
        // change afterwards.
        controller.pause().stop().destroy();
        int milliseconds = ReflectionHelpers.getField(closing, "milliseconds");
        idleFor(500);
        assertEquals(milliseconds, (int) ReflectionHelpers.getField(closing, "milliseconds"));
    }

    /** A recorder that the device refuses to start, as with a size it does not support. */
    @Implements(MediaRecorder.class)
    public static class RefusingMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            // Models a device refusing to start, as with an unsupported size.
            throw new IllegalStateException("start failed");
        }
    }

    @Test
    @Config(shadows = RefusingMediaRecorder.class)
    public void aRecorderThatFailsToStartIsDroppedAndThePreviewComesBack() throws Exception {
        Style2Activity activity = open(new Intent().putExtra("isTimeShow", true));
        Camera.Parameters parameters = camera(activity).getParameters();
        parameters.set("video-size-values", "1280x720");
        camera(activity).setParameters(parameters);
        touch(activity.findViewById(R.id.roundButton), MotionEvent.ACTION_DOWN, 10, 10);
        // 1500 ms covers the long press and well over a second of timer, yet the recorder must be
        // null and milliseconds 0.
        idleFor(1500);
        assertNull(ReflectionHelpers.getField(activity, "mediaRecorder"));
        assertEquals(0, (int) ReflectionHelpers.getField(activity, "milliseconds"));
        touch(activity.findViewById(R.id.roundButton), MotionEvent.ACTION_UP, 10, 10);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomControlView).getVisibility());
        // The close button comes back along with the capture controls.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.close_back_btu).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottomControlOkView).getVisibility());
    }

    @Test
    public void cancelAndBackDeleteThePhotoAndBringThePreviewBackWhileCloseFinishes() throws Exception {
        Style2Activity activity = takePhoto(new Intent());
        // The saved photo exists until cancel deletes it.
        File photo = new File((String) ReflectionHelpers.getField(activity, "saveImagePath"));
        assertTrue(photo.exists());
        cancel(activity);
        assertFalse(photo.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.surfaceView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomControlView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imagePicture).getVisibility());

        Style2Activity reviewing = takePhoto(new Intent());
        // The first back leaves review for capture, and only the second back finishes.
        reviewing.onBackPressed();
        assertFalse(reviewing.isFinishing());
        assertEquals(View.GONE, reviewing.findViewById(R.id.bottomControlOkView).getVisibility());
        reviewing.onBackPressed();
        assertTrue(reviewing.isFinishing());

        Style2Activity closing = open(new Intent());
        closing.findViewById(R.id.close_back_btu).performClick();
        assertTrue(closing.isFinishing());
    }

    @Test
    public void switchesCameraAndTogglesTheFlash() {
        Style2Activity activity = open(new Intent());
        View flash = activity.findViewById(R.id.turnOffFlash);
        Camera.Parameters parameters = camera(activity).getParameters();
        // The flash starts off, so the first click turns the torch on and the second turns it off.
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera(activity).setParameters(parameters);
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
        assertEquals(R.drawable.flashbulb_open, shadowOf(flash.getBackground()).getCreatedFromResId());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());
        assertEquals(R.drawable.flashbulb_close, shadowOf(flash.getBackground()).getCreatedFromResId());

        Camera back = camera(activity);
        activity.findViewById(R.id.switchCamera).performClick();
        // Switching releases the old camera, opens id 1 (front) and hides the flash button.
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.GONE, flash.getVisibility());
    }

    private void setFlashMode(Style2Activity activity, String mode) {
        Camera.Parameters parameters = camera(activity).getParameters();
        // Removing the key makes getFlashMode return null, as on a camera with no flash unit.
        parameters.remove("flash-mode");
        if (mode != null) {
            parameters.setFlashMode(mode);
        }
        camera(activity).setParameters(parameters);
    }

    @Test
    public void theTorchComesOnAfterASecondOnlyWhenSetFlashAsksForIt() {
        Style2Activity plain = open(new Intent());
        setFlashMode(plain, Camera.Parameters.FLASH_MODE_OFF);
        // Without "setFlash", the mode is still off a second later.
        idleFor(1000);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(plain).getParameters().getFlashMode());

        Style2Activity asked = open(new Intent().putExtra("setFlash", true));
        setFlashMode(asked, Camera.Parameters.FLASH_MODE_OFF);
        idleFor(1000);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(asked).getParameters().getFlashMode());

        // A back camera with no flash unit, and a screen closed within the second.
        Style2Activity noFlashUnit = open(new Intent().putExtra("setFlash", true));
        setFlashMode(noFlashUnit, null);
        idleFor(1000);
        // With no flash unit the mode stays null, and the delayed torch step must not throw.
        assertNull(camera(noFlashUnit).getParameters().getFlashMode());
        open(new Intent().putExtra("setFlash", true));
        // Destroyed within the second; idling past the delay must not throw.
        controller.pause().stop().destroy();
        idleFor(1000);
    }

    @Test
    public void tapFocusesDragSetsExposureAndPinchZooms() {
        Style2Activity activity = open(new Intent());
        Camera.Parameters parameters = camera(activity).getParameters();
        // Zoom is enabled with steps 0..5, so a single step shows up in getZoom.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "5");
        camera(activity).setParameters(parameters);
        View preview = activity.findViewById(R.id.surfaceView);
        // The 1000×2000 size is what the drag and the focus mapping divide by.
        preview.layout(0, 0, 1000, 2000);

        touch(preview, MotionEvent.ACTION_DOWN, 500, 1000);
        touch(preview, MotionEvent.ACTION_UP, 500, 1000);
        // A tap at the centre maps to the middle of Camera.Area's −1000..1000 space; the area
        // spans −100..100 around it.
        Camera.Area area = camera(activity).getParameters().getFocusAreas().get(0);
        assertEquals(-100, area.rect.left);
        assertEquals(100, area.rect.bottom);
        assertTrue(shadowOf(camera(activity)).hasRequestedAutoFocus());

        // Dragging up half the height takes the progress from 100 to 150: a quarter of -6..6 above 0.
        touch(preview, MotionEvent.ACTION_DOWN, 500, 1500);
        touch(preview, MotionEvent.ACTION_MOVE, 500, 1000);
        touch(preview, MotionEvent.ACTION_UP, 500, 1000);
        assertEquals(3, camera(activity).getParameters().getExposureCompensation());

        long now = SystemClock.uptimeMillis();
        // Pointer ids 0 and 1 for the two fingers.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 1000, 0));
        // POINTER_DOWN with pointer index 1 in the action's index bits; a half span of 100 puts
        // the fingers 200 px apart.
        preview.dispatchTouchEvent(pinch(now, ids, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        // 200 → 600 px is a change of 400, at least 40, so one zoom-in step in this move takes
        // zoom from 0 to 1.
        preview.dispatchTouchEvent(pinch(now, ids, MotionEvent.ACTION_MOVE, 300));
        assertEquals(1, camera(activity).getParameters().getZoom());
        // 600 → 200 px is one zoom-out step, back to 0.
        preview.dispatchTouchEvent(pinch(now, ids, MotionEvent.ACTION_MOVE, 100));
        assertEquals(0, camera(activity).getParameters().getZoom());
    }

    private static MotionEvent pinch(long now, MotionEvent.PointerProperties[] ids, int action, float halfSpan) {
        MotionEvent.PointerCoords a = new MotionEvent.PointerCoords();
        MotionEvent.PointerCoords b = new MotionEvent.PointerCoords();
        a.x = 500 - halfSpan;
        a.y = 1000;
        b.x = 500 + halfSpan;
        b.y = 1000;
        // Two pointers, with zero meta state, button state, device, edge flags, source and flags,
        // and a precision of 1.
        return MotionEvent.obtain(now, now, action, 2, ids, new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
