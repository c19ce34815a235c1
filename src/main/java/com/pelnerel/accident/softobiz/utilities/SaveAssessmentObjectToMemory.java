package com.pelnerel.accident.softobiz.utilities;

import android.content.Context;
import android.util.Log;

import com.pelnerel.accident.softobiz.model.AssessmentSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Used to save the in progress assessment which will resume if terminated abnormally
 */
public class SaveAssessmentObjectToMemory implements Serializable {
    /**
     * Keeps the serialized form stable across builds of this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Delete the already saved object from the device
     *
     * @param id       path of the object under question
     */
    private static void deleteObject(Context mContext, String id) {

        try {
            File file = new File(id);
            if (file.exists())
                file.delete();
        } catch (Throwable ex) {

            FirebasePostException.POSTEXCEPTION(ex);

        }
    }

    /**
     * Loads the object if found in the device memory
     *
     * @param id       path of the object
     * @return object saved in this path, or null if no file exists
     */
    public static AssessmentSession loadData(Context mContext, String id) {
        ObjectInput input = null;
        AssessmentSession savedObjectfromMemory = null;
        Log.d("Loading id is", id);
        try {
            File f = new File(id);
            if (f.exists()) {
                input = new ObjectInputStream(new FileInputStream(f));
                savedObjectfromMemory = (AssessmentSession) input.readObject();
            }
            if (input != null) {
                input.close();
            }
        } catch (Throwable ex) {
            FirebasePostException.POSTEXCEPTION(ex);
            throw sneakyThrow(ex);
        }
        return savedObjectfromMemory;
    }

    /**
     * Saves the object to device memory in a predetermined path
     *
     * @param session session object to save
     * @param saveId  save id, or a file path when isPath is true
     * @return path of the internal file the object was written to
     */
    public static String saveData(Context mContext, AssessmentSession session,
                                  String saveId, boolean isPath) {
        Log.d("File path", mContext.getFilesDir().toString());
        // Spaces are stripped, so "Case 12" and "Case12" map to the same file.
        saveId = saveId.replace(" ", "").trim();
        File f = null;
        try {
            // Every session is written twice: once to internal storage and once to a mirror under
            // the base app folder, both in AccidentApp with a .data suffix.
            File loc = new File(mContext.getFilesDir(), "/AccidentApp/");
            File exterloc = new File(StoragePath.getBaseAppFolder(), "/AccidentApp/");
            if (!loc.exists())
                loc.mkdirs();
            if (!exterloc.exists())
                exterloc.mkdirs();
            Log.e("Saving id is", "=" + saveId);
            Log.e("File path", loc.getAbsolutePath());
            Log.e("exter path", exterloc.getAbsolutePath());
            File ef = null;
            if (isPath) {
                f = new File(saveId);
                // The mirror name comes from the internal path. For example,
                // "<files>/AccidentApp/abc.data" gives "abc", which becomes
                // "<base>/AccidentApp/abc.data". Splitting on the first dot turns "a.b.data" into
                // "a".
                String filename = saveId.replace(mContext.getFilesDir() + "/AccidentApp/", "");
                filename = filename.split("\\.")[0];
                ef = new File(StoragePath.getBaseAppFolder(), "/AccidentApp/" + filename + ".data");
            } else {
                f = new File(mContext.getFilesDir(), "/AccidentApp/" + saveId + ".data");
                ef = new File(StoragePath.getBaseAppFolder(), "/AccidentApp/" + saveId + ".data");
            }

            if (!f.exists()) {
                f.createNewFile();
            } else {
                deleteObject(mContext, f.getAbsolutePath());
                deleteObject(mContext, ef.getAbsolutePath());
                f.createNewFile();
            }

            ObjectOutput out_ = new ObjectOutputStream(new FileOutputStream(f));
            // The path is set before writing, so both copies carry the internal file's path.
            session.setObject_path(f.getPath());
            out_.writeObject(session);
            out_.close();
            // The mirror is written once the internal copy is complete, so a mirror that can't be
            // written leaves the session saved.
            ef.createNewFile();
            ObjectOutput out_e = new ObjectOutputStream(new FileOutputStream(ef));
            out_e.writeObject(session);
            out_e.close();
            if (isPath)
                Log.e("value saved", saveId + " successfully");
            else
                Log.e("value saved", "/AccidentApp/" + saveId + ".data" + "successfully");

        } catch (Throwable ex) {

            FirebasePostException.POSTEXCEPTION(ex);

        }

        return f.getPath();
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
