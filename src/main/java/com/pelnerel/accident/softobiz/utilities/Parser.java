/*
 * Reconciles assessment forms fetched from the server with the forms stored on the device, so that
 * only new or re-versioned forms are written. SaveModelToDb passes the fetched list to
 * getOnlyUpdatedForms, which compares it by form ID and version against the active stored forms,
 * retires stored forms that were replaced or dropped, and returns the forms still to save.
 * SaveModelToDb then saves them and records FORMS_SAVED and each form's version in the default
 * shared preferences. FORMS_SAVED and old_website decide whether the next call compares at all or
 * simply takes every fetched form.
 */
package com.pelnerel.accident.softobiz.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.storage.AccidentDbHelper;
import app.storage.AppDatabase;

import com.pelnerel.accident.softobiz.model.AccidentAssessmentForm;
import com.pelnerel.accident.softobiz.model.AccidentForm;

import java.util.ArrayList;
import java.util.List;

import progress.ProgressListener;

public class Parser {

    Context context;
    SharedPreferences shPref;
    AccidentDbHelper databaseHelper;
    /**
     * Set true when forms are saved or a stored form is retired as dropped; nothing here resets
     * it, so once true it stays true for the life of this Parser.
     */
    boolean formUpdates;

    public Parser(Context context) {
        this.context = context;
        // Takes the helper of the AppDatabase singleton; getOnlyUpdatedForms fetches it again if
        // it is null.
        databaseHelper = AppDatabase.getInstance().getDbHelper();
        shPref = PreferenceManager
                .getDefaultSharedPreferences(context);
    }

    /**
     * Saves the model into the local database after comparing the newly fetched forms with those existing on the device
     */
    public boolean SaveModelToDb(AccidentForm baseForm, final ProgressListener progressListener) {
        Log.e("Save Model", "IN DB");
        // The cast assumes the model holds an ArrayList; any other List type throws
        // ClassCastException.
        List<AccidentAssessmentForm> updatedForms = getOnlyUpdatedForms((ArrayList<AccidentAssessmentForm>) baseForm.getAccidentAssessmentForm());

        // With nothing to save, no preference is written and the result is whatever formUpdates
        // already holds, which is true if a stored form was just retired as dropped.
        if (updatedForms.size() > 0) {
            formUpdates = true;
            boolean status = databaseHelper.saveForms(updatedForms, progressListener);
            Log.e("updatedForms", updatedForms.size() + "");
            SharedPreferences.Editor editor = shPref.edit();
            // On success each saved form's version is stored under its form ID. On failure
            // FORMS_SAVED goes false, so the next call skips the comparison and returns every
            // fetched form again.
            if (status) {
                editor.putBoolean("FORMS_SAVED", true);

                for (int i = 0; i < updatedForms.size(); i++)
                    editor.putFloat(updatedForms.get(i).getAssessmentFormID(), updatedForms.get(i).getVersion());
            } else {
                editor.putBoolean("FORMS_SAVED", false);
            }
            editor.apply();
        }
        return formUpdates;


    }

    /**
     * Compares the newly fetched forms with the forms existing on the database, returns the newly fetched forms that
     * are unique
     * <p>
     * Also deactivates or deletes stored forms that were removed or replaced by a new version
     */
    List<AccidentAssessmentForm> getOnlyUpdatedForms(ArrayList<AccidentAssessmentForm> recentForms) {

        if (databaseHelper == null) {
            databaseHelper = AppDatabase.getInstance().getDbHelper();
        }
        ArrayList<UpdateEntry> updatedForms = new ArrayList<UpdateEntry>();
        List<AccidentAssessmentForm> existingForms = databaseHelper.getActiveFormsList();
        List<AccidentAssessmentForm> inactiveForms = databaseHelper.getInactiveForms();
        final List<AccidentAssessmentForm> result = new ArrayList<AccidentAssessmentForm>();
        // Check if the forms have been fetched at least once on the device by the user
        if (shPref.getBoolean("FORMS_SAVED", false) && existingForms.size() > 0) {
            // A WebSiteURL that differs from the recorded old_website means the stored forms came
            // from another server. The new URL is recorded and every fetched form is returned,
            // with nothing retired.
            if (!shPref.getString("old_website", "").equalsIgnoreCase(shPref.getString("WebSiteURL", ""))) {
                SharedPreferences.Editor editor = shPref.edit();
                editor.putString("old_website", shPref.getString("WebSiteURL", ""));
                editor.apply();
                return recentForms;
            }
            Log.e("existingforms.....", existingForms.size() + "");
            // Entries for the stored forms are added first and in the order of existingForms, so
            // index j below addresses the entry of existingForms.get(j). saved=false marks a
            // stored form to retire; unchanged=true keeps a form out of the result.
            for (AccidentAssessmentForm accidentAssessmentForm : existingForms) {
                UpdateEntry updateEntry = new UpdateEntry();
                updateEntry.setForm(accidentAssessmentForm);
                updateEntry.setSaved(true);
                updateEntry.setUnchanged(false);
                updatedForms.add(updateEntry);

            }
            boolean updateStatusFound = false;
            // Example: stored A v1 and B v2, fetched A v2, B v2 and C v1. A's version differs, so
            // the A v1 entry is hidden and marked to retire, and a new A v2 entry is added. B
            // matches, so its entry is hidden. C has no match and gets a new entry. The result is
            // A v2 and C v1, and A v1 is deactivated or deleted below.
            for (int i = 0; i < recentForms.size(); i++) {
                updateStatusFound = false;
                for (int j = 0; j < existingForms.size(); j++) {
                    if (recentForms.get(i).getAssessmentFormID().equalsIgnoreCase(existingForms.get(j).getAssessmentFormID())) {
                        // Any version difference counts, higher or lower; IDs are matched ignoring
                        // case.
                        if (recentForms.get(i).getVersion() != existingForms.get(j).getVersion()) {
                            updatedForms.get(j).setSaved(false);
                            updatedForms.get(j).setUnchanged(true);
                            UpdateEntry updateEntry = new UpdateEntry();
                            updateEntry.setForm(recentForms.get(i));
                            updateEntry.setSaved(true);
                            updateEntry.setUnchanged(false);
                            updatedForms.add(updateEntry);
                        } else {
                            // Same version: every entry with this ID is kept out of the result and
                            // stays stored.
                            for (UpdateEntry uf : updatedForms) {
                                if (uf.getForm().getAssessmentFormID().equalsIgnoreCase(recentForms.get(i).getAssessmentFormID()))
                                    uf.setUnchanged(true);
                            }

                        }
                        updateStatusFound = true;
                        break;
                    } else {
                        updateStatusFound = false;
                    }
                }
                if (!updateStatusFound) {
                    UpdateEntry updateEntry = new UpdateEntry();
                    updateEntry.setForm(recentForms.get(i));
                    updateEntry.setSaved(true);
                    updateEntry.setUnchanged(false);
                    updatedForms.add(updateEntry);
                }
            }
            System.out.println("UpdatedForms " + updatedForms.size());
            boolean doesExist = false;
            // A stored form whose ID is absent from the fetched list is marked for retirement and
            // also sets formUpdates.
            for (AccidentAssessmentForm form : existingForms) {
                doesExist = false;
                for (int z = 0; z < recentForms.size(); z++) {
                    if (form.getAssessmentFormID().equalsIgnoreCase(recentForms.get(z).getAssessmentFormID())) {
                        doesExist = true;
                        break;
                    } else {
                        doesExist = false;
                    }
                }
                if (doesExist != true) {
                    for (UpdateEntry uf : updatedForms) {
                        if (uf.getForm().getAssessmentFormID().equalsIgnoreCase(form.getAssessmentFormID())) {
                            uf.setSaved(false);
                            uf.setUnchanged(true);
                            formUpdates = true;
                        }

                    }
                }
            }

            Log.e("updatedForms size", updatedForms.toString() + "kk" + updatedForms.size());
            for (UpdateEntry ue : updatedForms) {
                if (!ue.getUnchanged())
                    result.add(ue.getForm());

                // Retired forms that still have active sessions are only deactivated, so those
                // sessions keep their form; the others are deleted in cascade. A failure is
                // reported and the loop goes on with the next entry.
                if (!ue.getSaved()) {
                    //Form is not saved in new form or its version has changed
                    try {
                        if (checkSavedAssessments(ue.getForm())) {
                            AppDatabase.getInstance().getDbHelper().deactivateForm(ue.getForm());

                        } else {
                            AppDatabase.getInstance().getDbHelper().deleteFormCascade(ue.getForm());
                        }
                    } catch (Exception e) {
                        FirebasePostException.POSTEXCEPTION(e);
                    }
                }
            }
            // inactiveForms was read before the deactivations above, so a form deactivated in this
            // call is only rechecked on a later call. Inactive forms without active sessions are
            // deleted.
            for(AccidentAssessmentForm inactiveForm:inactiveForms){
                if(!checkSavedAssessments(inactiveForm)){
                    AppDatabase.getInstance().getDbHelper().deleteFormCascade(inactiveForm);
                }
            }
        } else {
            // On a first fetch, after a failed save, or with no active stored forms, the current
            // WebSiteURL is recorded as the baseline and every fetched form is returned.
            SharedPreferences.Editor editor = shPref.edit();
            editor.putString("old_website", shPref.getString("WebSiteURL", ""));
            editor.apply();
            return recentForms;
        }
        return result;
    }

    /**
     * Checks whether any saved assessments are present for a form
     */
    private boolean checkSavedAssessments(AccidentAssessmentForm accidentAssessmentForm) {
        // Uses the databaseHelper field, while the retirement calls above look the helper up
        // through AppDatabase each time.
        return databaseHelper.hasActiveSessions(accidentAssessmentForm);
    }

    /**
     * An object used to associate a form with its status in the local DB
     */
    class UpdateEntry {
        /**
         * form is the stored or fetched form. saved=false means its stored copy is deactivated or
         * deleted. unchanged=true means it is not returned for saving.
         */
        AccidentAssessmentForm form;
        boolean saved;
        boolean unchanged;

        public AccidentAssessmentForm getForm() {
            return form;
        }

        public boolean getSaved() {
            return saved;
        }

        public boolean getUnchanged() {
            return unchanged;
        }

        public void setSaved(boolean saved) {
            this.saved = saved;
        }

        public void setUnchanged(boolean unchanged) {
            this.unchanged = unchanged;
        }

        public void setForm(AccidentAssessmentForm form) {
            this.form = form;
        }
    }

}
