/*
 * Static helpers read and write typed values in the private preferences file named by PREF_NAME,
 * and a reset also wipes the default shared preferences. Each write helper opens its own editor
 * and commits one key synchronously, so the value is on disk when the call returns.
 */
package com.pelnerel.accident.softobiz.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceConnector {
    public static final String PREF_NAME = "PEOPLE_PREFERENCES";
    public static final String old_companyWebsite = "old_companyName";
    public static final String new_companyWebsite = "new_companyName";
    public static final int MODE = Context.MODE_PRIVATE;

    public PreferenceConnector() {
    }

    /**
     * Clears both the default preferences, where Parser keeps FORMS_SAVED, form versions and
     * old_website, and the named file. After this, Parser treats the next fetch as the first one.
     * commit blocks until each file is written, and any exception is reported rather than thrown.
     */
    public static void clearSharedPreference(Context context) {
        try {

            SharedPreferences prefs =   PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
            SharedPreferences.Editor namedEditor = getPreferences(context).edit();
            namedEditor.clear();
            namedEditor.commit();
        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
    }

    public static void writeBoolean(Context context, String key, boolean value) {
        getEditor(context).putBoolean(key, value).commit();
    }

    /**
     * Read helpers return defaultValue when the key is absent; a key stored with another type
     * makes the getter throw ClassCastException.
     */
    public static boolean readBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void writeInteger(Context context, String key, int value) {
        getEditor(context).putInt(key, value).commit();
    }

    public static int readInteger(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void writeFloat(Context context, String key, float value) {
        getEditor(context).putFloat(key, value).commit();
    }

    public static float readFloat(Context context, String key, float defaultValue) {
        return getPreferences(context).getFloat(key, defaultValue);
    }

    public static void writeLong(Context context, String key, long value) {
        getEditor(context).putLong(key, value).commit();
    }

    public static long readLong(Context context, String key, long defaultValue) {
        return getPreferences(context).getLong(key, defaultValue);
    }

    public static void writeString(Context context, String key, String value) {
        getEditor(context).putString(key, value).commit();
    }

    public static String readString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, MODE);
    }

    /**
     * Each call returns a fresh editor, so values written through separate helpers are committed
     * one at a time.
     */
    public static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }
}
