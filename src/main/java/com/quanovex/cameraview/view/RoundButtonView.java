/*
 * Turns touches on the shutter into clickEventListener calls. A down posts the longPress runnable
 * after the system long-press timeout, unless features is FEATURES_PHOTO. If it fires before
 * release, it marks recording and calls startRecord, and the later up or cancel calls stopRecord.
 * An up that comes first removes the runnable and calls takePhoto, unless features is
 * FEATURES_VIDEO. The host advances the ring through setProgress, and reaching maxProgress ends
 * the recording through the same stopRecording path. Because stopRecording clears the recording
 * flag first, stopRecord runs at most once per recording and the later release does nothing.
 * Touches are ignored while disabled or with no listener, and onDraw paints purely from the
 * fields.
 */
package com.quanovex.cameraview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The round shutter button: a tap takes a photo, a long press starts a recording that stops on
 * release or when the progress reaches its maximum. While recording, a ring in the progress colour
 * shows how much of the maximum has passed.
 */
public class RoundButtonView extends View {
    /**
     * Any value other than 1 or 2 behaves like FEATURES_BOTH, since the checks only compare
     * against those two.
     */
    public static final int FEATURES_PHOTO = 1;
    public static final int FEATURES_VIDEO = 2;
    public static final int FEATURES_BOTH = 3;

    public interface clickEventListener {
        void takePhoto();

        void startRecord();

        void stopRecord();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    private clickEventListener clickEventListener;
    /**
     * A maximum of 0 or less draws no ring, and setProgress with any progress of 0 or more then
     * stops a recording at once.
     */
    private int maxProgress = 100;
    private int progress;
    private int progressColor = Color.GREEN;
    private int features = FEATURES_BOTH;
    private boolean longPressed;
    private boolean recording;

    /**
     * Runs on the UI thread through postDelayed. longPressed stops the release that follows from
     * also taking a photo.
     */
    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            recording = true;
            invalidate();
            clickEventListener.startRecord();
        }
    };

    public RoundButtonView(Context context) {
        this(context, null);
    }

    public RoundButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClickEventListener(clickEventListener listener) {
        this.clickEventListener = listener;
    }

    /**
     * Neither redraws nor validates; the new maximum takes effect at the next setProgress or draw.
     */
    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        invalidate();
    }

    /**
     * 1 allows photos only, 2 videos only, 3 both.
     */
    public void setFeatures(int features) {
        this.features = features;
    }

    /**
     * Reaching the maximum while recording stops the recording, as a release would.
     */
    public void setProgress(int progress) {
        // Stored and redrawn even when not recording, though the ring only shows while recording.
        this.progress = progress;
        invalidate();
        if (recording && progress >= maxProgress) {
            stopRecording();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false hands the gesture to the parent, and this view gets no further events
        // from it.
        if (!isEnabled() || clickEventListener == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reset on every down, so a previous long press cannot suppress the next tap.
                longPressed = false;
                if (features != FEATURES_PHOTO) {
                    postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Removing the pending long press is what keeps a release from starting a recording.
                removeCallbacks(longPress);
                // A cancel also ends a recording, but only an up can take a photo.
                if (recording) {
                    stopRecording();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP && !longPressed
                        && features != FEATURES_VIDEO) {
                    // Reached only when the runnable never fired, i.e. released before the
                    // long-press timeout.
                    clickEventListener.takePhoto();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void stopRecording() {
        // The flag is cleared before the listener is called, so a setProgress or release that
        // arrives afterwards does not stop the recording again.
        recording = false;
        invalidate();
        clickEventListener.stopRecord();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius fits the smaller side, with a ring one eighth of it. For 200×200: c = 100 and
        // ring = 12.5; the white disc has radius 75 when idle, and the red dot has radius 40 while
        // recording.
        float c = Math.min(getWidth(), getHeight()) / 2f;
        float ring = c / 8f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(0x99, 0xDD, 0xDD, 0xDD));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, c, paint);
        paint.setColor(recording ? Color.rgb(0xE5, 0x39, 0x35) : Color.WHITE);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, recording ? c / 2.5f : c - ring * 2, paint);
        if (recording && maxProgress > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ring);
            paint.setColor(progressColor);
            // Inset by half the stroke width, so the arc's stroke lies just inside the outer
            // circle.
            ringBounds.set(getWidth() / 2f - c + ring / 2, getHeight() / 2f - c + ring / 2,
                    getWidth() / 2f + c - ring / 2, getHeight() / 2f + c - ring / 2);
            // Starts at twelve o'clock and sweeps clockwise, with progress capped at the maximum:
            // 25 of 100 draws 90°.
            canvas.drawArc(ringBounds, -90, 360f * Math.min(progress, maxProgress) / maxProgress, false, paint);
        }
    }
}
