/*
 * Checks the recycle-bin clean-up. DELETED sessions started eight and six days ago are saved. The
 * alarm scheduled for ClearAssessmentReciever is found, and its receiver and then the
 * ClearAssessmentService it starts are run by hand. Only the older session's row and object file
 * must be gone afterwards.
 */
package submit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.pelnerel.accident.softobiz.AsynNdServices.autodeleteservice.ClearAssessmentReciever;
import com.pelnerel.accident.softobiz.AsynNdServices.autodeleteservice.ClearAssessmentService;
import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.pelnerel.accident.softobiz.utilities.SaveAssessmentObjectToMemory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.storage.AccidentDbHelper;
import app.storage.AppDatabase;
import testsupport.StandIns;

@RunWith(RobolectricTestRunner.class)
public class AutoDeleteTest {

    /**
     * Saves a DELETED session whose start time lies the given number of days in the past, in the
     * same start-time pattern the app writes. The file name comes from the day count, so the two
     * sessions never share a file.
     */
    static AssessmentSession deleted(Context context, int daysAgo) {
        Calendar start = Calendar.getInstance();
        // Adding a negative day count moves the date back: 8 gives the same clock time eight days
        // earlier.
        start.add(Calendar.DATE, -daysAgo);
        AssessmentSession session = new AssessmentSession();
        session.setFormName("Collision Assessment");
        session.setAssessmentStatus("DELETED");
        session.setStartTime(new SimpleDateFormat("dd/MM/yyyy hh:mm:ss aaa", Locale.US).format(start.getTime()));
        session.setObject_path(SaveAssessmentObjectToMemory.saveData(context, session, "old" + daysAgo, false));
        AppDatabase.getInstance().getDao().saveSession(session);
        return session;
    }

    @Test
    public void dailyAlarmRemovesDeletedAssessmentsOlderThanSevenDaysAndKeepsNewerOnes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The 8 and 6 days lie either side of the seven-day limit the test name states.
        AssessmentSession old = deleted(app, 8);
        AssessmentSession recent = deleted(app, 6);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Intent[] fired = new Intent[1];
        // Waits until the alarm manager holds an alarm whose pending intent targets the receiver,
        // which covers the alarm being set after the test starts.
        StandIns.await(() -> {
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                Intent intent = shadowOf(alarm.operation).getSavedIntent();
                if (new ComponentName(app, ClearAssessmentReciever.class).equals(intent.getComponent())) fired[0] = intent;
            }
            return fired[0] != null;
        });

        // The alarm is not fired by the clock; the receiver is called directly with the intent the
        // alarm would deliver.
        new ClearAssessmentReciever().onReceive(app, fired[0]);
        Intent clearing = shadowOf(app).getNextStartedService();
        assertEquals(ClearAssessmentService.class.getName(), clearing.getComponent().getClassName());
        // The service is built from the receiver's own intent, so it sees the extras the receiver
        // set.
        Robolectric.buildService(ClearAssessmentService.class, clearing).create().startCommand(0, 1);
        AccidentDbHelper db = AppDatabase.getInstance().getAccidentDbHelper();
        // Deletion may finish after startCommand returns, so the test waits for the old row to
        // vanish before asserting.
        StandIns.await(() -> db.getSessionById(old.getId()) == null);

        assertNull(db.getSessionById(old.getId()));
        assertFalse(new File(old.getObject_path()).exists());
        assertNotNull(db.getSessionById(recent.getId()));
        assertTrue(new File(recent.getObject_path()).exists());
    }
}
