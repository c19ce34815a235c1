/*
 * Extends the platform scale gesture detector to restrain quick scale, the one-finger drag after a
 * double tap that zooms. It records the last two vertical touch positions on every event. During
 * quick scale it passes the scale factor through only when its direction agrees with the finger's
 * movement, clamped to between 0.8 and 1.25, and otherwise reports 1. Pinch gestures keep the
 * platform factor.
 */
package app.gesture;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;

public class QuickScaleDetector extends ScaleGestureDetector {
    private float previousY;
    private float lastY;

    public QuickScaleDetector(Context context, ScaleGestureDetector.OnScaleGestureListener listener) {
        super(context, listener);
        // Runs during construction, so the cancel event also passes through this class's
        // onTouchEvent and leaves previousY and lastY at the event's y of 0.
        sendCancelEvent();
    }

    // Feeds a cancel event so the detector starts from a clean state
    private void sendCancelEvent() {
        long now = System.currentTimeMillis();
        MotionEvent cancelEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
        onTouchEvent(cancelEvent);
        cancelEvent.recycle();
    }

    @Override
    public float getScaleFactor() {
        float scaleFactor = super.getScaleFactor();

        if (!isQuickScale()) return scaleFactor;

        // Agreement means the finger moving down (y growing) with a factor above 1, or moving up
        // with a factor below 1. For example, previousY 200, lastY 210 and factor 1.4 gives 1.25.
        // The same move with factor 0.9 gives 1.
        boolean scaleUp = (lastY > previousY && scaleFactor > 1) || (lastY < previousY && scaleFactor < 1);
        float min = 0.8f;
        float max = 1.25f;

        return scaleUp ? Math.max(min, Math.min(scaleFactor, max)) : 1;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        boolean retValue = super.onTouchEvent(event);

        // Shifts the window: the previous event's y becomes previousY before this event's y is
        // stored.
        previousY = lastY;
        lastY = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // On a new touch both values equal the down position, so the first move is
                // compared with where the finger landed.
                previousY = event.getY();
                break;
        }

        return retValue;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean isQuickScale() {
        // Counts as quick scale only when quick scale is enabled and the whole span equals the
        // vertical span.
        return isQuickScaleEnabled() && getCurrentSpan() == getCurrentSpanY();
    }

}
