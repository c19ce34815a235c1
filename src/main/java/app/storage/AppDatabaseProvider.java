/*
 * A fixed singleton that looks up AppDatabase's helper on every call, so it always follows the
 * most recent init.
 */
package app.storage;

/**
 * Hands AccidentDbHelper's writes the helper that AppDatabase holds.
 */
class AppDatabaseProvider {

    private static final AppDatabaseProvider instance = new AppDatabaseProvider();

    static AppDatabaseProvider getInstance() {
        return instance;
    }

    AccidentDbHelper getHelper() {
        return AppDatabase.getInstance().getAccidentDbHelper();
    }
}
