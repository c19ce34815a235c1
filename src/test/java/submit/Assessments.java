package submit;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import com.pelnerel.accident.MainActivity;
import com.pelnerel.accident.ManageAssessment;
import com.pelnerel.accident.R;
import com.pelnerel.accident.amazon_s3.SubmitService;
import com.pelnerel.accident.softobiz.AsynNdServices.SoapHandler;
import com.pelnerel.accident.softobiz.model.AccidentAssessmentForm;
import com.pelnerel.accident.softobiz.model.AccidentForm;
import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.pelnerel.accident.softobiz.model.CategoryModel;
import com.pelnerel.accident.softobiz.model.EventSession;
import com.pelnerel.accident.softobiz.model.Option;
import com.pelnerel.accident.softobiz.model.Question;
import com.pelnerel.accident.softobiz.model.SupervisorDetails;
import com.pelnerel.accident.softobiz.utilities.Parser;
import com.pelnerel.accident.softobiz.utilities.SaveAssessmentObjectToMemory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.simpleframework.xml.core.Persister;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.storage.AccidentDbHelper;
import app.storage.AppDatabase;
import app.storage.CategoryStore;
import testsupport.StandIns;

/** What the submit and manage jobs start from: a logged-in user, saved assessments, the submit service. */
final class Assessments {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Assessments() {
    }

    /** S100 logged in at the launcher, with people, vehicles, routes and forms stored as at login. */
    static MainActivity loggedIn() throws Exception {
        StandIns.start();
        // The screens bind to a submit service they think is running; that flag is static, so one
        // left running by an earlier test is stopped first.
        Robolectric.buildService(SubmitService.class).create().destroy();
        // The launcher activity is set up fully before login, because login works through its
        // screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.login(main, "ACME", "S100", "alpha100");
        AccidentDbHelper db = AppDatabase.getInstance().getAccidentDbHelper();
        // Routes are stored after login returns, so the test waits on one known route before
        // loading forms.
        StandIns.await(() -> db.routeExists("35,University Express"));
        // Forms are fetched by calling the SOAP method directly rather than through a screen; the
        // null argument sends no parameters.
        String forms = new SoapHandler(main).callSoapMethod("http://soapservice.example/GetAccidentData", "GetAccidentData", null);
        // Simple XML's non-strict read ignores elements the model lacks; the empty progress
        // callback discards the counts, and the stored forms are what getActiveForms later
        // returns.
        new Parser(main).SaveModelToDb(new Persister().read(AccidentForm.class, new StringReader(forms), false), (total, done) -> { });
        return main;
    }

    /**
     * An assessment of the form, saved as the form screen saves it: its pre-assessment filled in and
     * signed by S100 for the driver, the first text question of its first group answered, its other
     * groups marked NA.
     */
    static AssessmentSession saved(Context context, String formId, String driver, String answer, String status) {
        AccidentAssessmentForm form = null;
        for (AccidentAssessmentForm f : AppDatabase.getInstance().getAccidentDbHelper().getActiveForms()) {
            // Every match is assigned, so if two active forms share the id, the last one wins.
            if (f.getAssessmentFormID().equals(formId)) form = f;
        }
        // Fills the static CategoryStore.categories for this form; the rest of the method reads
        // groups from it by index.
        new CategoryStore(form.getmId()).load();
        AssessmentSession session = new AssessmentSession();
        session.setFormId(form.getmId());
        session.setFormName(form.getTitle());
        session.setSupervisor_id("S100");
        session.setSupervisor_name("Sarah Stone");
        // US locale and this exact pattern, with a 12-hour clock and AM/PM marker, are what
        // SubmitTest.key parses back, so the two must stay in step.
        session.setStartTime(new SimpleDateFormat("dd/MM/yyyy hh:mm:ss aaa", Locale.US).format(new Date()));
        ByteArrayOutputStream signature = new ByteArrayOutputStream();
        // A blank 40 by 20 PNG serves as the ink for every signature field.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, signature);
        // The new list holds the same detail objects, so the values set below also change the form
        // object's own details.
        ArrayList<SupervisorDetails> details = new ArrayList<>(form.getSupervisorDetailsCollection());
        for (SupervisorDetails d : details) {
            String type = d.getType();
            // Only these four detail types get values; every other type, including name fields, is
            // set to an empty string.
            d.setValue(type.equals("supervisor_id") ? "S100" : type.equals("operator_id") ? driver
                    : type.equals("vehicle_name") ? "Bus 1001" : type.equals("line") ? "10,Downtown - Airport" : "");
            if (d.getInput().equals("ink")) d.setImage(signature.toByteArray());
        }
        session.setSupervisorDetails(details);
        Question question = null;
        for (Question q : CategoryStore.categories.get(0).getQuestionCollection()) {
            // Keeps the first text question of the first group; later text questions are skipped.
            if (question == null && q.getType().equals("text")) question = q;
        }
        ArrayList<Option> options = new ArrayList<>(question.getMformOption());
        // The answer goes into the first option's input value, which the uploaded and exported XML
        // show as the text of an Option element.
        options.get(0).setInputValue(answer);
        question.setMformOption(options);
        ArrayList<Question> questions = new ArrayList<>();
        questions.add(question);
        EventSession event = new EventSession();
        event.setCategoryGroup(CategoryStore.categories.get(0));
        event.setFormQuestions(questions);
        session.getEventSessions().add(event);
        List<CategoryModel> unused = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        // Starts at 1 because the first group is the answered one; every later group is marked not
        // applicable.
        for (int i = 1; i < CategoryStore.categories.size(); i++) {
            CategoryModel model = new CategoryModel();
            model.setCategoryId(CategoryStore.categories.get(i).getCategoryGroupId());
            model.setNotApplicable(true);
            unused.add(model);
            ids.add(model.getCategoryId());
        }
        // Only the first unused entry carries the ids of all skipped groups; a form with one group
        // leaves the list empty and sets nothing.
        if (!unused.isEmpty()) unused.get(0).setIds(ids);
        session.setUnusedGroups(unused);
        session.setAssessmentStatus(status);
        // The file name comes from System.nanoTime, so several sessions saved in one test get
        // their own files; the returned path is kept on the session.
        session.setObject_path(SaveAssessmentObjectToMemory.saveData(context, session, String.valueOf(System.nanoTime()), false));
        // The row is saved after the path is set, so the stored row points at the object file.
        AppDatabase.getInstance().getDao().saveSession(session);
        return session;
    }

    /** The manage list with its first row selected. */
    static ManageAssessment selected() {
        ManageAssessment manage = Robolectric.buildActivity(ManageAssessment.class).setup().get();
        // Clicking row 0 selects it, so menu actions that follow act on the first listed session.
        shadowOf((ListView) manage.findViewById(R.id.listView_assessments)).performItemClick(0);
        return manage;
    }

    static String status(AssessmentSession session) {
        // Reads the stored row rather than the in-memory session, so changes made by screens and
        // the service are seen.
        return AppDatabase.getInstance().getAccidentDbHelper().getSessionById(session.getId()).getAssessmentStatus();
    }

    /** Waits up to about 40 seconds for the session's stored status (S3 retries take seconds). */
    static void awaitStatus(AssessmentSession session, String status) throws InterruptedException {
        // Up to four waits, each ending as soon as the status matches; it returns without failing,
        // and the caller's assertion reports a status that never came.
        for (int i = 0; i < 4 && !status.equals(status(session)); i++) {
            StandIns.await(() -> status.equals(status(session)));
        }
    }

    /** The submit service, ready to be bound by the screens as on a device. */
    static ServiceController<SubmitService> submitService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<SubmitService> service = Robolectric.buildService(SubmitService.class);
        // Registering the service's binder for its component makes a screen's bindService connect
        // to this controller's instance, which Robolectric would not start by itself.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SubmitService.class), service.get().onBind(null));
        return service;
    }

    /** Runs the start command a screen sends to the submit service (with the assessment id), as the system does. */
    static SubmitService started(ServiceController<SubmitService> service) throws InterruptedException {
        // A one-element array lets the lambda hand the intent out.
        Intent[] start = new Intent[1];
        StandIns.await(() -> {
            // Drains every started intent and keeps the last one for SubmitService that carries
            // the assessment id; other intents are discarded.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (SubmitService.class.getName().equals(i.getComponent().getClassName()) && i.hasExtra(SubmitService.KEY_ID)) start[0] = i;
            }
            return start[0] != null;
        });
        // The intent goes to the same controller whose binder the screens were given, so binding
        // and starting reach one instance.
        return service.withIntent(start[0]).create().startCommand(0, 1).get();
    }

    /** The dialog whose title or message holds the text, once it shows. */
    static AlertDialog dialog(String text) throws InterruptedException {
        StandIns.await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Title and message are joined with a space, so the text may sit in either. Only the
            // latest dialog is checked, so an older one still showing is never matched.
            return dialog != null && dialog.isShowing() && (shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage()).contains(text);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Ticks the boxes of the dialog whose title or message holds the text and clicks a button. */
    static void click(String text, int button, int... boxes) throws InterruptedException {
        AlertDialog dialog = dialog(text);
        for (int box : boxes) {
            ((CheckBox) dialog.findViewById(box)).setChecked(true);
        }
        // Idling after the click runs whatever the handler posted to the main thread before the
        // caller continues.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, for the test steps withServerData
     * wraps.
     */
    interface Step {
        void run() throws Exception;
    }

    /** Runs the step with a text replaced in a file of the web service's data, then puts it back. */
    static void withServerData(String file, String regex, String replacement, Step step) throws Exception {
        Path path = new File(StandIns.data, file).toPath();
        String data = Files.readString(path);
        // replaceAll treats the replacement specially where it holds $ or \, so such characters
        // must be escaped by callers.
        Files.writeString(path, data.replaceAll(regex, replacement));
        try {
            step.run();
        } finally {
            // Restored in finally even when the step fails, so later tests read the original data.
            Files.writeString(path, data);
        }
    }
}
