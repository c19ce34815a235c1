/*
 * Drives the assessment screen with Robolectric through the Screens helpers, then checks the
 * answers where the activity keeps them: the static AssessmentActivity.session, its event
 * sessions, and currentEventSession. The helpers below open a category from the list, press next,
 * and flatten an event session into lines of question text and answer values, which is what most
 * assertions compare. The tests open two forms by title and cover answer types and jumps, note
 * dialogs, going back, repeated groups, recreation, report editing, save and exit with review, a
 * shared copy that fails to write, and the day count between two dates.
 */
package form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static form.Screens.click;
import static form.Screens.pickDate;
import static form.Screens.shown;
import static form.Screens.texts;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.j256.ormlite.stmt.UpdateBuilder;
import com.pelnerel.accident.AssessmentActivity;
import com.pelnerel.accident.ItemListFragment;
import com.pelnerel.accident.LocationMapFragment;
import com.pelnerel.accident.MainActivity;
import com.pelnerel.accident.ManageAssessment;
import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.pelnerel.accident.softobiz.model.DialogSelection;
import com.pelnerel.accident.softobiz.model.EventSession;
import com.pelnerel.accident.softobiz.model.Option;
import com.pelnerel.accident.softobiz.model.Question;
import com.pelnerel.accident.softobiz.utilities.SaveAssessmentObjectToMemory;
import com.pelnerel.accident.softobiz.utilities.StoragePath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import app.form.AssessmentFormBuilder;
import app.storage.AppDatabase;
import testsupport.StandIns;

/**
 * The assessment screen with the stand-in's forms: categories, questions and their answers, the
 * group report, save and exit, and the review of a saved assessment.
 */
@RunWith(RobolectricTestRunner.class)
public class AssessmentFormTest {

    /**
     * Titles of the two forms that the tests open by name.
     */
    static final String COLLISION = "Collision Assessment", INJURY = "Workplace Injury Report";

    static ListView categories(AssessmentActivity activity) {
        // The category list is the ListView of the ItemListFragment in R.id.item_list.
        return ((ItemListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.item_list)).getListView();
    }

    static void openCategory(AssessmentActivity activity, int position) throws InterruptedException {
        shadowOf(categories(activity)).performItemClick(position);
        // await is given a condition that already holds, and the detail pane is read only after it
        // returns.
        StandIns.await(() -> true);
    }

    /** The row of a category in the list: its title, mandatory count and not-applicable box. */
    static View row(AssessmentActivity activity, int position) {
        // getChildAt counts from the first visible row, so the position equals the child index
        // only while the list is not scrolled.
        return categories(activity).getChildAt(position);
    }

    static void next(AssessmentActivity activity) throws InterruptedException {
        click(activity.findViewById(R.id.next1));
    }

    /** Each stored question's text with its answers' values. */
    static List<String> answers(EventSession event) {
        List<String> answers = new ArrayList<>();
        for (Question question : event.getFormQuestions()) {
            StringBuilder values = new StringBuilder(question.getText());
            for (Option option : question.getMformOption()) {
                // Each value follows a bar, so a question with two ticked boxes gives
                // text|first|second.
                values.append('|').append(option.getInputValue());
            }
            answers.add(values.toString());
        }
        return answers;
    }

    /** Scene: a text answered, then the single choice whose action saves and exits the group. */
    static void answerSceneAndExitGroup(AssessmentActivity activity, String place) throws InterruptedException {
        openCategory(activity, 0);
        shown(activity, EditText.class).get(0).setText(place);
        next(activity);
        click(shown(activity, RadioButton.class).get(2));
    }

    @Test
    public void answersOfTextJumpingChoiceDateAndMultiSelectAreStoredInTheSession() throws Exception {
        AssessmentActivity activity = Screens.startAssessment(COLLISION);
        TextView mandatory = row(activity, 0).findViewById(R.id.mandatory);
        // The mandatory count starts at 3 and drops to 2 once the first question has a text
        // answer.
        assertEquals("3", mandatory.getText().toString());
        openCategory(activity, 0);
        shown(activity, EditText.class).get(0).setText("Main St and 5th Ave");
        next(activity);
        assertEquals("2", mandatory.getText().toString());
        // The second choice, No, jumps past the next question to index 3, the map page.
        click(shown(activity, RadioButton.class).get(1));
        assertEquals(3, activity.questionIndex);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.item_detail_container) instanceof LocationMapFragment);

        // The date question lies behind the map and seat questions: go there as a jump does.
        activity.showQuestion(6, false, false);
        StandIns.await(() -> true);
        // Months are zero-based as in Calendar, so 0 is the first month; the scene stores the date
        // as the day, the short month name and the year joined by dashes.
        pickDate(activity, shown(activity, EditText.class).get(0), 2024, 0, 10);
        next(activity);
        EventSession scene = AssessmentActivity.session.getEventSessions().get(0);
        assertEquals(List.of("Where did the collision happen?|Main St and 5th Ave", "Was anyone injured?|No",
                "Date reported to the police|10-Jan-2024"), answers(scene));

        openCategory(activity, 1);
        // The boxes run Front, Rear, Left side, so ticking 0 and 2 stores only those two, in that
        // order.
        List<CheckBox> parts = shown(activity, CheckBox.class);
        click(parts.get(0));
        click(parts.get(2));
        next(activity);
        // After the multi-select, next moves on to question index 1 of this group.
        assertEquals(1, activity.questionIndex);
        assertEquals(List.of("Damaged parts|Front|Left side"), answers(activity.currentEventSession));
    }

    @Test
    public void aChoiceWithANoteAndTheActionIdNullGoesOnToTheNextQuestion() throws Exception {
        AssessmentActivity activity = Screens.startAssessment(COLLISION);
        // "Yes" has a note; its action id comes as the text "null".
        UpdateBuilder<Option, ?> yes = AppDatabase.getInstance().getAccidentDbHelper().getDao(Option.class).updateBuilder();
        // The option row in the database is rewritten before the category opens, so the page is
        // built from the changed value.
        yes.updateColumnValue("ACTION_ID", "null").where().eq("OPTIONS", "Yes");
        yes.update();
        openCategory(activity, 0);
        shown(activity, EditText.class).get(0).setText("Main St");
        next(activity);
        click(shown(activity, RadioButton.class).get(0));
        // The note's dialog must be dismissed with OK before the screen moves on to index 2.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK));
        assertEquals(2, activity.questionIndex);

        click(activity.findViewById(R.id.pre1));
        assertTrue(shown(activity, RadioButton.class).get(0).isChecked());
        next(activity);
        assertEquals(2, activity.questionIndex);
        // Going back and then forward again keeps one answer per question instead of adding a
        // second Yes.
        assertEquals(List.of("Where did the collision happen?|Main St", "Was anyone injured?|Yes"), answers(activity.currentEventSession));
    }

    @Test
    public void previousOnTheFirstQuestionOfAGroupOpenedAfterAnotherStaysThere() throws Exception {
        AssessmentActivity activity = Screens.startAssessment(COLLISION);
        openCategory(activity, 1);
        next(activity);
        next(activity);
        // Switching to another category raises an alert, which the test confirms with its positive
        // button.
        openCategory(activity, 0);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        click(activity.findViewById(R.id.pre1));
        assertEquals(0, activity.questionIndex);
    }

    /** Damage: one part ticked on a fresh page, the other questions passed over. */
    static void answerDamage(AssessmentActivity activity, int part) throws InterruptedException {
        List<CheckBox> parts = shown(activity, CheckBox.class);
        // A fresh session's page must not carry over the ticks from the session before it.
        assertTrue(!parts.get(0).isChecked() && !parts.get(1).isChecked());
        click(parts.get(part));
        // Four presses of next take the page and the rest of the group's questions.
        for (int question = 0; question < 4; question++) {
            next(activity);
        }
    }

    @Test
    public void floatingButtonAddsASecondSessionOfAMultiSessionGroup() throws Exception {
        AssessmentActivity activity = Screens.startAssessment(COLLISION);
        openCategory(activity, 1);
        answerDamage(activity, 0);
        // The floating button starts the group's second session; in this session, index 1 is Rear.
        click(activity.fab);
        answerDamage(activity, 1);
        assertEquals(2, AssessmentActivity.session.getEventSessions().size());
        List<String> report = texts(shown(activity, TextView.class));
        // The report lists each session under a numbered heading, followed by its ticked part.
        assertTrue(report.containsAll(List.of("Damage 1", "Front", "Damage 2", "Rear")));
    }

    @Test
    public void recreatedScreenStaysOnTheGroupAndQuestionItShowed() throws Exception {
        Screens.saveStandInForms();
        Screens.loggedInAsAssessor();
        // Unlike startAssessment, this builds the activity through its controller so that it can
        // be recreated.
        Screens.chooseForm(Robolectric.buildActivity(MainActivity.class).setup().get(), COLLISION);
        ActivityController<AssessmentActivity> controller = Robolectric.buildActivity(AssessmentActivity.class).setup();
        openCategory(controller.get(), 1);
        next(controller.get());
        // After recreation, the detail pane's arguments still name group 1 and question 1, and the
        // session holds the group once, not twice.
        controller.recreate();
        StandIns.await(() -> true);
        Bundle shown = controller.get().getSupportFragmentManager().findFragmentById(R.id.item_detail_container).getArguments();
        assertEquals(1, shown.getInt("item_id"));
        assertEquals(1, shown.getInt("fragmentid"));
        assertEquals(1, AssessmentActivity.session.getCategoryGroup().size());
    }

    @Test
    public void reportEditDialogChangesASavedAnswer() throws Exception {
        AssessmentActivity activity = Screens.startAssessment(COLLISION);
        answerSceneAndExitGroup(activity, "Main St");
        assertEquals(1, AssessmentActivity.session.getEventSessions().size());

        LinearLayout frame = null;
        for (LinearLayout view : shown(activity, LinearLayout.class)) {
            // The frame == null check keeps the first tagged frame; the tag marks the report rows
            // that open the edit dialog.
            if (frame == null && view.getTag() instanceof DialogSelection) {
                frame = view;
            }
        }
        click(frame);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        EditText answer = Screens.views(dialog.getView(), EditText.class).get(0);
        assertEquals("Main St", answer.getText().toString());
        answer.setText("Elm St");
        for (TextView view : Screens.views(dialog.getView(), TextView.class)) {
            // Save is a label inside a LinearLayout that takes the click, so the test clicks its
            // parent.
            if ("Save".contentEquals(view.getText())) {
                click((LinearLayout) view.getParent());
            }
        }
        // The edit reaches both the stored session and the report on screen.
        assertEquals("Where did the collision happen?|Elm St", answers(AssessmentActivity.session.getEventSessions().get(0)).get(0));
        assertTrue(texts(shown(activity, TextView.class)).contains("Elm St"));
    }

    @Test
    public void saveAndExitLeavesACompletedSessionThatReviewOpensWithItsAnswers() throws Exception {
        AssessmentActivity activity = Screens.startAssessment(COLLISION);
        answerSceneAndExitGroup(activity, "Main St");
        // Ticks not-applicable for the second category so the review can show that it was kept.
        click(row(activity, 1).findViewById(R.id.checkboxNA));
        // The permission is granted before the menu item is pressed, so the save runs with storage
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).clickMenuItem(R.id.save_exit);
        assertTrue(activity.isFinishing());

        ManageAssessment manage = Robolectric.buildActivity(ManageAssessment.class).setup().get();
        ListView saved = manage.findViewById(R.id.listView_assessments);
        assertEquals(1, saved.getAdapter().getCount());
        assertEquals("COMPLETED", ((AssessmentSession) saved.getAdapter().getItem(0)).getAssessmentStatus());
        shadowOf(saved).performItemClick(0);
        MainActivity.currentSession = null;
        shadowOf(manage).clickMenuItem(R.id.action_Review);
        // Review starts AssessmentActivity by intent, and the test builds the activity from that
        // same intent.
        Intent review = shadowOf(manage).getNextStartedActivity();
        AssessmentActivity reviewed = Robolectric.buildActivity(AssessmentActivity.class, review).setup().get();
        openCategory(reviewed, 0);
        List<String> report = texts(shown(reviewed, TextView.class));
        // Scene 1 heads the report, along with the typed place and the text of the exit choice.
        assertTrue(report.containsAll(List.of("Scene 1", "Main St", "Not known yet (save and exit)")));
        assertTrue(((CheckBox) row(reviewed, 1).findViewById(R.id.checkboxNA)).isChecked());
    }

    @Test
    public void saveAndExitKeepsTheAssessmentWhenItsSharedCopyCannotBeWritten() throws Exception {
        AssessmentActivity activity = Screens.startAssessment(COLLISION);
        answerSceneAndExitGroup(activity, "Main St");
        // A file where the shared copy's folder goes, so that copy can't be written
        File shared = new File(StoragePath.getBaseAppFolder(), "AccidentApp");
        // Any existing folder is moved aside under a unique name, so createNewFile can put a plain
        // file at that path.
        shared.renameTo(new File(shared.getParentFile(), "AccidentApp-" + System.nanoTime()));
        assertTrue(shared.createNewFile());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).clickMenuItem(R.id.save_exit);
        // The file is removed right after the save so that the path is free again.
        shared.delete();
        AssessmentSession saved = SaveAssessmentObjectToMemory.loadData(activity, AssessmentActivity.session.getObject_path());
        // The private copy at the session's object path still holds the answer, so the shared copy
        // failing did not stop the save.
        assertEquals("Where did the collision happen?|Main St", answers(saved.getEventSessions().get(0)).get(0));
    }

    @Test
    public void dayCountGivesTheDaysBetweenTheDatesAndRefusesAReversedPair() throws Exception {
        AssessmentActivity activity = Screens.startAssessment(INJURY);
        openCategory(activity, 0);
        next(activity);
        assertEquals(0, activity.questionIndex);
        // Pressing next with no dates stays on question 0 and shows the mandatory toast.
        assertEquals("This is a mandatory question!", ShadowToast.getTextOfLatestToast());

        List<TextView> fields = shown(activity, TextView.class);
        // Fields 1 and 2 are the first and last dates, and field 3 is the day count.
        TextView first = fields.get(1), last = fields.get(2), days = fields.get(3);
        pickDate(activity, first, 2024, 0, 14);
        pickDate(activity, last, 2024, 0, 10);
        // Day 14 followed by day 10 is a reversed pair: there is no count, an error appears on the
        // last date, and a toast is shown.
        assertEquals("", days.getText().toString());
        assertEquals("Invalid date", last.getError().toString());
        assertEquals("Invalid date", ShadowToast.getTextOfLatestToast());

        pickDate(activity, first, 2024, 0, 10);
        pickDate(activity, last, 2024, 0, 14);
        // Day 10 to day 14 gives 14 - 10 = 4, and the error is cleared.
        assertEquals("4", days.getText().toString());
        assertEquals(null, last.getError());
        next(activity);
        // The stored answer holds both dates in the month-name format, followed by the count.
        assertEquals("Time off work|Jan 10, 2024|Jan 14, 2024|4", answers(activity.currentEventSession).get(0));
    }

    @Test
    public void dayCountOverTheSpringClockChangeCountsTheFullDay() throws Exception {
        // A device in New York: the clocks go forward in the night to 10 March 2024.
        TimeZone home = TimeZone.getDefault(), newYork = TimeZone.getTimeZone("America/New_York");
        DateFormat format = ReflectionHelpers.getStaticField(AssessmentFormBuilder.class, "monthDateFormat");
        TimeZone.setDefault(newYork);
        // The DateFormat keeps the zone it was created with, so it needs the new zone as well;
        // both are restored in finally for the tests that follow.
        format.setTimeZone(newYork);
        try {
            AssessmentActivity activity = Screens.startAssessment(INJURY);
            openCategory(activity, 0);
            List<TextView> fields = shown(activity, TextView.class);
            pickDate(activity, fields.get(1), 2024, 2, 10);
            pickDate(activity, fields.get(2), 2024, 2, 11);
            // That night is 23 hours long, and dividing 82,800,000 ms by an 86,400,000 ms day
            // would give 0, so a count of 1 shows the whole day is counted.
            assertEquals("1", fields.get(3).getText().toString());
            assertEquals(null, fields.get(2).getError());
        } finally {
            TimeZone.setDefault(home);
            format.setTimeZone(home);
        }
    }
}
