/*
 * Keeps one static instance, built by init, around a single AccidentDbHelper. All four getters
 * return that same helper. Backup, restore and clearing delegate to the helper, passing the stored
 * context where it needs one.
 */
package app.storage;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * The app's one database, opened at start: the AccidentDbHelper, reached under the names its
 * callers use, with backup, restore and clearing of the database file.
 */
public class AppDatabase {

    private static AppDatabase instance;

    private final Context context;
    private final AccidentDbHelper helper;

    private AppDatabase(Context context) {
        this.context = context;
        this.helper = new AccidentDbHelper(context);
    }

    /**
     * Must run before getInstance is used, since getInstance returns null until then. Each call
     * builds a new helper and replaces the instance.
     */
    public static void init(Context context) {
        instance = new AppDatabase(context);
    }

    public static AppDatabase getInstance() {
        return instance;
    }

    public boolean isReady() {
        return helper.isOpen();
    }

    public AccidentDbHelper getAccidentDbHelper() { return helper; }

    public AccidentDbHelper getDbHelper() { return helper; }

    public AccidentDbHelper getDao() { return helper; }

    public AccidentDbHelper assessmentSessionDao() { return helper; }

    public void clearDatabase() throws IOException {
        // The helper is closed before its file is deleted, so no open connection still holds the
        // file.
        helper.close();
        helper.deleteDatabaseFile();
    }

    public File backupDatabase() throws IOException {
        return helper.exportDatabase(context);
    }

    public void restoreDatabase(File file) throws IOException {
        helper.restoreDatabase(file, context);
    }
}
