/*
 * Sorts each touch sequence on the preview into a tap, a vertical drag or a two-finger pinch and
 * reports it through HandleEvent. With no HandleEvent set, touches fall back to the plain
 * SurfaceView handling. ACTION_DOWN clears the gesture flags and snapshots the brightness
 * progress. Once a second pointer arrives, the rest of the gesture is a pinch and cannot become a
 * drag or a tap. A move beyond touchSlop starts a drag, and an UP that never left the slop counts
 * as a tap. progress outlives a gesture, so each drag continues from where the last one left off
 * until a tap resets it.
 */
package com.quanovex.cameraview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewConfiguration;

/**
 * The camera preview. It turns touches into camera gestures for its HandleEvent: a tap focuses
 * there, a vertical drag sets the brightness (up brightens) and a two-finger pinch zooms.
 */
public class CameraPreviewView extends SurfaceView {
    /**
     * Brightness progress runs 0..200; 100 is neutral, no exposure compensation.
     */
    private static final int MAX_PROGRESS = 200;
    private static final int NEUTRAL_PROGRESS = 100;
    /**
     * A pinch must open or close by this many pixels for each zoom step.
     */
    private static final int ZOOM_STEP_PX = 40;

    /**
     * All three calls come from onTouchEvent on the UI thread. Focus points are view pixels,
     * progress is in 0..200, and setZoom(true) means the fingers spread apart.
     */
    public interface HandleEvent {
        void handleFocusEvent(float x, float y);

        void brightnessProgress(int progress);

        void setZoom(boolean isZoomIn);
    }

    private HandleEvent handleEvent;
    private final int touchSlop;
    /**
     * Kept across gestures; only a tap puts it back to neutral.
     */
    private int progress = NEUTRAL_PROGRESS;
    private int dragStartProgress;
    private float downX;
    private float downY;
    private boolean dragging;
    private boolean pinching;
    private float lastPinchDistance;

    public CameraPreviewView(Context context) {
        this(context, null);
    }

    public CameraPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The slop is scaled to screen density, so the tap/drag threshold is the same physical
        // distance on every device.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setHandleEvent(HandleEvent handleEvent) {
        this.handleEvent = handleEvent;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (handleEvent == null) {
            // Without a handler the view does not claim the gesture.
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Drag offsets are measured from this snapshot, not added up move by move.
                dragStartProgress = progress;
                dragging = false;
                pinching = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the step from one to two pointers sets the baseline, so a third finger does
                // not reset it.
                if (event.getPointerCount() == 2) {
                    pinching = true;
                    lastPinchDistance = pinchDistance(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Once pinching, a move with fewer than two pointers does nothing; the gesture
                // never turns into a drag.
                if (pinching && event.getPointerCount() >= 2) {
                    float distance = pinchDistance(event);
                    // Gives at most one step per move event, after which the baseline is reset:
                    // from 200 px to 600 px in one move yields a single setZoom(true).
                    if (Math.abs(distance - lastPinchDistance) >= ZOOM_STEP_PX) {
                        handleEvent.setZoom(distance > lastPinchDistance);
                        lastPinchDistance = distance;
                    }
                } else if (!pinching) {
                    // Positive when the finger moved up, since y grows downward.
                    float dy = downY - event.getY();
                    // Once a drag has begun it stays a drag, even if the finger returns inside the
                    // slop.
                    if (dragging || Math.abs(dy) > touchSlop) {
                        dragging = true;
                        // The whole view height maps to 200 progress steps: on a 2000 px view,
                        // dragging up 1000 px from 100 gives 100 + 100 = 200. max(height, 1)
                        // avoids dividing by zero before layout.
                        int next = dragStartProgress + Math.round(dy / Math.max(getHeight(), 1) * MAX_PROGRESS);
                        next = Math.max(0, Math.min(MAX_PROGRESS, next));
                        // The handler hears only real changes, so moves that round to the same
                        // step are not reported.
                        if (next != progress) {
                            progress = next;
                            handleEvent.brightnessProgress(progress);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Both axes must stay within the slop for the touch to count as a tap.
                if (!dragging && !pinching
                        && Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
                    // Focusing resets the exposure compensation, so the brightness starts again at
                    // neutral.
                    progress = NEUTRAL_PROGRESS;
                    handleEvent.handleFocusEvent(event.getX(), event.getY());
                    // Lets click listeners and accessibility see the tap as a click.
                    performClick();
                }
                break;
            default:
                break;
        }
        // Claiming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    private static float pinchDistance(MotionEvent event) {
        // Uses pointer indices 0 and 1 only; any further fingers are ignored.
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
