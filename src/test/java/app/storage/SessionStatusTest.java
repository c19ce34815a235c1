/*
 * Saves sessions with each status to the database, then checks which statuses each list query
 * returns and which forms count as having active sessions.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnerel.accident.softobiz.model.AccidentAssessmentForm;
import com.pelnerel.accident.softobiz.model.AssessmentSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SessionStatusTest {

    /**
     * Every status the lists are checked against, spelled as it is stored, spaces included.
     */
    static final String[] STATUSES = {"COMPLETED", "SUBMITTING", "UPLOADING", "ERROR", "WAITING FOR INTERNET", "PAUSED",
            "SUBMITTED", "DELETED"};

    AccidentDbHelper db;

    @Before
    public void openDatabase() {
        AppDatabase.init(RuntimeEnvironment.getApplication());
        db = AppDatabase.getInstance().getDbHelper();
    }

    static Set<String> statuses(List<AssessmentSession> sessions) {
        Set<String> set = new HashSet<>();
        // Collecting into a set means neither the order nor duplicate statuses affect the
        // comparison.
        for (AssessmentSession s : sessions) set.add(s.getAssessmentStatus());
        return set;
    }

    static Set<String> set(String... statuses) {
        return new HashSet<>(Arrays.asList(statuses));
    }

    @Test
    public void eachListTakesItsOwnStatuses() {
        for (String status : STATUSES) db.saveSession(StorageJobsTest.session(1, status));

        // The active upload list holds everything except SUBMITTED and DELETED; the submitted list
        // holds exactly those two; the pending list is the active list without COMPLETED.
        assertEquals(set("COMPLETED", "SUBMITTING", "UPLOADING", "ERROR", "WAITING FOR INTERNET", "PAUSED"),
                statuses(db.getActiveUploadSessions()));
        assertEquals(set("SUBMITTED", "DELETED"), statuses(db.getSubmittedSessions()));
        assertEquals(set("SUBMITTING", "UPLOADING", "ERROR", "WAITING FOR INTERNET", "PAUSED"),
                statuses(db.getPendingSessions()));
    }

    @Test
    public void onlyTheFormsOwnSessionsKeepItInUse() {
        AccidentAssessmentForm used = new AccidentAssessmentForm();
        // These form ids match the formId given to the sessions saved below.
        used.setmId(1);
        AccidentAssessmentForm free = new AccidentAssessmentForm();
        free.setmId(2);
        db.saveSession(StorageJobsTest.session(1, "PAUSED"));
        db.saveSession(StorageJobsTest.session(1, "DELETED"));
        db.saveSession(StorageJobsTest.session(2, "SUBMITTED"));

        // Form 1 has a PAUSED session as well as its DELETED one; form 2 has only a SUBMITTED
        // session, which is not enough to keep it in use.
        assertTrue(db.hasActiveSessions(used));
        assertFalse(db.hasActiveSessions(free));
    }
}
