/*
 * Feeds RotationDetector hand-built two-finger events and records whether a rotation began and
 * each delta it reports. The first finger stays at (200, 200) while the second one moves. The
 * angles sit just either side of 180 degrees, so a correct delta must wrap around instead of
 * reading as a jump of about 358 degrees.
 */
package app.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The sticker's two-finger turn where the fingers' line crosses the left-pointing direction (±180 degrees). */
@RunWith(RobolectricTestRunner.class)
public class RotationDetectorTest {

    static MotionEvent event(int action, float dx, float dy) {
        // The second pointer gets id 1 so the two pointers are distinct; the first keeps the
        // default id 0.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        properties[1].id = 1;
        coords[0].x = 200;
        coords[0].y = 200;
        coords[1].x = 200 + dx;
        coords[1].y = 200 + dy;
        return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void turnAcrossTheLeftPointingLineIsAFewDegrees() {
        List<Float> deltas = new ArrayList<>();
        // This is an array so the anonymous listener can set it.
        boolean[] began = new boolean[1];
        RotationDetector detector = new RotationDetector(RuntimeEnvironment.getApplication(), new RotationDetector.RotationListener() {
            public boolean onRotateBegin(RotationDetector d) {
                // The value of the assignment, true, accepts the gesture.
                return began[0] = true;
            }

            public boolean onRotate(RotationDetector d) {
                return deltas.add(d.getRotationDelta());
            }

            public void onRotateEnd(RotationDetector d) {
            }
        });
        // The second finger lands left of the first, at 179 degrees; a turn of 2 degrees stays below the threshold.
        detector.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -100, 1.75f));
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, -100, -1.75f));
        assertFalse(began[0]);

        // On to -175 degrees, 6 from the landing, begins; back across to 178 is a turn of -7 degrees.
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, -100, -8.75f));
        assertTrue(began[0]);
        // The line's angle is atan2(dy, dx): atan2(3.49, -100) is about 178.0, and 178 - (-175) =
        // 353, which wraps to -7. The move that began the rotation reported no delta, so this one
        // is the only delta.
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, -100, 3.49f));
        assertEquals(1, deltas.size());
        assertEquals(-7, deltas.get(0), 0.1);
    }
}
