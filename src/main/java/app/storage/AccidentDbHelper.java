/*
 * Manages the app's local SQLite store through ORMLite. It creates the schema and migrates it step
 * by step from older versions. It reads and writes assessment forms with their supervisor fields,
 * category groups, questions and options, along with assessment sessions, people, routes,
 * vehicles, manager groups and a one-row live-tracking flag. Reads use DAOs from the daoFor cache
 * or raw cursors, while most writes take their DAO from the helper held by AppDatabaseProvider,
 * and sessions are picked by sets of text STATUS values that differ from method to method. Most
 * errors are posted through FirebasePostException and swallowed, so callers get empty, default,
 * null or false results instead of exceptions.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.pelnerel.accident.softobiz.AsynNdServices.autodeleteservice.RecycleAssessment;
import com.pelnerel.accident.softobiz.model.AccidentAssessmentForm;
import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.pelnerel.accident.softobiz.model.CategoryGroup;
import com.pelnerel.accident.softobiz.model.EmbedRecommendItem;
import com.pelnerel.accident.softobiz.model.Field;
import com.pelnerel.accident.softobiz.model.ManagerGroups;
import com.pelnerel.accident.softobiz.model.Option;
import com.pelnerel.accident.softobiz.model.Person;
import com.pelnerel.accident.softobiz.model.Question;
import com.pelnerel.accident.softobiz.model.Route;
import com.pelnerel.accident.softobiz.model.SupervisorDetails;
import com.pelnerel.accident.softobiz.model.VehicleDataModel;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;
import com.pelnerel.accident.softobiz.utilities.StoragePath;

import app.assessment.ui.LabelItem;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import com.j256.ormlite.table.TableUtils;

import progress.ProgressListener;

/**
 * Extends OrmLiteSqliteOpenHelper, so Android calls onCreate when the database file is new and
 * onUpgrade when the stored schema version is lower than the one passed to the constructor.
 */
public class AccidentDbHelper extends OrmLiteSqliteOpenHelper {
    /**
     * The ten entity classes whose tables ORMLite creates in onCreate and drops and recreates in
     * the default branch of onUpgrade, in array order. A class added here only reaches fresh
     * installs; existing databases also need an onUpgrade case, as Route and ManagerGroups got in
     * cases 5 and 10.
     */
    private static final Class<?>[] TABLE_CLASSES = {
            AccidentAssessmentForm.class,
            SupervisorDetails.class,
            CategoryGroup.class,
            Question.class,
            Option.class,
            AssessmentSession.class,
            Person.class,
            VehicleDataModel.class, Route.class, ManagerGroups.class
    };

    private final Context context;
    /**
     * Result array shared by the three search methods; each successful search replaces it, and a
     * search whose query throws returns whatever the previous search left, or null before the
     * first one.
     */
    private LabelItem[] searchResults;
    /**
     * DAOs filled lazily by daoFor, keyed by fully qualified class name; being a list of pairs,
     * every lookup is a linear scan.
     */
    private final ArrayList<Pair<String, Object>> daoCache = new ArrayList<>();

    public AccidentDbHelper(Context context) {
        // File name and schema version 15 decide whether onCreate or onUpgrade runs; raising the
        // version needs a matching case in onUpgrade, because its switch falls through from the
        // stored version upward.
        super(context, "AccidentApp.sqlite", null, 15);
        this.context = context;
    }

    /**
     * Only java.sql.SQLException from TableUtils is caught and rethrown unchecked, which makes
     * opening the database fail; execSQL throws Android's own unchecked SQLException, which passes
     * straight through.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource source) {
        try {
            // Enable foreign key support
            db.execSQL("PRAGMA foreign_keys='ON'");
            // auto_vacuum is set before any table exists, which SQLite requires for FULL mode to
            // take effect on a new file without a later VACUUM.
            db.execSQL("PRAGMA auto_vacuum=FULL;");
            // Create all tables
            for (Class<?> tableClass : TABLE_CLASSES) {
                TableUtils.createTable(source, tableClass);
                System.out.println(tableClass.toString());
            }
            // liveTracking is plain SQL outside ORMLite, so it is not in TABLE_CLASSES and is not
            // dropped by onUpgrade's default branch; setTrackingEnabled keeps a single row in it.
            db.execSQL("CREATE TABLE IF NOT EXISTS liveTracking(id INTEGER PRIMARY KEY ,isTracking INTEGER )");
        } catch (SQLException e) {
            Log.e(AccidentDbHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Each case applies the change from its version to the next and falls into the following case
     * unless newVersion equals that next version; stored 9 with newVersion 15 runs cases 9 through
     * 14 and stops at the break in case 14. Each case posts and swallows its own exception, so a
     * failed case never blocks later ones, but a failed statement skips the rest of its case.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource source, int oldVersion, int newVersion) {
        switch (oldVersion) {
            case 1: {
                try {
                    // ALTER TABLE ADD COLUMN throws when the column already exists; both
                    // statements share one try, so if the Question column fails the CategoryGroup
                    // column is not added here, though case 2 adds it when missing.
                    database.execSQL("ALTER TABLE 'Question' ADD COLUMN TYPE VARCHAR;");
                    database.execSQL("ALTER TABLE 'CategoryGroup' ADD COLUMN isAdmincatagory VARCHAR;");
                } catch (Exception e) {
                    FirebasePostException.POSTEXCEPTION(e);
                }
                if (newVersion == 2) break;
            }
            case 2: {
                try {
                    database.beginTransaction();  // Start a transaction
                    // The query is opened only to read CategoryGroup's column names:
                    // getColumnIndex returns -1 when isAdmincatagory is absent, so the column is
                    // added once even after case 1 ran. Without setTransactionSuccessful,
                    // endTransaction rolls both additions back together.
                    try (Cursor c = database.rawQuery("SELECT * FROM CategoryGroup", null)) {
                        if (c.getColumnIndex("isAdmincatagory") == -1) {
                            database.execSQL("ALTER TABLE CategoryGroup ADD `isAdmincatagory` VARCHAR");
                        }
                        // hasColumn reads the table's column list, so SupervisorDetails gains
                        // FIELD_VALUES only when it lacks it.
                        if (!hasColumn(database, "SupervisorDetails", "FIELD_VALUES")) {
                            database.execSQL("ALTER TABLE 'SupervisorDetails' ADD COLUMN FIELD_VALUES VARCHAR;");
                        }
                        database.setTransactionSuccessful();  // Mark the transaction successful
                    } finally {
                        database.endTransaction();  // End the transaction
                    }
                } catch (Exception e) {
                    FirebasePostException.POSTEXCEPTION(e);
                }
                if (newVersion == 3) break;
            }
            case 3: {
                // Migration from version 3 to 4: Adding 'inActive' column to 'AccidentAssessmentForm'
                try {
                    System.out.println("Adding 'inActive' column in AccidentAssessmentForm");
                    // The column is added with no default, so rows already present hold NULL in
                    // inActive until they are rewritten.
                    database.execSQL("ALTER TABLE 'AccidentAssessmentForm' ADD COLUMN inActive INTEGER;");
                } catch (Exception e) {
                    FirebasePostException.POSTEXCEPTION(e);
                }
                if (newVersion == 4) break;
            }

            case 4: {
                // Migration from version 4 to 5: Adding 'DEPARTMENT' column to 'AccidentAssessmentForm'
                try {
                    System.out.println("Adding 'DEPARTMENT' column in AccidentAssessmentForm");
                    database.execSQL("ALTER TABLE 'AccidentAssessmentForm' ADD COLUMN DEPARTMENT VARCHAR;");
                } catch (Exception e) {
                    FirebasePostException.POSTEXCEPTION(e);
                }
                if (newVersion == 5) break;
            }
            case 5: {

                try {
                    System.out.println("Creating 'Route table' in Database");

                    // Route's table is created whole from its ORMLite entity rather than by ALTER;
                    // if it already exists createTable throws, and the error is posted and
                    // ignored.
                    TableUtils.createTable(source, Route.class);
                } catch (Exception e) {
                    FirebasePostException.POSTEXCEPTION(e);

                }

                if (newVersion == 6) break;
            }

            case 6: {
                // Migration from version 6 to 7: Adding 'SendEmail' column to 'AccidentAssessmentForm' and 'CategoryGroup'
                try {
                    System.out.println("Adding 'SendEmail' column in AccidentAssessmentForm & CategoryGroup");
                    database.execSQL("ALTER TABLE 'AccidentAssessmentForm' ADD COLUMN SendEmail VARCHAR;");
                    database.execSQL("ALTER TABLE 'CategoryGroup' ADD COLUMN SendEmail VARCHAR;");
                    // Besides the two columns this step sets the "login" preference to false, as
                    // case 11 also does; it is reached only when both ALTER statements succeed,
                    // since they share the try.
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean("login", false);
                    editor.apply();
                } catch (Exception e) {
                    FirebasePostException.POSTEXCEPTION(e);
                }
                if (newVersion == 7) break;
            }
            case 7: {
                // Migration from version 7 to 8: Adding 'Action' column to 'Option'
                try {
                    System.out.println("Adding 'Action' column in Option");
                    // The column actually added is ACTION_ID.
                    database.execSQL("ALTER TABLE 'Option' ADD COLUMN ACTION_ID VARCHAR;");
                } catch (Exception e) {
                    FirebasePostException.POSTEXCEPTION(e);
                }
                if (newVersion == 8) break;
            }
            case 8: {
                // Migration from version 8 to 9: Adding upload status, progress, transfer id and error columns to 'AssessmentSession'
                try {
                    System.out.println("Adding Upload_Status, Upload_Progress, Transfer_ID column in AssessmentSession");
                    database.execSQL("ALTER TABLE 'AssessmentSession' ADD COLUMN UPLOAD_STATUS VARCHAR;");
                    database.execSQL("ALTER TABLE 'AssessmentSession' ADD COLUMN UPLOAD_PROGRESS VARCHAR;");
                    // These four columns are read back by getPendingSessions and
                    // getActiveUploadSessions; UPLOAD_PROGRESS is declared VARCHAR but read there
                    // with getFloat.
                    database.execSQL("ALTER TABLE 'AssessmentSession' ADD COLUMN TRANSFER_ID INT;");
                    database.execSQL("ALTER TABLE 'AssessmentSession' ADD COLUMN errorMessage VARCHAR;");
                } catch (Exception e) {
                    FirebasePostException.POSTEXCEPTION(e);
                }
                if (newVersion == 9) break;
            }
            case 9: {
                // Migration from version 9 to 10: Adding 'SEND_MAINTENANCE_EMAIL' column to 'AccidentAssessmentForm' and 'CategoryGroup', 'PHONE' column to 'Person'
                try {
                    System.out.println("Adding Column'SEND_MAINTENANCE_EMAIL' column in AccidentAssessmentForm & CategoryGroup and PHONE column in PERSON");
                    database.execSQL("ALTER TABLE 'Person' ADD COLUMN PHONE VARCHAR;");
                    database.execSQL("ALTER TABLE 'AccidentAssessmentForm' ADD COLUMN SEND_MAINTENANCE_EMAIL VARCHAR;");
                    database.execSQL("ALTER TABLE 'CategoryGroup' ADD COLUMN SEND_MAINTENANCE_EMAIL VARCHAR;");

                } catch (Exception e) {
                    FirebasePostException.POSTEXCEPTION(e);
                }
                if (newVersion == 10) break;
            }
            case 10: {
                //Adding manager columns to Person and the ManagerGroups table.
                try {
                    System.out.println("Adding isManager, hasAppEmailPermission");
                    database.execSQL("ALTER TABLE 'Person' ADD COLUMN isManager VARCHAR;");
                    database.execSQL("ALTER TABLE 'Person' ADD COLUMN hasAppEmailPermission VARCHAR;");
                    System.out.println("Creating 'ManagerGroups table' in Database");

                    // ManagerGroups is created through ORMLite after the two Person columns; if
                    // either ALTER fails, the table is not created in this step.
                    TableUtils.createTable(source, ManagerGroups.class);
                } catch (Exception e) {
                    FirebasePostException.POSTEXCEPTION(e);
                }
                if (newVersion == 11) break;
            }
            case 11: {
                try {
                    Log.e("v11 to v12", "upgrade create content provider live tracking table");
                    // Uses the same IF NOT EXISTS statement as onCreate, so it has no effect on a
                    // database that already has the table; the login flag is then reset as in case
                    // 6.
                    database.execSQL("CREATE TABLE IF NOT EXISTS liveTracking(id INTEGER PRIMARY KEY ,isTracking INTEGER )");
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean("login", false);
                    editor.apply();

                } catch (Exception e) {
                    FirebasePostException.POSTEXCEPTION(e);
                }
                if (newVersion == 12) break;
            }
            case 12: {
                try {
                    Log.e("v12 to v13", "added videorequest column in AccidentAssessmentForm table");
                    database.execSQL("ALTER TABLE 'AccidentAssessmentForm' ADD COLUMN VideoRequested VARCHAR;");

                } catch (Exception e) {
                    FirebasePostException.POSTEXCEPTION(e);
                }
                if (newVersion == 13) break;
            }
            case 13: {
                try {
                    Log.e("v13 to v14", "added allowmultiplesession column in CategoryGroup table");
                    database.execSQL("ALTER TABLE 'CategoryGroup' ADD COLUMN AllowMultipleSessions VARCHAR;");

                } catch (Exception e) {
                    FirebasePostException.POSTEXCEPTION(e);
                }
                if (newVersion == 14) break;
            }
            case 14: {
                try {
                    Log.e("v14 to v15", "added EmployeePortalEnabled, EmployeeEmail columns in AccidentAssessmentForm table");
                    database.execSQL("ALTER TABLE 'AccidentAssessmentForm' ADD COLUMN EmployeePortalEnabled VARCHAR;");
                    database.execSQL("ALTER TABLE 'AccidentAssessmentForm' ADD COLUMN EmployeeEmail VARCHAR;");

                } catch (Exception e) {
                    FirebasePostException.POSTEXCEPTION(e);
                }

                // Last known step, so the break is unconditional and keeps control out of default;
                // supporting version 16 means adding a case 15 after this one and making this
                // break conditional like the others.
                break;
            }

            // Reached only for a stored version that no case lists, such as 0 or anything above
            // 14. It drops each table in TABLE_CLASSES with errors ignored, creates them again,
            // and then also runs onCreate.
            default: {
                // Unknown version: drop and recreate all tables
                try {
                    for (Class<?> tableClass : TABLE_CLASSES) {
                        TableUtils.dropTable(source, tableClass, true);
                    }
                    for (Class<?> tableClass : TABLE_CLASSES) {
                        TableUtils.createTable(source, tableClass);
                        System.out.println(tableClass.toString());
                    }
                    onCreate(database, source);
                } catch (SQLException e) {
                    FirebasePostException.POSTEXCEPTION(e);
                }
                break;
            }
        }
    }

    private boolean hasColumn(SQLiteDatabase db, String tableName, String columnToCheck) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (columnToCheck.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("name")))) {
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Looks up the cached DAO by class name ignoring case; on a miss it asks ORMLite's getDao and
     * caches the result. If getDao throws, the error is posted, nothing is cached and null is
     * returned, so the next call tries again.
     */
    private <T> Dao<T, Integer> daoFor(Class<T> type) {
        Dao<T, Integer> dao = null;
        for (Pair<String, Object> pair : daoCache) {
            if (pair.first.equalsIgnoreCase(type.getName()))
                dao = (Dao<T, Integer>) pair.second;
        }
        if (dao == null) {
            try {
                dao = getDao(type);
                daoCache.add(new Pair<>(type.getName(), dao));
            } catch (SQLException e) {
                FirebasePostException.POSTEXCEPTION(e);
            }
        }
        return dao;
    }

    public AssessmentSession getSessionById(int id) {
        AssessmentSession assessment = null;
        try {

            QueryBuilder<AssessmentSession, Integer> builder = daoFor(AssessmentSession.class).queryBuilder();
            // queryForId gives null when no row has this id, and null is also returned when the
            // lookup throws.
            assessment = daoFor(AssessmentSession.class).queryForId(id);

            builder.query();

        } catch (SQLException e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        return assessment;
    }

    public LinkedList<RecycleAssessment> loadRecycleAssessments() {

        LinkedList<RecycleAssessment> data = new LinkedList<RecycleAssessment>();

        SQLiteDatabase database = this.getReadableDatabase();

        // Sessions whose STATUS is SUBMITTED or DELETED, the same set as getSubmittedSessions,
        // returned as lightweight RecycleAssessment objects rather than full sessions.
        Cursor c = database.query("AssessmentSession", new String[]{"ID", "STATUS", "OBJECT_PATH", "START_TIME"}, "STATUS=" + "'" + "SUBMITTED" + "'" + " or " + "STATUS=" + "'" + "DELETED" + "'", null, null, null, null, null);
        try {
            if (c.moveToFirst()) {
                do {
                    // Rows with a null ID are skipped; the constructor takes ID, STATUS,
                    // START_TIME, OBJECT_PATH, hence the indexes 0, 1, 3, 2 instead of the
                    // projection order.
                    if (c.getString(0) != null) {
                        //retrieve the values from db and set them in info object then add the object to list
                        data.add(new RecycleAssessment(c.getInt(0), c.getString(1), c.getString(3), c.getString(2)));
                    }
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return data;
    }

    @SuppressLint("Range")
    public List<AssessmentSession> getPendingSessions() {

        List<AssessmentSession> data = new ArrayList<AssessmentSession>();

        SQLiteDatabase database = this.getReadableDatabase();

        // Five status values are bound through ? placeholders; COMPLETED is not among them, which
        // sets this list apart from getActiveUploadSessions. Columns are found by name, so their
        // order in the projection does not matter, and @SuppressLint("Range") silences the lint
        // warning that getColumnIndex may return -1.
        Cursor c = database.query("AssessmentSession", new String[]{"STATUS", "FORM_ID", "FORM_NAME", "SUPERVISOR_NAME", "SUPERVISOR_ID",
                        "START_TIME", "OBJECT_PATH", "ID", "errorMessage", "TRANSFER_ID", "UPLOAD_PROGRESS"},
                "STATUS=" + "?" + " OR " + "STATUS=" + "?" + " OR " + "STATUS=" + "?" + " OR " + "STATUS=" + "?" + " " + " OR " + "STATUS=" + "?", new String[]{"SUBMITTING", "UPLOADING", "ERROR", "WAITING FOR INTERNET", "PAUSED"}, null, null, null, null);
        try {
            Log.e("Cursor Row", "=" + c.getCount());
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    do {
                        AssessmentSession info = new AssessmentSession();
                        //retrieve the values from db and set them in info object then add the object to list
                        info.setAssessmentStatus(c.getString(c.getColumnIndex("STATUS")));
                        info.setFormId(c.getInt(c.getColumnIndex("FORM_ID")));
                        info.setFormName(c.getString(c.getColumnIndex("FORM_NAME")));
                        info.setSupervisor_name(c.getString(c.getColumnIndex("SUPERVISOR_NAME")));
                        info.setSupervisor_id(c.getString(c.getColumnIndex("SUPERVISOR_ID")));
                        info.setStartTime(c.getString(c.getColumnIndex("START_TIME")));
                        info.setObject_path(c.getString(c.getColumnIndex("OBJECT_PATH")));
                        info.setId(c.getInt(c.getColumnIndex("ID")));
                        info.setErrorMessage(c.getString(c.getColumnIndex("errorMessage")));
                        info.setTransferId(c.getInt(c.getColumnIndex("TRANSFER_ID")));
                        info.setUploadProgress(c.getFloat(c.getColumnIndex("UPLOAD_PROGRESS")));

                        data.add(info);
                    } while (c.moveToNext());
                }
            }
        } finally {
            c.close();
        }
        return data;
    }

    public List<AccidentAssessmentForm> getInactiveForms() {
        List<AccidentAssessmentForm> list = new ArrayList<>();
        try {
            QueryBuilder<AccidentAssessmentForm, Integer> builder = daoFor(AccidentAssessmentForm.class).queryBuilder();
            // Matches only rows whose flag is exactly 1, the value deactivateForm writes.
            builder.where().eq("inActive", 1);
            list = builder.query();
            Log.e("List", "=" + list.size());
        } catch (SQLException e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        return list;
    }

    @SuppressLint("Range")
    public int countActiveSessions() {
        int count = 0;
        Cursor c = null;
        // count() with no GROUP BY always yields exactly one row, so the result is 0 when nothing
        // matches. This status set is COMPLETED, UPLOADING, ERROR, WAITING FOR INTERNET and
        // PAUSED: unlike getPendingSessions it includes COMPLETED and leaves out SUBMITTING.
        c = this.getReadableDatabase().rawQuery("Select count(assessmentSession.ID) AS count from assessmentSession " +
                "where assessmentSession.STATUS = 'COMPLETED' OR assessmentSession.STATUS = 'UPLOADING' OR " +
                "assessmentSession.STATUS = 'ERROR' OR assessmentSession.STATUS = 'WAITING FOR INTERNET' OR assessmentSession.STATUS = 'PAUSED'", null);

        if (c.getCount() > 0) {
            if (c.moveToFirst()) {
                count = c.getInt(c.getColumnIndex("count"));

            }
        }

        return count;

    }

    public Person findPersonByPno(String filterText) {
        Person person = new Person();
        Log.e("filterPNo", "=" + filterText);
        try {
            QueryBuilder<Person, Integer> builder = daoFor(Person.class).queryBuilder();
            // The input is upper-cased before an exact = match, so only rows whose pno is stored
            // in upper case can match; a null filterText throws a NullPointerException that the
            // SQLException handler does not catch.
            builder.where().eq("pno", filterText.toUpperCase());

            List<Person> list = builder.query();
            Log.e("List<Person>", "=" + list.size());
            Iterator<Person> it = list.iterator();
            // When several rows share the pno the last one in query order is kept; with none, the
            // empty Person created at the start is returned, never null.
            while (it.hasNext()) {
                person = it.next();
            }
            Log.e("PID", "=" + person.getPerson_id());
        } catch (SQLException e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        return person;
    }

    public List<AccidentAssessmentForm> getPortalEnabledForms() {
        List<AccidentAssessmentForm> list = new ArrayList<>();
        try {
            List<AccidentAssessmentForm> allForms = daoFor(AccidentAssessmentForm.class).queryForAll();
            for (int i = 0; i < allForms.size(); i++) {
                // Filtering happens in memory after loading every form. The portal flag is
                // compared to "True" ignoring case, so "TRUE" and "true" also qualify; a row
                // without the flag (stored before version 15) does not.
                if (allForms.get(i).getInActive() != 1 && "True".equalsIgnoreCase(allForms.get(i).getmPortalEnabled())) {
                    list.add(allForms.get(i));
                }
            }
        } catch (SQLException e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        return list;
    }

    public List<AccidentAssessmentForm> getActiveForms() {
        List<AccidentAssessmentForm> list = new ArrayList<>();
        try {
            List<AccidentAssessmentForm> allForms = daoFor(AccidentAssessmentForm.class).queryForAll();
            for (int i = 0; i < allForms.size(); i++) {
                // The in-memory test keeps every form whose flag is not 1, while
                // getActiveFormsList asks SQL for inActive = 0, so a row whose flag holds, say, 2
                // appears here but not there.
                if (allForms.get(i).getInActive() != 1) {
                    list.add(allForms.get(i));
                }
            }
        } catch (SQLException e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        return list;
    }

    public List<EmbedRecommendItem> getEmbedRecommendItems() {

        List<EmbedRecommendItem> data = new ArrayList<EmbedRecommendItem>();
        // Managers are person rows with both hasAppEmailPermission and isManager equal to 'Y',
        // labelled "FIRST_NAME LAST_NAME, pno" with type 'Manager'; groups come from manageGroups
        // with type 'Group'. UNION drops exact duplicate rows, and ordering by type puts every
        // 'Group' row before the 'Manager' rows, each sorted by label. In SQLite, || with any NULL
        // part yields NULL, so a person missing a name part or pno gets a NULL label.
        String selectQuery = "select * from (SELECT P_ID as 'gid',FIRST_NAME||' '||LAST_NAME||', '||pno as FullName,'Manager' as Type FROM person where person.hasAppEmailPermission = 'Y' AND person.isManager = 'Y' " +
                "UNION " +
                "SELECT groupid ,groupname,'Group' AS Type FROM manageGroups) t order by t.type, t.FullName";
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery(selectQuery, null);

        try {

            if (c.moveToFirst()) {
                do {
                    EmbedRecommendItem item = new EmbedRecommendItem();

                    // Rows whose id column holds the literal text "anyType{}" are left out of the
                    // result.
                    if (!c.getString(0).equals("anyType{}")) {
                        item.setId(c.getString(0));
                        item.setName(c.getString(1));
                        item.setType(c.getString(2));
                        //append to response
                        data.add(item);
                    }
                } while (c.moveToNext());
            }

        } catch (Exception e) {

            FirebasePostException.POSTEXCEPTION(e);

        } finally {
            if (c != null) {
                c.close();
            }
        }

        return data;
    }

    public List<AssessmentSession> getSubmittedSessions() {
        List<AssessmentSession> data = new ArrayList<>();
        SQLiteDatabase database = this.getReadableDatabase();

        try (Cursor c = database.query("AssessmentSession", new String[]{"STATUS", "FORM_ID", "FORM_NAME", "SUPERVISOR_NAME", "SUPERVISOR_ID",
                        "START_TIME", "OBJECT_PATH", "ID"},
                "STATUS=" + "?" + " OR " + "STATUS=" + "?", new String[]{"SUBMITTED", "DELETED"}, null, null, null, null)) {

            // Columns are read by position in projection order; a row with a null STATUS is still
            // added, as an AssessmentSession with nothing set.
            if (c.moveToFirst()) {
                do {
                    AssessmentSession info = new AssessmentSession();
                    if (c.getString(0) != null) {
                        info.setAssessmentStatus(c.getString(0));
                        info.setFormId(c.getInt(1));
                        info.setFormName(c.getString(2));
                        info.setSupervisor_name(c.getString(3));
                        info.setSupervisor_id(c.getString(4));
                        info.setStartTime(c.getString(5));
                        info.setObject_path(c.getString(6));
                        info.setId(c.getInt(7));
                    }
                    data.add(info);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);
        }

        return data;
    }

    public Route findRouteByName(String filterText) {
        Route route = new Route();
        String name;
        // Labels built by searchRoutes look like "name,description", so only the text before the
        // first comma is matched against name: "R1,North" looks up "R1". Text without a comma is
        // used whole. The last matching row wins, and an empty Route is returned when none match.
        if (filterText.contains(",")) {
            String[] parts = filterText.split(",");
            name = parts[0];
        } else {
            name = filterText;
        }

        try {
            QueryBuilder<Route, Integer> builder = daoFor(Route.class).queryBuilder();
            builder.where().eq("name", name);

            List<Route> list = builder.query();
            Log.e("List<Route>", "=" + list.size());
            Iterator<Route> it = list.iterator();
            while (it.hasNext()) {
                route = it.next();
            }
            Log.e("PID", "=" + route.getRoute_Id());
        } catch (SQLException e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        return route;
    }

    /**
     * Get sessions that are completed, submitting, uploading, failed, waiting for internet or paused
     */
    @SuppressLint("Range")
    public List<AssessmentSession> getActiveUploadSessions() {

        List<AssessmentSession> data = new ArrayList<AssessmentSession>();

        SQLiteDatabase database = this.getReadableDatabase();

        // The six statuses are getPendingSessions' five plus COMPLETED, and the row mapping is the
        // same as in that method.
        Cursor c = database.query("AssessmentSession", new String[]{"STATUS", "FORM_ID", "FORM_NAME", "SUPERVISOR_NAME",
                        "SUPERVISOR_ID", "START_TIME", "OBJECT_PATH", "ID", "errorMessage", "TRANSFER_ID", "UPLOAD_PROGRESS"},
                "STATUS=" + "?" + " OR " + "STATUS=" + "?" + " OR " + "STATUS=" + "?" + " OR " + "STATUS=" + "?" + " OR " + "STATUS=" + "?" + " " + " OR " + "STATUS=" + "?", new String[]{"COMPLETED", "SUBMITTING", "UPLOADING", "ERROR", "WAITING FOR INTERNET", "PAUSED"}, null, null, null, null);
        try {
            Log.e("Cursor Row", "=" + c.getCount());
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    do {
                        Log.e("running", "count");
                        AssessmentSession info = new AssessmentSession();
                        //retrieve the values from db and set them in info object then add the object to list
                        info.setAssessmentStatus(c.getString(c.getColumnIndex("STATUS")));
                        info.setFormId(c.getInt(c.getColumnIndex("FORM_ID")));
                        info.setFormName(c.getString(c.getColumnIndex("FORM_NAME")));
                        info.setSupervisor_name(c.getString(c.getColumnIndex("SUPERVISOR_NAME")));
                        info.setSupervisor_id(c.getString(c.getColumnIndex("SUPERVISOR_ID")));
                        info.setStartTime(c.getString(c.getColumnIndex("START_TIME")));
                        info.setObject_path(c.getString(c.getColumnIndex("OBJECT_PATH")));
                        info.setId(c.getInt(c.getColumnIndex("ID")));
                        info.setErrorMessage(c.getString(c.getColumnIndex("errorMessage")));
                        info.setTransferId(c.getInt(c.getColumnIndex("TRANSFER_ID")));
                        info.setUploadProgress(c.getFloat(c.getColumnIndex("UPLOAD_PROGRESS")));

                        data.add(info);
                    } while (c.moveToNext());
                }
            }
        } finally {
            c.close();
        }
        return data;
    }

    public void saveSession(AssessmentSession assessmentSession) {
        try {
            // An id of 0 marks a session not yet stored and goes through createOrUpdate; any other
            // id is written with update, which changes no row if that id is absent. The DAO comes
            // from AppDatabaseProvider's helper, not from daoFor on this instance.
            if (assessmentSession.getId() == 0) {

                AppDatabaseProvider.getInstance().getHelper().getDao(AssessmentSession.class).createOrUpdate(assessmentSession);
            } else {
                AppDatabaseProvider.getInstance().getHelper().getDao(AssessmentSession.class).update(assessmentSession);
            }
        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
    }

    /**
     * Works in three phases. First every form is written with createOrUpdate, and a failing form
     * is posted and skipped. Then findActiveForms reads each form back so child rows can point at
     * the stored row. Last, each form's supervisor fields, category groups, questions and options
     * are written, parents before children. There is no transaction, so a failed child write
     * returns false while every earlier row stays written.
     */
    public boolean saveForms(List<AccidentAssessmentForm> forms, ProgressListener listener) {
        Log.e("form size", "" + forms.size());
        for (int i = 0; i < forms.size(); i++) {
            try {

                AppDatabaseProvider.getInstance().getHelper().getDao(AccidentAssessmentForm.class).createOrUpdate(forms.get(i));
            } catch (Exception e) {
                FirebasePostException.POSTEXCEPTION(e);

            }
        }

        // findActiveForms returns one entry per input form in the same order, which is what lets
        // distinctForms.get(i) below pair with forms.get(i).
        List<AccidentAssessmentForm> distinctForms = findActiveForms(forms);

        for (int i = 0; i < forms.size(); i++) {
            // Progress is reported before each form's children are saved and once more at the end:
            // for three forms the listener sees (3,1), (3,2), (3,3) and again (3,3). An empty list
            // reports only (0,0) and returns true.
            listener.onProgress(forms.size(), i + 1);
            AccidentAssessmentForm form = distinctForms.get(i);
            // save supervisor details of this assessmentForm
            List<Field> supervisorDetails = forms.get(i).getSupervisorDetails().getField();
            if (supervisorDetails != null) {
                for (int j = 0; j < supervisorDetails.size(); j++) {
                    SupervisorDetails supervisor = new SupervisorDetails();
                    Field field = supervisorDetails.get(j);
                    supervisor.setFormId(form);
                    supervisor.setLabel(field.getLabel());
                    supervisor.setInput(field.getInput());
                    supervisor.setPage(field.getPage());
                    supervisor.setType(field.getType());
                    supervisor.setAutoPopulate(field.getAutoPopulate());
                    supervisor.setFieldValues(field.getValue());

                    try {

                        AppDatabaseProvider.getInstance().getHelper().getDao(SupervisorDetails.class).createOrUpdate(supervisor);
                    } catch (Exception e) {
                        FirebasePostException.POSTEXCEPTION(e);
                        return false;
                    }
                }
            }

            // save Category group of this assessmentForm
            List<CategoryGroup> categoryGroup = forms.get(i).getCategoryGroups().getCategoryGroup();

            if (categoryGroup != null) {
                for (int s = 0; s < categoryGroup.size(); s++) {
                    CategoryGroup catGroup = categoryGroup.get(s);
                    catGroup.setAssessmentForm(form);
                    // The stored question count is 0 for a null list, otherwise its size;
                    // getQuestions() itself must be non-null, since it is dereferenced here and
                    // again below.
                    if (categoryGroup.get(s).getQuestions().getQuestion() == null) {
                        catGroup.setNumberofQuestion(0);
                    } else {
                        catGroup.setNumberofQuestion(categoryGroup.get(s).getQuestions().getQuestion().size());
                    }

                    try {
                        AppDatabaseProvider.getInstance().getHelper().getDao(CategoryGroup.class).createOrUpdate(catGroup);

                    } catch (Exception e) {
                        FirebasePostException.POSTEXCEPTION(e);
                        return false;
                    }
                    // save question of this assessment form
                    List<Question> questions = categoryGroup.get(s).getQuestions().getQuestion();
                    if (questions != null) {
                        for (int j = 0; j < questions.size(); j++) {
                            Question question = questions.get(j);
                            // Questions point at the same CategoryGroup object written just above,
                            // and options below point at their question object.
                            question.setCatogoryGroup(categoryGroup.get(s));

                            try {

                                AppDatabaseProvider.getInstance().getHelper().getDao(Question.class).createOrUpdate(question);

                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                                return false;
                            }


                            // save option of this assessment form
                            List<Option> options = questions.get(j).getOption();
                            if (options != null) {
                                for (int k = 0; k < options.size(); k++) {
                                    Option o = options.get(k);
                                    o.setOptions(questions.get(j).getOption().get(k).getOptions());
                                    o.setQuestion(questions.get(j));


                                    try {
                                        AppDatabaseProvider.getInstance().getHelper().getDao(Option.class).createOrUpdate(o);
                                    } catch (Exception e) {
                                        FirebasePostException.POSTEXCEPTION(e);
                                        return false;
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when no child write failed.
        listener.onProgress(forms.size(), forms.size());
        return true;
    }

    public void saveManagerGroups(ManagerGroups managerGroups) {
        try {
            AppDatabaseProvider.getInstance().getHelper().getDao(ManagerGroups.class).createOrUpdate(managerGroups);
        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
    }

    /**
     * Matches the upper-cased pno exactly; returns true for one or more rows, false for none or
     * when the query throws.
     */
    public boolean personExists(String pno) {
        boolean found = false;
        try {
            QueryBuilder<Person, Integer> builder = daoFor(Person.class).queryBuilder();

            List<Person> list = daoFor(Person.class).queryForEq("pno", pno.toUpperCase());
            builder.query();
            if (list.size() != 0) {
                return true;
            } else {
                return found;
            }
        } catch (SQLException e) {
            FirebasePostException.POSTEXCEPTION(e);
            return false;
        }
    }

    public void replacePersons(ArrayList<Person> persons) {
        // The table is emptied first by dropping and recreating it, so if inserts fail it keeps
        // only the rows that succeeded; each failed row is posted and skipped.
        truncateTable(Person.class);
        // A null list (a reply without people) leaves the person table empty, as for routes.
        for (int i = 0; persons != null && i < persons.size(); i++) {

            try {
                AppDatabaseProvider.getInstance().getHelper().getDao(Person.class).createOrUpdate(persons.get(i));
            } catch (Exception e) {
                FirebasePostException.POSTEXCEPTION(e);

            }
        }
    }

    public void replaceRoutes(ArrayList<Route> routes) {

        // Same drop-and-recreate followed by inserts as replacePersons; a null list leaves the
        // table empty.
        truncateTable(Route.class);
        if (routes != null) {
            for (int i = 0; i < routes.size(); i++) {

                try {
                    AppDatabaseProvider.getInstance().getHelper().getDao(Route.class).createOrUpdate(routes.get(i));
                } catch (Exception e) {
                    FirebasePostException.POSTEXCEPTION(e);

                }
            }
        }
    }

    public void replaceVehicles(ArrayList<VehicleDataModel> vehicles) {

        // The list must be non-null: a null list throws a NullPointerException after the table has
        // already been recreated empty.
        recreateVehicleTable();

        for (int i = 0; i < vehicles.size(); i++) {

            try {
                AppDatabaseProvider.getInstance().getHelper().getDao(VehicleDataModel.class).createOrUpdate(vehicles.get(i));
            } catch (Exception e) {
                FirebasePostException.POSTEXCEPTION(e);

            }
        }
    }

    public void setTrackingEnabled(boolean isTrackingEnabled) {
        SQLiteDatabase db = AppDatabaseProvider.getInstance().getHelper().getWritableDatabase();
        // Keeps liveTracking at a single row: if any row exists, the row with id 1 is updated;
        // otherwise one is inserted, which in an empty table gets id 1 from the INTEGER PRIMARY
        // KEY. The boolean is stored as 1 or 0.
        Cursor c = db.rawQuery("Select * From liveTracking", null);

        ContentValues values = new ContentValues();
        values.put("isTracking", isTrackingEnabled);
        if (c.getCount() > 0) {

            db.update("liveTracking", values, "id=1", null);

        } else {
            db.insert("liveTracking", null, values);
        }

    }

    public VehicleDataModel findVehicleByName(String filterText) {
        VehicleDataModel vehicle = new VehicleDataModel();

        try {
            QueryBuilder<VehicleDataModel, Integer> builder = daoFor(VehicleDataModel.class).queryBuilder();
            // Exact match on the whole text; unlike findRouteByName it is not split at a comma, so
            // a "name,type" label from searchVehicles matches only if that full text is a vehicle
            // name. The last match wins, otherwise an empty VehicleDataModel is returned.
            builder.where().eq("VEHICLE_NAME_FIELD_NAME", filterText);

            List<VehicleDataModel> list = builder.query();
            Log.e("List<VehicleDataModel>", "=" + list.size());
            Iterator<VehicleDataModel> it = list.iterator();
            while (it.hasNext()) {
                vehicle = it.next();
            }
            Log.e("PID", "=" + vehicle.getVehicleName());
        } catch (SQLException e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        return vehicle;
    }

    public boolean routeExists(String label) {
        boolean found = false;

        try {

            QueryBuilder<Route, Integer> builder = daoFor(Route.class).queryBuilder();
            List<Route> list = new ArrayList<>();
            // Only labels containing a comma are checked. Name is matched against the text before
            // the first comma and description against the text between the first and second comma,
            // so "R1,North" needs a route named R1 described as North. Text without a comma
            // returns false without querying.
            if (label.contains(",")) {
                String[] parts = label.split(",");
                builder.where().eq("name", parts[0]).and().eq("description", parts[1]);
                list = builder.query();

            }

            if (list.size() != 0) {
                return true;
            } else {
                return found;
            }

        } catch (SQLException e) {
            FirebasePostException.POSTEXCEPTION(e);
            return false;
        }

    }

    public void deleteSession(AssessmentSession outdatedAssessment) {
        try {
            AppDatabaseProvider.getInstance().getHelper().getDao(AssessmentSession.class).delete(outdatedAssessment);
        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
    }

    /**
     * Drops with ignoreErrors false, then recreates, so the table ends empty with the entity's
     * current schema. If the drop throws, for example because the table is missing, the create
     * step is skipped and the error only posted. clearTable removes rows but keeps the table.
     */
    public void truncateTable(Class<?> type) {
        ConnectionSource source = getConnectionSource();
        try {
            TableUtils.dropTable(source, type, false);
            TableUtils.createTable(source, type);
        } catch (SQLException e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        Log.e("Table truncated ", type.getName());
    }

    public boolean vehicleExists(String vehicleName) {
        boolean found = false;

        try {
            QueryBuilder<VehicleDataModel, Integer> builder = daoFor(VehicleDataModel.class).queryBuilder();
            // Exact comparison on the vehicle name; returns true for one or more rows, false for
            // none or on a query error.
            List<VehicleDataModel> list = daoFor(VehicleDataModel.class).queryForEq("VEHICLE_NAME_FIELD_NAME", vehicleName);
            builder.query();
            if (list.size() != 0) {
                return true;
            } else {
                return found;
            }
        } catch (SQLException e) {
            FirebasePostException.POSTEXCEPTION(e);
            return false;
        }
    }

    public void updateSession(AssessmentSession session) {
        try {
            AppDatabaseProvider.getInstance().getHelper().getDao(AssessmentSession.class).update(session);

        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);

        }
    }

    public LabelItem[] searchPersons(String prefix) {
        try {
            QueryBuilder<Person, Integer> builder = daoFor(Person.class).queryBuilder();
            // Prefix search on pno and the three name parts. SQLite's LIKE ignores case for ASCII
            // letters, and any % or _ inside prefix also acts as a wildcard.
            builder.where().like("pno", prefix + "%")
                    .or().like("FIRST_NAME", prefix + "%")
                    .or().like("MIDDLE_NAME", prefix + "%")
                    .or().like("LAST_NAME", prefix + "%");

            List<Person> persons = builder.query();
            // Each successful call replaces searchResults with a new array sized to the match
            // count. A person with pno P7 and names A and B gets the label "P7,A B"; the middle
            // name is searched but not shown.
            searchResults = new LabelItem[persons.size()];
            int i = 0;
            for (Person item : persons) {
                searchResults[i] = new LabelItem();
                searchResults[i].setLabel(item.getPno() + "," + item.getFirstName() + " " + item.getLastName());
                i++;
            }

        } catch (SQLException e) {
            FirebasePostException.POSTEXCEPTION(e);

        }

        return searchResults;
    }

    public void deactivateForm(AccidentAssessmentForm form) {
        try {
            // The flag is set on the passed object before the update, so the object reads as
            // inactive even if the write fails.
            form.setInActive(1);
            AppDatabaseProvider.getInstance().getHelper().getDao(AccidentAssessmentForm.class).update(form);
        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
    }

    public LabelItem[] searchRoutes(String prefix) {
        try {
            QueryBuilder<Route, Integer> builder = daoFor(Route.class).queryBuilder();
            // Prefix match on name or description; labels take the "name,description" form that
            // findRouteByName and routeExists split at the comma.
            builder.where()
                    .like("name", prefix + "%")
                    .or().like("description", prefix + "%");
            List<Route> routes = builder.query();
            searchResults = new LabelItem[routes.size()];
            int i = 0;
            for (Route item : routes) {
                searchResults[i] = new LabelItem();
                searchResults[i].setLabel(item.getRoute_Name() + "," + item.getRoute_Description());
                i++;
            }

        } catch (SQLException e) {
            FirebasePostException.POSTEXCEPTION(e);

        }
        return searchResults;
    }

    public LabelItem[] searchVehicles(String prefix) {
        Log.e("VehicleDetails", "VehicleDetails");
        try {
            QueryBuilder<VehicleDataModel, Integer> builder = daoFor(VehicleDataModel.class).queryBuilder();
            // Prefix match on the vehicle name only; labels take the form "name,type".
            builder.where()
                    .like("VEHICLE_NAME_FIELD_NAME", prefix + "%");

            List<VehicleDataModel> vehicles = builder.query();
            searchResults = new LabelItem[vehicles.size()];
            int i = 0;
            for (VehicleDataModel item : vehicles) {
                searchResults[i] = new LabelItem();
                searchResults[i].setLabel(item.getVehicleName() + "," + item.getVehicleType());
                i++;
            }

        } catch (SQLException e) {
            FirebasePostException.POSTEXCEPTION(e);

        }
        return searchResults;
    }

    // Database backup
    public File exportDatabase(Context ctx) throws IOException {
        // The local db file
        File dbFile = new File(this.getWritableDatabase().getPath());
        // Path of the backup copy
        File backupPath = new File(StoragePath.getDBFolder(), "AccidentDB.sqlite");

        // Copy only if the db file exists
        if (dbFile.exists()) {
            // The whole database file is copied with a single FileChannel.transferFrom over its
            // full length; both streams close with the try block.
            FileChannel src;
            FileChannel dst;
            try (FileInputStream in = new FileInputStream(dbFile); FileOutputStream out = new FileOutputStream(backupPath)) {
                src = in.getChannel();
                dst = out.getChannel();
                dst.transferFrom(src, 0, src.size());
            }
        }

        // Registers the backup file with the media scanner so other apps can see it.
        MediaScannerConnection.scanFile(this.context, new String[]{backupPath.getAbsolutePath()}, null, null);
        copyRecursive(dbFile, new File(StoragePath.getDBFolder(), "AccidentDB.sqlite"));


        // Toast.makeText needs a thread with a Looper, so this method has to run on the main
        // thread or another Looper thread.
        Toast.makeText(context, ">>" + backupPath.getAbsolutePath(), Toast.LENGTH_SHORT).show();
        return backupPath;
    }

    /**
     * Returns true when the form has at least one session in one of six statuses; DELETED counts
     * here, and WAITING FOR INTERNET does not. It returns false for none or on a query error.
     */
    public boolean hasActiveSessions(AccidentAssessmentForm form) {
        boolean found = false;
        try {

            QueryBuilder<AssessmentSession, Integer> builder = daoFor(AssessmentSession.class).queryBuilder();

            // The FORM_ID clause and the OR chain sit as two separate clauses on ORMLite's where
            // stack; and(2) joins the last two into FORM_ID = id AND (STATUS is one of the six).
            Where<AssessmentSession, Integer> where = builder.where();
            where.eq("FORM_ID", form.getmId());
            where.eq("STATUS", "COMPLETED").or()
                    .eq("STATUS", "DELETED").or()
                    .eq("STATUS", "PAUSED").or()
                    .eq("STATUS", "SUBMITTING").or()
                    .eq("STATUS", "UPLOADING").or()
                    .eq("STATUS", "ERROR");
            where.and(2);
            List<AssessmentSession> list = builder.query();
            Log.e("List<AssessmentSession>", "=" + list.size());
            if (list.size() > 0) {
                return true;
            } else {
                return found;
            }
        } catch (SQLException e) {
            FirebasePostException.POSTEXCEPTION(e);
            return false;
        }
    }

    public void clearTable(Class<?> type) {
        ConnectionSource source = getConnectionSource();
        try {
            // Deletes every row but keeps the table and its schema, unlike truncateTable.
            TableUtils.clearTable(source, type);
        } catch (SQLException e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        Log.e("Table clearTable", type.getName());
    }

    /**
     * Runs one query per incoming form. Results keep the input order, and each entry is the row
     * read back from the table; when none is read back, the object that was passed in.
     */
    private List<AccidentAssessmentForm> findActiveForms(List<AccidentAssessmentForm> forms) {
        List<AccidentAssessmentForm> list = new ArrayList<>();
        for (AccidentAssessmentForm form : forms) {
            try {
                QueryBuilder<AccidentAssessmentForm, Integer> builder = daoFor(AccidentAssessmentForm.class).queryBuilder();
                // Matches still-active rows (inActive = 0) with the same ASSESSMENT_FORM_ID and
                // takes the first if several match.
                builder.where().eq("inActive", 0)
                        .and().eq("ASSESSMENT_FORM_ID", form.getAssessmentFormID());
                List<AccidentAssessmentForm> found = builder.query();
                list.add(found.isEmpty() ? form : found.get(0));
            } catch (SQLException e) {
                FirebasePostException.POSTEXCEPTION(e);
                // On a query error the input form is added anyway, so the result keeps one entry
                // per input, which saveForms relies on when indexing.
                list.add(form);
            }
        }
        return list;
    }


    void deleteDatabaseFile() throws IOException {
        // Context.deleteDatabase returns false when nothing was deleted, and that becomes an
        // IOException here; the name must match the one given to the constructor.
        if (!context.deleteDatabase("AccidentApp.sqlite")) throw new IOException("Failed to delete database AccidentApp.sqlite");
    }

    /**
     * Overwrites the database file from src, opened through the content resolver as a file URI,
     * or, when src is null, from the default backup that exportDatabase writes. It then copies the
     * backup "accidentApp" folder into the app's files, sets "DataSaved" and kills the app's
     * process, so it never returns normally.
     */
    public void restoreDatabase(File src, Context context) throws IOException {

        // The local db file to overwrite
        File dbFile = new File(this.getWritableDatabase().getPath());

        // Restore from the given file, otherwise from the default backup
        if (src != null) {
            Uri selectedFileUri = Uri.fromFile(src);
            ParcelFileDescriptor parcelFileDescriptor =
                    context.getContentResolver().openFileDescriptor(selectedFileUri, "r");

            // When openFileDescriptor gives null nothing is copied, yet the folder copy, the
            // preference and the process kill below still run.
            if (parcelFileDescriptor != null) {
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                FileInputStream input = new FileInputStream(fileDescriptor);
                FileOutputStream output = new FileOutputStream(dbFile);

                output.getChannel().transferFrom(input.getChannel(), 0, input.getChannel().size());
                input.close();
                output.close();
            }
        } else {

            File backupPath = new File(StoragePath.getDBFolder(), "AccidentDB.sqlite");
            FileChannel backupChannel;
            FileChannel dst;
            try (FileInputStream in = new FileInputStream(backupPath); FileOutputStream out = new FileOutputStream(dbFile)) {
                backupChannel = in.getChannel();
                dst = out.getChannel();
                dst.transferFrom(backupChannel, 0, backupChannel.size());
            }
        }

        File filesFolder = new File(context.getFilesDir(), "/accidentApp");
        File backupFolder = new File(StoragePath.getDBFolder(), "accidentApp");
        // Creating the missing backup folder lets copyRecursive take its directory branch; a
        // missing source would be treated as a file and fail to open. mkdir creates only the last
        // level, so the DB folder itself must already exist.
        if (!backupFolder.isDirectory())
            backupFolder.mkdir();
        copyRecursive(backupFolder, filesFolder);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("DataSaved", true);
        editor.apply();
        // Ends the app's own process; code after this line never runs.
        android.os.Process.killProcess(android.os.Process.myPid());

    }

    public AccidentAssessmentForm findFormById(int id) {
        AccidentAssessmentForm form = null;
        try {

            QueryBuilder<AccidentAssessmentForm, Integer> builder = daoFor(AccidentAssessmentForm.class).queryBuilder();
            // Same pattern as getSessionById: null when no row has the id or when the lookup
            // throws.
            form = daoFor(AccidentAssessmentForm.class).queryForId(id);

            builder.query();

        } catch (SQLException e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        return form;
    }

    public List<AccidentAssessmentForm> findFormsByDepartments(String departments) {
        List<AccidentAssessmentForm> list = new ArrayList<>();
        List<String> deptList = new ArrayList<>();
        try {
            // The argument is split at commas with no trimming and compared exactly, so
            // "Sales,Ops" matches department Sales or Ops, while "Sales, Ops" would need " Ops"
            // with its leading space. Forms flagged 1 are left out. A null argument throws a
            // NullPointerException that the SQLException handler does not catch.
            deptList.addAll(Arrays.asList(departments.split(",")));
            List<AccidentAssessmentForm> allForms = daoFor(AccidentAssessmentForm.class).queryForAll();
            for (int i = 0; i < allForms.size(); i++) {
                if (allForms.get(i).getInActive() != 1 && deptList.contains(allForms.get(i).getDepartment())) {
                    list.add(allForms.get(i));
                }
            }
        } catch (SQLException e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        return list;
    }

    @SuppressLint("Range")
    public List<AssessmentSession> getAllSessions() {

        List<AssessmentSession> data = new ArrayList<AssessmentSession>();

        SQLiteDatabase database = this.getReadableDatabase();

        // Every session, with no filter; only these eight columns are read, so errorMessage,
        // TRANSFER_ID and UPLOAD_PROGRESS keep their AssessmentSession defaults.
        try (Cursor c = database.query("AssessmentSession", new String[]{"STATUS", "FORM_ID", "FORM_NAME", "SUPERVISOR_NAME", "SUPERVISOR_ID",
                        "START_TIME", "OBJECT_PATH", "ID"}
                , null, null, null, null, null, null)) {
            Log.e("Cursor Row", "=" + c.getCount());
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    do {
                        Log.e("running", "count");
                        AssessmentSession info = new AssessmentSession();
                        //retrieve the values from db and set them in info object then add the object to list
                        info.setAssessmentStatus(c.getString(c.getColumnIndex("STATUS")));
                        info.setFormId(c.getInt(c.getColumnIndex("FORM_ID")));
                        info.setFormName(c.getString(c.getColumnIndex("FORM_NAME")));
                        info.setSupervisor_name(c.getString(c.getColumnIndex("SUPERVISOR_NAME")));
                        info.setSupervisor_id(c.getString(c.getColumnIndex("SUPERVISOR_ID")));
                        info.setStartTime(c.getString(c.getColumnIndex("START_TIME")));
                        info.setObject_path(c.getString(c.getColumnIndex("OBJECT_PATH")));
                        info.setId(c.getInt(c.getColumnIndex("ID")));

                        data.add(info);
                    } while (c.moveToNext());
                }
            }
        }
        return data;
    }


    void deleteSessionsByIds(List<Integer> sessionIds) {
        SQLiteDatabase database = this.getReadableDatabase();

        try {
            for (int i = 0; i < sessionIds.size(); i++) {
                // One DELETE per id, and the int value puts only digits into the SQL text; an
                // exception stops the loop and leaves the later ids in place.
                database.execSQL("DELETE FROM assessmentsession WHERE ID=" + sessionIds.get(i).intValue());
            }
        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
    }

    public List<AccidentAssessmentForm> getActiveFormsList() {
        List<AccidentAssessmentForm> list = new ArrayList<>();
        try {

            QueryBuilder<AccidentAssessmentForm, Integer> builder = daoFor(AccidentAssessmentForm.class).queryBuilder();
            // SQL match on exactly 0; getActiveForms is the in-memory variant that excludes only
            // 1.
            builder.where().eq("inActive", 0);
            list = builder.query();
            Log.e("List", "=" + list.size());
        } catch (SQLException e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        return list;
    }

    private void recreateVehicleTable() {
        ConnectionSource source = getConnectionSource();
        // Same drop-and-recreate as truncateTable, applied to VehicleDataModel only.
        for (Class<?> type : Arrays.asList(VehicleDataModel.class)) {
            try {
                TableUtils.dropTable(source, type, false);
                TableUtils.createTable(source, type);
            } catch (SQLException e) {
                FirebasePostException.POSTEXCEPTION(e);
            }
        }
    }

    /**
     * Directories are created with mkdirs and walked child by child; files are copied in 1 KB
     * chunks after their parent directory is created. An existing destination file is overwritten,
     * and other files already in a destination directory are kept. read returns -1 at end of file,
     * which ends the loop.
     */
    private void copyRecursive(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            // If directory doesn't exist, create it
            if (!dst.exists()) {
                if (!dst.mkdirs()) {
                    throw new IOException("Cannot create dir " + dst.getAbsolutePath());
                }
            }

            // Recursively copy all contents of the directory
            for (String childFile : src.list()) {
                copyRecursive(new File(src, childFile), new File(dst, childFile));
            }
        } else {
            // Ensure parent directory exists
            File parentDir = dst.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    throw new IOException("Cannot create dir " + parentDir.getAbsolutePath());
                }
            }

            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);

            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }

            in.close();
            out.close();
        }
    }


    public boolean deleteRecycledAssessment(RecycleAssessment recycleAssessment) {
        SQLiteDatabase database = this.getReadableDatabase();

        try {
                // The row is deleted first; the files are touched only when the object path is
                // non-empty, and zero-length files are left in place.
                database.execSQL("DELETE FROM assessmentsession WHERE ID=" + recycleAssessment.getId());

                if (recycleAssessment.getObjectPath() != null && recycleAssessment.getObjectPath().length() > 0) {
                    File sessionObject = new File(recycleAssessment.getObjectPath());
                    if (sessionObject.exists() && sessionObject.length() > 0L)
                        sessionObject.delete();

                    // The data file name is the object path with the "<files dir>/AccidentApp/"
                    // prefix removed and everything from the first dot cut off. For "<files
                    // dir>/AccidentApp/s42.obj" the name is "s42", so "s42.data" under the base
                    // app folder is deleted. The prefix match is case-sensitive. The method
                    // returns true even when no file was found and false only when something
                    // threw.
                    String fileName = recycleAssessment.getObjectPath()
                            .replace(context.getFilesDir() + "/AccidentApp/", "")
                            .split("\\.")[0];

                    File dataFile = new File(StoragePath.getBaseAppFolder(), "/AccidentApp/" + fileName + ".data");
                    if (dataFile.exists() && dataFile.length() > 0)
                        dataFile.delete();
                }
        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);
            return false;
        }
        return true;
    }

    /**
     * Deletes from the leaves up: supervisor rows for the form, then for each category group its
     * questions' options and its questions, and finally the groups and the form. Any SQLException
     * stops the cascade at that point and is only posted, so rows already deleted stay deleted.
     */
    public void deleteFormCascade(AccidentAssessmentForm form) {
        try {
            List<SupervisorDetails> supervisorDetails = AppDatabaseProvider.getInstance().getHelper().daoFor(SupervisorDetails.class).queryBuilder()
                    .where().eq("FORM_ID", form.getmId()).query();

            if (supervisorDetails != null && supervisorDetails.size() > 0)
                daoFor(SupervisorDetails.class).delete(supervisorDetails);

            Log.e("SupervisorDetails", "Removed");

            List<CategoryGroup> categoryGroups = AppDatabaseProvider.getInstance().getHelper().daoFor(CategoryGroup.class).queryBuilder()
                    .where().eq("FORM_ID", form.getmId()).query();

            // Both builders are reused inside the loops; each where() call starts a fresh where
            // clause, so conditions from earlier groups or questions do not pile up.
            StatementBuilder<Question, Integer> builder = AppDatabaseProvider.getInstance().getHelper().daoFor(Question.class).queryBuilder();
            StatementBuilder<Option, Integer> optionBuilder = AppDatabaseProvider.getInstance().getHelper().daoFor(Option.class).queryBuilder();

            if (categoryGroups != null && categoryGroups.size() > 0) {
                for (CategoryGroup group : categoryGroups) {
                    List<Question> questions = builder.where().eq("CATAGORY_GROUP_ID", group.getId()).query();
                    if (questions != null && questions.size() > 0) {
                        for (Question q : questions) {
                            List<Option> options = optionBuilder.where().eq("QUESTION_ID", q.getId()).query();
                            if (options != null && options.size() > 0)
                                daoFor(Option.class).delete(options);
                        }
                        // Each group's questions are deleted after all of their options; the
                        // groups are deleted together once every group's questions are gone.
                        daoFor(Question.class).delete(questions);
                    }
                }

                daoFor(CategoryGroup.class).delete(categoryGroups);
                Log.e("Category Items", "Removed");
            }

            // The form row is deleted even when it had no category groups.
            daoFor(AccidentAssessmentForm.class).delete(form);

            Log.e("Form", "Removed");
        } catch (SQLException e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
    }

}
