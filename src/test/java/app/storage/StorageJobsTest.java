/*
 * Exercises the storage helper on a Robolectric database. It covers a session moving between lists
 * when its status changes, forms parsed from XML being saved and read back through CategoryStore,
 * the portal flag, and searching and replacing the person table. The XML goes through the Simple
 * XML Persister in non-strict mode, so elements the model does not map are skipped.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnerel.accident.softobiz.model.AccidentAssessmentForm;
import com.pelnerel.accident.softobiz.model.AccidentForm;
import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.pelnerel.accident.softobiz.model.CategoryGroup;
import com.pelnerel.accident.softobiz.model.Option;
import com.pelnerel.accident.softobiz.model.Person;
import com.pelnerel.accident.softobiz.model.PersonDetails;
import com.pelnerel.accident.softobiz.model.Question;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

import java.util.ArrayList;
import java.util.List;

import app.assessment.ui.LabelItem;

@RunWith(RobolectricTestRunner.class)
public class StorageJobsTest {

    /**
     * One form with two groups: the first group has a mandatory single-choice question with two
     * options and a text question with a single empty option; the second group has no questions.
     */
    static final String FORMS = "<AccidentForm><AccidentAssessmentForm version='2.0' dateModified='d' defaultOutput='o'"
            + " Downloadable='True' locationLookup='False'><AssessmentFormID>F1</AssessmentFormID><Title>Bus</Title>"
            + "<SupervisorDetails><Field type='operator_id' label='Operator' page='1' input='text' autoPopulate='' value=''/>"
            + "</SupervisorDetails><CategoryGroups>"
            + "<CategoryGroup Title='Scene' CategoryGroupId='G1' isAdmincatagory='false' hasMandatoryQuestion='true'>"
            + "<Questions><Question Text='Weather?' QuestionId='Q1' Note='' Type='single_choice' IsMandatory='True'>"
            + "<Option OptionId='1'>Dry</Option><Option OptionId='2'>Wet</Option></Question>"
            + "<Question Text='Notes' QuestionId='Q2' Note='' Type='text' IsMandatory='False'><Option OptionId='1'/></Question>"
            + "</Questions></CategoryGroup>"
            + "<CategoryGroup Title='Driver' CategoryGroupId='G2' isAdmincatagory='false' hasMandatoryQuestion='false'>"
            + "<Questions/></CategoryGroup></CategoryGroups></AccidentAssessmentForm></AccidentForm>";

    AccidentDbHelper db;

    @Before
    public void openDatabase() {
        // init receives the test's application before the helper is fetched from the singleton.
        AppDatabase.init(RuntimeEnvironment.getApplication());
        db = AppDatabase.getInstance().getDbHelper();
    }

    /**
     * Builds an unsaved session; callers read getId only after a save, which must fill the id in.
     */
    static AssessmentSession session(int formId, String status) {
        AssessmentSession s = new AssessmentSession();
        s.setFormId(formId);
        s.setFormName("Bus");
        s.setAssessmentStatus(status);
        return s;
    }

    static List<Integer> ids(List<AssessmentSession> sessions) {
        List<Integer> ids = new ArrayList<>();
        for (AssessmentSession s : sessions) ids.add(s.getId());
        return ids;
    }

    @Test
    public void deletedSessionMovesFromManageListToRecycleBin() {
        AssessmentSession s = session(1, AssessmentSession.STATUS_COMPLETED);
        // The session is saved through the DAO and later updated through the helper, and the lists
        // must see both writes.
        AppDatabase.getInstance().getDao().saveSession(s);
        assertTrue(ids(db.getActiveUploadSessions()).contains(s.getId()));
        assertFalse(ids(db.getSubmittedSessions()).contains(s.getId()));

        // Only the status changes; the session keeps its id, which is what both lists are searched
        // for.
        s.setAssessmentStatus(AssessmentSession.STATUS_DELETED);
        AppDatabase.getInstance().getAccidentDbHelper().updateSession(s);
        assertFalse(ids(db.getActiveUploadSessions()).contains(s.getId()));
        assertTrue(ids(db.getSubmittedSessions()).contains(s.getId()));
    }

    @Test
    public void savedFormsLoadBackWithGroupsQuestionsAndOptions() throws Exception {
        List<AccidentAssessmentForm> forms = new Persister().read(AccidentForm.class, FORMS, false).getAccidentAssessmentForm();
        int[] progress = new int[2];
        // The listener keeps only the values from its last call; one form gives a total of 1 and a
        // done count of 1.
        assertTrue(db.saveForms(forms, (total, done) -> { progress[0] = total; progress[1] = done; }));
        assertEquals(1, progress[0]);
        assertEquals(1, progress[1]);

        // load fills the static fields currentCategory, categories and categoryGroups, so it must
        // run before the assertions that read them.
        assertEquals("Bus", new CategoryStore(forms.get(0).getmId()).load().getTitle());
        assertEquals(1, CategoryStore.currentCategory.getSupervisorDetailsCollection().size());
        assertEquals(2, CategoryStore.categories.size());
        CategoryGroup scene = CategoryStore.categoryGroups.get(0);
        assertEquals("G1", scene.getCategoryGroupId());
        // Both questions are counted, including the optional text one.
        assertEquals(2, scene.getNumberofQuestion());
        ArrayList<Question> questions = new CategoryStore().getQuestions(scene);
        assertEquals("Weather?", questions.get(0).getText());
        ArrayList<Option> options = new CategoryStore().getOptions(questions.get(0));
        // Options come back in document order, and each one is linked to its question.
        assertEquals("Dry", options.get(0).getOptions());
        assertEquals("Wet", options.get(1).getOptions());
        assertEquals("single_choice", options.get(0).getQuestion().getType());
        // The second group's empty Questions element gives an empty list.
        assertTrue(new CategoryStore().getQuestions(CategoryStore.categories.get(1)).isEmpty());
    }

    @Test
    public void formStoredWithoutThePortalFlagIsNoPortalForm() throws Exception {
        List<AccidentAssessmentForm> forms = new Persister().read(AccidentForm.class, FORMS, false).getAccidentAssessmentForm();
        // With the flag set to null, the form is still saved but is not listed among the portal
        // forms.
        forms.get(0).setmPortalEnabled(null);
        db.saveForms(forms, (total, done) -> { });

        assertTrue(db.getPortalEnabledForms().isEmpty());
    }

    @Test
    public void savedPersonIsFoundByPrefixAndByPno() throws Exception {
        String xml = "<PersonDetails><Person><pid>P1</pid><pno>E123</pno><fname>John</fname><lname>Smith</lname></Person>"
                + "<Person><pid>P2</pid><pno>K9</pno><fname>Ann</fname><lname>Lee</lname></Person></PersonDetails>";
        PersonDetails details = new Persister().read(PersonDetails.class, xml, false);
        db.replacePersons((ArrayList<Person>) details.getPersonList());

        // E12 matches the start of only one person's pno; the label joins the pno, a comma, then
        // the first and last name.
        LabelItem[] found = db.searchPersons("E12");
        assertEquals(1, found.length);
        assertEquals("E123,John Smith", found[0].getLabel());
        // The lookup ignores case: the lower-case e123 finds P1.
        assertEquals("P1", db.findPersonByPno("e123").getPerson_id());
        // A last name also matches.
        assertEquals(1, db.searchPersons("Lee").length);
    }

    @Test
    public void replyWithoutPeopleEmptiesThePersonTable() throws Exception {
        db.replacePersons((ArrayList<Person>) new Persister().read(PersonDetails.class,
                "<PersonDetails><Person><pid>P1</pid><pno>E123</pno><fname>John</fname><lname>Smith</lname></Person></PersonDetails>", false).getPersonList());
        // The second reply holds no Person elements, and after it the earlier person is gone, so
        // replacing drops the old rows instead of merging them.
        db.replacePersons((ArrayList<Person>) new Persister().read(PersonDetails.class, "<PersonDetails></PersonDetails>", false).getPersonList());

        assertEquals(0, db.searchPersons("E12").length);
    }
}
