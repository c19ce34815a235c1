/*
 * Static helpers shared by the form tests. A test calls saveStandInForms and a login setup before
 * chooseForm, because the launcher list is built from the saved forms and the stored preferences.
 * chooseForm hands back the PreAssessment intent for the caller to open. startAssessment instead
 * builds AssessmentActivity directly, relying on what choosing the form left in the session. views
 * walks a view tree that the other view helpers build on, and click and pickDate wait after each
 * tap so posted work has run before the caller checks.
 */
package form;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnerel.accident.AssessmentActivity;
import com.pelnerel.accident.MainActivity;
import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.model.AccidentForm;
import com.pelnerel.accident.softobiz.utilities.Parser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import testsupport.StandIns;

/**
 * Steps the form tests share: the web-service stand-in's forms saved as the auto-update saves
 * them, a form chosen from the launcher's list, and the views and pickers of the screens.
 */
final class Screens {

    private Screens() {
    }

    /** The stand-in's GetAccidentData reply for ACME, read and saved the way the auto-update does. */
    static void saveStandInForms() throws Exception {
        // Each file is cut from its AccidentAssessmentForm tag to its end, dropping anything
        // before the tag such as an XML declaration. Both pieces go inside one AccidentForm root,
        // so a single document holds both forms. A file without that tag makes indexOf return -1,
        // and append throws.
        StringBuilder xml = new StringBuilder("<AccidentForm>");
        for (String name : new String[]{"ACC-OPS", "INJ-MNT"}) {
            String form = new String(Files.readAllBytes(Paths.get("stubs/data/webservice/forms/ACME", name + ".xml")), StandardCharsets.UTF_8);
            xml.append(form, form.indexOf("<AccidentAssessmentForm"), form.length());
        }
        // The Persister reads with strict set to false, so elements or attributes the model lacks
        // are ignored instead of failing the read.
        AccidentForm forms = new Persister().read(AccidentForm.class, xml.append("</AccidentForm>").toString(), false);
        // The progress callback does nothing; only the database contents matter to the tests.
        new Parser(RuntimeEnvironment.getApplication()).SaveModelToDb(forms, (total, done) -> {
        });
    }

    /** The preferences a login leaves for assessor S100, for tests that need no server. */
    static void loggedInAsAssessor() {
        // commit writes synchronously, so an activity built right after sees the values. The login
        // time is set to now, and LauncherTest shows that a login ten hours old is treated as
        // expired.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("login", true).putString("isAssessor", "True")
                .putString("supervisorId", "S100").putString("supervisorName", "Sarah Stone")
                .putString("loginTime", new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaa", Locale.ENGLISH).format(new Date()))
                .commit();
    }

    /** Taps the form in the launcher's list and returns the PreAssessment intent it starts. */
    static Intent chooseForm(MainActivity main, String title) {
        ListView forms = main.findViewById(R.id.formList);
        ListAdapter adapter = forms.getAdapter();
        // Clicks every row whose item equals the title. If nothing matches, nothing is started and
        // the returned intent is null. getNextStartedActivity also removes that intent from the
        // queue.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(adapter.getItem(i))) {
                shadowOf(forms).performItemClick(i);
            }
        }
        return shadowOf(main).getNextStartedActivity();
    }

    /** A form chosen from the launcher's list, its pre-assessment passed: the assessment screen. */
    static AssessmentActivity startAssessment(String title) throws Exception {
        saveStandInForms();
        loggedInAsAssessor();
        // The PreAssessment intent is thrown away. AssessmentActivity is built from what the click
        // left behind, such as the form name on MainActivity.currentSession.
        chooseForm(Robolectric.buildActivity(MainActivity.class).setup().get(), title);
        return Robolectric.buildActivity(AssessmentActivity.class).setup().get();
    }

    /**
     * Collects depth-first in pre-order, so the root comes before its children and index 0 is the
     * first match in layout order. Matching uses isInstance, so asking for TextView also returns
     * subclasses such as Button and EditText.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The views of the question or report the assessment screen shows. */
    static <T extends View> List<T> shown(AssessmentActivity activity, Class<T> type) {
        // Searches only the fragment in item_detail_container. If no fragment is there,
        // findFragmentById returns null and this throws.
        return views(activity.getSupportFragmentManager().findFragmentById(R.id.item_detail_container).getView(), type);
    }

    static List<String> texts(List<? extends TextView> views) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    static void click(View view) throws InterruptedException {
        view.performClick();
        // The wait after the click gives posted work its turn before the caller checks the result.
        StandIns.await(() -> true);
    }

    /** Taps the date field and sets the date in the picker it opens (month from 0). */
    static void pickDate(Activity activity, TextView field, int year, int month, int day) throws InterruptedException {
        click(field);
        // The picker is the last fragment on the framework fragment manager, which is the dialog
        // fragment the click just added. Its DatePickerDialog is then set and confirmed.
        List<android.app.Fragment> shownFragments = activity.getFragmentManager().getFragments();
        DatePickerDialog picker = (DatePickerDialog) ((android.app.DialogFragment) shownFragments.get(shownFragments.size() - 1)).getDialog();
        picker.updateDate(year, month, day);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }
}
