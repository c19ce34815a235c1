/*
 * Robolectric tests that drive the pre-assessment screen, from a form chosen in the launcher list,
 * through its supervisor fields to Start. Each test saves the parsed forms with Screens, sets up a
 * logged-in user, and opens PreAssessment with the intent the launcher started. The helpers here
 * type text and take a suggestion, press every button in the container, and drain the activities
 * the screen started. The checks then read toasts, field errors, started intents and the
 * supervisor details left on MainActivity.currentSession, which is static and so shared between
 * the launcher and this screen.
 */
package form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static form.Screens.click;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.pelnerel.accident.AssessmentActivity;
import com.pelnerel.accident.MainActivity;
import com.pelnerel.accident.PreAssessment;
import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.model.SupervisorDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import testsupport.StandIns;
import view.generator.CustomCompleteView;

/**
 * The pre-assessment of a form chosen from the launcher: its supervisor fields, the suggestions,
 * the checks before Start, and Start opening the assessment.
 */
@RunWith(RobolectricTestRunner.class)
public class PreAssessmentTest {

    /**
     * Location permissions are granted before the activity is built, so setup is not stopped by a
     * permission request. After setup the test waits until operatorIdView is set, because every
     * test uses that field straight away and it can still be null right after setup.
     */
    static PreAssessment open(Intent intent) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        PreAssessment screen = Robolectric.buildActivity(PreAssessment.class, intent).setup().get();
        StandIns.await(() -> screen.operatorIdView != null);
        return screen;
    }

    /** Types into the field and taps the first suggestion shown. */
    public static void pick(CustomCompleteView field, String typed) throws InterruptedException {
        field.setText(typed);
        field.showDropDown();
        // An always-true condition makes await return after its own settling, which gives the
        // filter a chance to fill the popup before it is read.
        StandIns.await(() -> true);
        // The popup comes from the field's private mPopup by reflection, and only row 0 is
        // clicked. The typed text must therefore put the wanted entry first: typing D60 has to
        // list D601 first.
        ListPopupWindow suggestions = ReflectionHelpers.getField(field, "mPopup");
        shadowOf(suggestions.getListView()).performItemClick(0);
    }

    /**
     * Clicks every Button under lyt_container in tree order, waiting after each click. The tests
     * rely on Start being one of them. Any other button in the container is clicked as well.
     */
    static void start(PreAssessment screen) throws InterruptedException {
        for (Button button : Screens.views(screen.findViewById(R.id.lyt_container), Button.class)) {
            click(button);
        }
    }

    /** The screens the activity started, by class name. */
    static List<String> started(Activity activity) {
        List<String> screens = new ArrayList<>();
        // Drains the shadow's queue of started intents, so a second call only sees intents started
        // after the first. An intent without a component is recorded by its action instead of a
        // class name.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            screens.add(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName());
        }
        return screens;
    }

    @Test
    public void startWithAPickedOperatorAndTheRequiredFieldsOpensTheAssessment() throws Exception {
        StandIns.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.login(main, "ACME", "S100", "alpha100");
        // The forms are saved after the login, and refreshUserInfo is called so the launcher list
        // is rebuilt from them. chooseForm only finds titles the list adapter already holds.
        Screens.saveStandInForms();
        main.refreshUserInfo();
        PreAssessment screen = open(Screens.chooseForm(main, "Collision Assessment"));

        // Taking the first suggestion for D60 fills the ID with D601 and also fills the operator
        // name field, which the next assertion checks.
        pick(screen.operatorIdView, "D60");
        assertEquals("D601", screen.operatorIdView.getText().toString());
        assertEquals("Derek Miles", screen.operatorNameView.getText().toString());
        pick(screen.vehicleNameView, "Bus");
        assertEquals("Bus 1001", screen.vehicleNameView.getText().toString());
        // The final check shows that a picked line stores both a display value and a pid, not just
        // the typed 2.
        pick(screen.lineView, "2");
        // The first Start has to stop at the missing signature: the toast is shown and the screen
        // stays open.
        start(screen);
        assertEquals("Signature Required", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // The first ImageView in the container is taken as the signature field. Clicking it starts
        // the ink screen for a result.
        ImageView signature = Screens.views(screen.findViewById(R.id.lyt_container), ImageView.class).get(0);
        click(signature);
        Intent ink = shadowOf(screen).getNextStartedActivityForResult().intent;
        ByteArrayOutputStream drawn = new ByteArrayOutputStream();
        // A 20 by 10 bitmap compressed to JPEG at quality 70 supplies the signature bytes. The tag
        // and detailType extras are echoed unchanged from the request intent along with them.
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 70, drawn);
        shadowOf(screen).receiveResult(ink, Activity.RESULT_OK, new Intent().putExtra("signature", drawn.toByteArray())
                .putExtra("tag", ink.getIntExtra("tag", -1)).putExtra("detailType", ink.getStringExtra("detailType")));
        // Matching on TextView also returns Buttons and EditTexts, so the tag check picks out
        // supervisor fields. Each field whose input is date gets a date through the picker. Month
        // index 4 is the fifth month, because the picker counts months from 0.
        for (TextView field : Screens.views(screen.findViewById(R.id.lyt_container), TextView.class)) {
            if (field.getTag() instanceof SupervisorDetails && ((SupervisorDetails) field.getTag()).getInput().equals("date")) {
                Screens.pickDate(screen, field, 2024, 4, 2);
            }
        }
        start(screen);
        // The second Start passes the checks and asks for confirmation. The positive button
        // confirms it, which starts the assessment and finishes this screen.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));

        assertTrue(started(screen).contains(AssessmentActivity.class.getName()));
        assertTrue(screen.isFinishing());
        // Each detail is flattened to type=value, with /pid appended only when a pid is set, so
        // values and ids are checked together. containsAll allows other details besides these.
        List<String> details = new ArrayList<>();
        for (SupervisorDetails detail : MainActivity.currentSession.getSupervisorDetails()) {
            details.add(detail.getType() + "=" + detail.getValue() + (detail.getPid() == null ? "" : "/" + detail.getPid()));
        }
        assertTrue(details.containsAll(List.of("operator_id=D601/6001", "operators_name=Derek Miles", "vehicle_name=Bus 1001/V1001",
                "line=22,Harbor Loop/R22", "phone_no=555-0601", "incident_date=02-May-2024")));
    }

    @Test
    public void aCommaAloneInTheRouteFieldStaysAsTyped() throws Exception {
        Screens.saveStandInForms();
        Screens.loggedInAsAssessor();
        PreAssessment screen = open(Screens.chooseForm(Robolectric.buildActivity(MainActivity.class).setup().get(), "Collision Assessment"));
        // A lone comma must survive the line field's handling of typed text unchanged.
        screen.lineView.setText(",");
        assertEquals(",", screen.lineView.getText().toString());
    }

    @Test
    public void turningTheDeviceWithTheDateAndTimePickersOpenKeepsTheScreen() throws Exception {
        Screens.saveStandInForms();
        Screens.loggedInAsAssessor();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The permissions are granted here instead of through open, because this test needs the
        // ActivityController to recreate the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<PreAssessment> controller = Robolectric.buildActivity(PreAssessment.class,
                Screens.chooseForm(main, "Workplace Injury Report")).setup();
        // The injury form's date and time fields each open a picker dialog fragment when clicked,
        // so two fragments are expected afterwards.
        for (TextView field : Screens.views(controller.get().findViewById(R.id.lyt_container), TextView.class)) {
            if (field.getTag() instanceof SupervisorDetails && ((SupervisorDetails) field.getTag()).getInput().matches("date|time")) {
                click(field);
            }
        }
        assertEquals(2, controller.get().getFragmentManager().getFragments().size());

        // After recreation no picker fragment comes back, and the activity keeps running instead
        // of finishing.
        controller.recreate();
        StandIns.await(() -> true);
        assertTrue(controller.get().getFragmentManager().getFragments().isEmpty());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void startWithTheOperatorEmptyOrUnknownShowsTheMessageAndStays() throws Exception {
        Screens.saveStandInForms();
        Screens.loggedInAsAssessor();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreAssessment screen = open(Screens.chooseForm(main, "Workplace Injury Report"));

        // With no operator, Start puts Field Required on the ID field. An ID that is not a known
        // operator gives Invalid Operator. In both cases nothing starts and no supervisor details
        // are written to the session.
        start(screen);
        assertEquals("Field Required", screen.operatorIdView.getError().toString());
        screen.operatorIdView.setText("D999");
        start(screen);
        assertEquals("Invalid Operator", screen.operatorIdView.getError().toString());
        assertFalse(screen.isFinishing());
        assertFalse(started(screen).contains(AssessmentActivity.class.getName()));
        assertTrue(MainActivity.currentSession.getSupervisorDetails().isEmpty());
    }
}
