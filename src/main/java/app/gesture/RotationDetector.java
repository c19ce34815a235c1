/*
 * Detects a two-finger rotation from raw touch events and reports it to a listener as begin,
 * rotate and end calls. When the second finger lands, the angle of the line from the first pointer
 * to the second is recorded. Movement does nothing until that angle has turned 5 degrees; then
 * onRotateBegin decides whether the gesture is taken. If it is taken, each later move calls
 * onRotate, with the turn available from getRotationDelta and the midpoint of the two fingers from
 * getFocusX and getFocusY. Cancelling, lifting one of two fingers or a new first touch ends the
 * gesture, calling onRotateEnd only after an accepted begin.
 */
package app.gesture;

import android.content.Context;
import android.view.MotionEvent;

public class RotationDetector {
    private float focusX;
    private float focusY;
    private float angle;
    private float startAngle;
    /**
     * Marks where the last reported turn ended. Moves that onRotate rejects leave it in place, so
     * their turn carries into the next delta.
     */
    private float previousAngle;
    private boolean inProgress;
    private final RotationListener listener;
    /**
     * Result of onRotateBegin. Once it is false, moves are ignored until the gesture ends.
     */
    private boolean listenerAccepted;

    public RotationDetector(Context context, RotationListener listener) {
        this.listener = listener;
    }

    private void endRotation() {
        if (!inProgress) return;

        inProgress = false;
        if (listenerAccepted) {
            listener.onRotateEnd(this);
            listenerAccepted = false;
        }
    }

    /**
     * Uses pointer indexes 0 and 1 only, so a third finger is ignored. atan2 gives -180 to 180
     * degrees, so fingers at (0,0) and (10,10) give 45.
     */
    private float getAngle(MotionEvent event) {
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.toDegrees(Math.atan2(y, x));
    }

    private void beginRotation() {
        if (inProgress)
            return;
        // Rotation begins only once the angle is 5 degrees or more from where the second finger
        // landed, the shorter way round. For example, 30 to 34 stays idle and 30 to 36 begins.
        if (Math.abs((startAngle - angle + 540) % 360 - 180) < 5)
            return;

        inProgress = true;
        listenerAccepted = listener.onRotateBegin(this);
    }

    /**
     * Returns true for every event.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                endRotation();
                break;

            case MotionEvent.ACTION_DOWN:
                endRotation();
                break;

            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() < 2 || (inProgress && !listenerAccepted))
                    break;
                angle = getAngle(event);
                focusX = (event.getX(1) + event.getX(0)) * 0.5f;
                focusY = (event.getY(1) + event.getY(0)) * 0.5f;

                // A move that begins rotation does not call onRotate. Later moves do call it, and
                // if it returns false they keep previousAngle. For example, a begin at 36 after a
                // start of 30, then a move to 40, gives onRotate a delta of 4.
                boolean alreadyInProgress = inProgress;
                beginRotation();

                if (alreadyInProgress && !isRotationAccepted())
                    break;

                previousAngle = angle;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    // Runs only when the second finger lands. All three angles start equal, so the
                    // delta is 0 and the 5 degree threshold is measured from here.
                    previousAngle = angle = startAngle = getAngle(event);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Ends the gesture only when going from two fingers to one. A finger lifting while
                // three are down keeps the gesture going.
                if (event.getPointerCount() != 2)
                    break;
                endRotation();
                break;

        }

        return true;
    }

    private boolean isRotationAccepted() {
        return inProgress && listenerAccepted && listener.onRotate(this);

    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    public float getRotationDelta() {
        // The shorter way round: from 179 to -179 is a turn of 2 degrees, not 358.
        return (angle - previousAngle + 540) % 360 - 180;
    }

    /**
     * onRotateBegin and onRotate return whether the listener takes the gesture or the step.
     * onRotateEnd follows only an accepted begin.
     */
    public interface RotationListener {
        boolean onRotateBegin(RotationDetector rotationDetector);

        boolean onRotate(RotationDetector rotationDetector);

        void onRotateEnd(RotationDetector rotationDetector);
    }

}
