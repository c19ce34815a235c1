/*
 * Exercises the seat question, reached by opening the first group and calling showQuestion(4,
 * false, false). One test saves the activity's instance state while the question is on screen,
 * rebuilds the activity from that bundle and expects no SeatImageFragment to come back. The other
 * test marks the seat on MarkSeatActivity and forwards its result by hand. It then checks the
 * static AssessmentActivity.decodedImage and the stored Option.
 */
package media;

import static media.MediaFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelnerel.accident.AssessmentActivity;
import com.pelnerel.accident.MarkSeatActivity;
import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.model.Option;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import app.ui.SeatImageFragment;

/** The seat question: the diagram from the option label, marked on the seat screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SeatTest {

    static boolean greenest(Bitmap bitmap, int x, int y) {
        // True when the pixel's green channel is above both red and blue. The test uses this to
        // spot the mark drawn with the first icon.
        int pixel = bitmap.getPixel(x, y);
        return Color.green(pixel) > Color.red(pixel) && Color.green(pixel) > Color.blue(pixel);
    }

    @Test
    public void seatQuestionOpenWhenTheProcessEndsLeavesTheRestoredScreenWorking() throws Exception {
        MediaFixture.newAssessment();
        ActivityController<AssessmentActivity> controller = MediaFixture.openGroup(0);
        controller.get().showQuestion(4, false, false);
        idle();
        Bundle state = new Bundle();
        // Pause, save and stop in the order the system uses before it can kill the process. The
        // bundle is what a recreated activity receives.
        controller.pause().saveInstanceState(state).stop();

        // A new activity built from the saved bundle stands in for the screen recreated after the
        // process ends.
        AssessmentActivity restored = Robolectric.buildActivity(AssessmentActivity.class).setup(state).get();
        idle();
        for (Fragment fragment : restored.getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof SeatImageFragment);
        }
    }

    @Test
    public void markedSeatComesBackAndTheAnswerKeepsIt() throws Exception {
        MediaFixture.newAssessment();
        ActivityController<AssessmentActivity> controller = MediaFixture.openGroup(0);
        AssessmentActivity activity = controller.get();
        activity.showQuestion(4, false, false);
        idle();
        Bitmap diagram = AssessmentActivity.decodedImage;
        // Before marking, the diagram is expected to be 96 pixels wide and not green at (48, 64).
        assertEquals(96, diagram.getWidth());
        assertFalse(greenest(diagram, 48, 64));

        activity.findViewById(R.id.edit).performClick();
        // The edit button starts MarkSeatActivity for a result. The controller is paused and
        // stopped so the assessment screen goes to the background as it would in use.
        ShadowActivity.IntentForResult mark = shadowOf(activity).getNextStartedActivityForResult();
        controller.pause().stop();
        MarkSeatActivity seat = Robolectric.buildActivity(MarkSeatActivity.class, mark.intent).setup().get();
        ((ViewGroup) seat.findViewById(R.id.icons_layout)).getChildAt(0).performClick();
        MediaFixture.stroke(seat.findViewById(R.id.img_Paint), 50, 50);
        seat.onOptionsItemSelected(new RoboMenuItem(R.id.itemSave));
        // The two activities are not linked in Robolectric, so the seat screen's result code and
        // intent are handed back to the assessment screen by hand.
        shadowOf(activity).receiveResult(mark.intent, shadowOf(seat).getResultCode(), shadowOf(seat).getResultIntent());
        // Bringing the screen back to the foreground is when the marked image is expected in
        // decodedImage.
        controller.restart().resume();
        idle();
        Bitmap marked = AssessmentActivity.decodedImage;
        assertTrue(greenest(marked, marked.getWidth() / 2, marked.getHeight() / 2));

        activity.findViewById(R.id.next1).performClick();
        idle();
        // OPS-1-5 is the seat question. The answer's first option must be flagged edited and hold
        // exactly the one marked image.
        Option answer = MediaFixture.answer(activity, "OPS-1-5").getMformOption().iterator().next();
        assertTrue(answer.isEdited());
        assertEquals(1, answer.getImages().size());
        Bitmap kept = MediaFixture.decode(answer.getImages().get(0));
        assertTrue(greenest(kept, kept.getWidth() / 2, kept.getHeight() / 2));
    }
}
