/*
 * Sets up and drives the media tests. newAssessment parses the form XML, saves it through the
 * database helper and reloads it through CategoryStore. It then installs a fresh session as
 * MainActivity.currentSession, so it must run before any activity is built. openGroup builds
 * AssessmentActivity on that session and picks a row in its list. The remaining helpers locate
 * questions and views, send touches and decode stored images. Every helper that sets off UI work
 * ends with idle, which drains the main looper so posted callbacks have run before the caller
 * asserts.
 */
package media;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelnerel.accident.AssessmentActivity;
import com.pelnerel.accident.ItemListFragment;
import com.pelnerel.accident.MainActivity;
import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.model.AccidentAssessmentForm;
import com.pelnerel.accident.softobiz.model.AccidentForm;
import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.pelnerel.accident.softobiz.model.Question;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.simpleframework.xml.core.Persister;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Predicate;

import app.storage.AppDatabase;
import app.storage.CategoryStore;

/**
 * The stand-in's form ACC-OPS (a picture, a seat and a map question, an ink and a driver_map row)
 * saved as the update service saves it, made current and started as MainActivity starts it.
 */
final class MediaFixture {
    private MediaFixture() {
    }

    static void newAssessment() throws Exception {
        // The file holds bare form elements, so it is wrapped in an AccidentForm root for
        // Persister. The false argument turns strict parsing off, so elements without a mapped
        // field are skipped instead of failing the read.
        String xml = new String(Files.readAllBytes(Paths.get("stubs/data/webservice/forms/ACME/ACC-OPS.xml")), StandardCharsets.UTF_8);
        List<AccidentAssessmentForm> forms = new Persister().read(AccidentForm.class, "<AccidentForm>" + xml + "</AccidentForm>", false).getAccidentAssessmentForm();
        // The progress callback is ignored. The form is then read back through CategoryStore, so
        // tests see it the way the app loads it rather than as the parsed object.
        AppDatabase.getInstance().getDbHelper().saveForms(forms, (total, done) -> { });
        AccidentAssessmentForm form = new CategoryStore(forms.get(0).getmId()).load();
        AssessmentSession session = new AssessmentSession();
        session.setFormId(form.getmId());
        session.setFormName(form.getTitle());
        MainActivity.currentSession = session;
        // This static reference outlives an activity, so it is cleared to keep a map editor
        // fragment from a previous test in the same JVM from leaking in.
        AssessmentActivity.mapEditorFragment = null;
    }

    /** The assessment screen as PreAssessment's start opens it, with a group picked in its list. */
    static ActivityController<AssessmentActivity> openGroup(int group) {
        // setup() runs create, start, postCreate, resume and visible, so the list fragment exists
        // when it is looked up.
        ActivityController<AssessmentActivity> controller = Robolectric.buildActivity(AssessmentActivity.class).setup();
        ItemListFragment list = (ItemListFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.item_list);
        // Clicks the row at position group, so 0 picks the first group and 1 the second.
        shadowOf(list.getListView()).performItemClick(group);
        idle();
        return controller;
    }

    /**
     * Scans the current event session's questions in order and returns the first whose id matches,
     * or null. Callers dereference the result at once, so an unknown id ends in a
     * NullPointerException.
     */
    static Question answer(AssessmentActivity activity, String questionId) {
        for (Question question : activity.currentEventSession.getFormQuestions()) {
            if (question.getQuestionId().equals(questionId)) {
                return question;
            }
        }
        return null;
    }

    /**
     * Depth-first pre-order search: the view itself is tested first, then each child subtree from
     * index 0 up, and the first match wins. For a view that is not a ViewGroup the loop condition
     * fails at once and null is returned.
     */
    static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger stroke through the points, given as x, y pairs. */
    static void stroke(View view, float... points) {
        // Every event is built with this single time as both down time and event time.
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i += 2) {
            // The first pair becomes ACTION_DOWN, the last pair ACTION_UP and any pairs between
            // become ACTION_MOVE. For (20,20, 120,80, 200,30) that is DOWN at (20,20), MOVE at
            // (120,80) and UP at (200,30). With a single pair, i is 0, so only a DOWN is sent and
            // no UP.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points[i], points[i + 1], 0));
        }
        idle();
    }

    static Bitmap decode(byte[] bytes) {
        // BitmapFactory returns null when the bytes are not a decodable image, so callers that
        // read the width would then throw.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    static void idle() {
        // Runs the tasks queued on the main looper that are due now, so clicks, result delivery
        // and fragment transactions have finished before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
