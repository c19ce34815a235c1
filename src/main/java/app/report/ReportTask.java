/*
 * Builds a diagnostic report for one assessment session on a worker thread and uploads the
 * resulting zip. onPreExecute shows a spinner and creates the XML converter. doInBackground writes
 * a notes file, copies the saved session file, generates its XML, copies the database and captures
 * recent logcat output, adding each file to the attachment list before zipping that list.
 * onPostExecute gets the zip or null and, when online, swaps the spinner for a percentage dialog
 * driven by the upload listener. Every outcome path dismisses the shared progress dialog, and
 * onPreExecute must run first because it creates the dialog and the converter.
 */
package app.report;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.pelnerel.accident.amazon_s3.AccidentAssessmentModel;
import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.pelnerel.accident.softobiz.utilities.CommonClass;
import com.pelnerel.accident.softobiz.utilities.Constant;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;
import com.pelnerel.accident.softobiz.utilities.SaveAssessmentObjectToMemory;
import com.pelnerel.accident.softobiz.utilities.StoragePath;
import com.pelnerel.accident.softobiz.utilities.XmlConverter;

import app.storage.AppDatabase;
import app.storage.CategoryStore;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// Background task that reports an assessment and uploads the resulting file,
// showing progress and status messages to the user.
public class ReportTask extends AsyncTask<Void, Void, File> {

    Activity activity;
    AssessmentSession session;

    File imageFile, signatureFile, xmlFile, videoFile, locationFile, dataFile, notesFile, logFile, dbFile;
    /**
     * Files to zip, in the order they are added; onPreExecute clears the list so it holds only the
     * current run's files.
     */
    ArrayList<File> attachments;
    File archiveFile2;

    CommonClass commonHelper;

    /**
     * Base of every output name: the prefix, the session id and the form name, so id 7 and form
     * "Crash" give "Report_7_Crash".
     */
    private final String filePrefix = "Report_";

    /**
     * Created in onPreExecute and replaced in onPostExecute when an upload starts; the worker
     * reaches it only through updateMessage, while the transfer callbacks use whichever dialog is
     * current.
     */
    private ProgressDialog progressDialog;
    // XML
    XmlConverter xmlConverter;

    public ReportTask(Activity activity, AssessmentSession session) {
        this.activity = activity;
        this.session = session;
        imageFile = null;
        signatureFile = null;
        xmlFile = null;
        videoFile = null;
        locationFile = null;
        dataFile = null;
        notesFile = null;
        logFile = null;
        dbFile = null;
        archiveFile2 = null;
        commonHelper = new CommonClass(activity);
        attachments = new ArrayList<>();
    }

    /**
     * Each call opens the file in append mode and adds str plus a line separator, creating the
     * file if absent; a null file makes the call do nothing. Callers delete a file first when they
     * want it to start empty.
     */
    public void appendLine( String str, File notesFile) throws IOException
    {
        if ( null == notesFile )
            return;
        if (!notesFile.exists()) {
            notesFile.createNewFile();
        }

        BufferedWriter writer = new BufferedWriter(new FileWriter(notesFile, true));
        writer.write(str);
        writer.newLine();
        writer.close();

    }

    public File zipFiles(List<File> filesList, File outputFolder) throws ParseException
    {
        int BUFFER = 4096;
        Date startDate = null;
        SimpleDateFormat sdFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", Locale.US);
        // The pattern uses a 12-hour clock with an English AM/PM marker, as start times are
        // written. A start time that does not match throws ParseException before any file is
        // created.
        startDate= sdFormat.parse(session.getStartTime());
        // The hh field is a 12-hour clock with no AM/PM marker, so starts at 2:15:30 in the
        // morning and 2:15:30 in the afternoon of one day give the same name; createNewFile then
        // keeps the existing file and the stream below truncates and rewrites it.
        String zipFileName = (new SimpleDateFormat("yyyyMMdd_hhmmss", Locale.getDefault()).format(startDate)) + "_" +session.getFormName() + "_Assessment.zip";

        File outZipFile = new File(outputFolder, zipFileName);
        FileOutputStream dest = null;
        try {

            outZipFile.createNewFile();
            dest = new FileOutputStream(outZipFile);


            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            for (File file : filesList) {
                // Null and zero-length files are skipped, so an attachment that was never written
                // adds no entry.
                if ( null != file && file.length() > 0) {

                    FileInputStream in = new FileInputStream(file);

                    // Only the bare file name is stored, so two inputs with the same name make the
                    // second putNextEntry throw. The catch below then gives no archive.
                    ZipEntry entry = new ZipEntry(file.getName());
                    System.out.println("Zipping the file: " + file.getName());
                    out.putNextEntry(entry);

                    int count;

                    byte data[] = new byte[BUFFER];
                    // Copies in 4096-byte chunks until read returns -1 at end of file.
                    while ((count = in.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }

                    out.flush();

                    in.close();
                }

            }
            // Closing the zip stream writes the archive's central directory and also closes dest;
            // the extra close in finally then has no effect.
            out.close();
            System.out.println("Done... Zipped the files...");

            return outZipFile;
        } catch (Throwable e) {
            FirebasePostException.POSTEXCEPTION(e);
        } finally {
            // Must always close the stream
            if (dest != null) {
                try {
                    dest.close();
                } catch (Throwable closeError) {
                    FirebasePostException.POSTEXCEPTION(closeError);
                }
            }
        }
        // Reached after any failure: a partial or empty archive is no report.
        return null;
    }

    /**
     * Copies src byte for byte into dst, creating dst or truncating an existing one. A missing src
     * throws IOException to the caller, and any copy failure in doInBackground other than the XML
     * step ends the report with null.
     */
    public void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of file, and it never returns 0 here because the buffer is not
        // empty.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Collects the report in the app folder's report paths: notes on the device and the session,
     * the saved session file and its XML, a copy of the database and the app log; then zips them.
     * Returns null when the report cannot be made.
     */
    @Override
    protected File doInBackground(Void... voids) {
        try {
            File logFolder = new File(StoragePath.getBaseAppFolder(), Constant.REPORT_PATHS_ASSESSMENT_LOG);
            File dbFolder = new File(StoragePath.getBaseAppFolder(), Constant.REPORT_PATHS_ASSESSMENT_DATABASE);
            File xmlFolder = new File(StoragePath.getBaseAppFolder(), Constant.REPORT_PATHS_ASSESSMENT_XML);
            File zipFolder = new File(StoragePath.getBaseAppFolder(), Constant.REPORT_PATHS_ZIP);
            // The result of mkdirs is not checked, so folders that already exist are fine.
            for (File folder : new File[]{logFolder, dbFolder, xmlFolder, zipFolder}) {
                folder.mkdirs();
            }
            String name = filePrefix + session.getId() + "_" + session.getFormName();

            updateMessage("Collecting the assessment details.");
            notesFile = new File(logFolder, name + "_notes.txt");
            // Deleting first makes the append-only appendLine start from an empty file instead of
            // adding to an earlier run's notes.
            notesFile.delete();
            appendLine(getDeviceInfo(), notesFile);
            appendLine("Form= " + session.getFormName() + " Status= " + session.getAssessmentStatus() + " Started= " + session.getStartTime()
                    + " Supervisor= " + session.getSupervisor_name() + " File= " + session.getObject_path(), notesFile);
            attachments.add(notesFile);

            // String.valueOf turns a null path into the text "null", so a missing path fails the
            // exists check below instead of throwing.
            File objectFile = new File(String.valueOf(session.getObject_path()));
            if (objectFile.exists()) {
                dataFile = new File(xmlFolder, name + ".data");
                copyFile(objectFile, dataFile);
                attachments.add(dataFile);
                // An XML failure is recorded in the notes and does not stop the report; the .data
                // copy stays attached.
                try {
                    AssessmentSession savedSession = SaveAssessmentObjectToMemory.loadData(activity, objectFile.getPath());
                    xmlFile = new File(xmlFolder, name + ".xml");
                    // Relies on onPreExecute having created xmlConverter; without it this line
                    // throws, and the catch below records that in the notes.
                    xmlConverter.getXMLGENERATION(xmlFile, new CategoryStore(savedSession.getFormId()).getCategories(), savedSession, new AccidentAssessmentModel());
                    attachments.add(xmlFile);
                } catch (Exception e) {
                    appendLine("XML not generated: " + e, notesFile);
                }
            }

            updateMessage("Copying the database.");
            dbFile = new File(dbFolder, name + "_" + Constant.DB_NAME);
            // Failure to copy the database goes to the outer catch, so no archive is made.
            copyFile(activity.getDatabasePath(AppDatabase.getInstance().getDbHelper().getDatabaseName()), dbFile);
            attachments.add(dbFile);

            logFile = new File(logFolder, name + "_log.txt");
            logFile.delete();
            try {
                // -d dumps the current buffer and exits, and -t 2000 limits it to the last 2000
                // lines, so reading to end of stream finishes.
                Process logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", "2000"});
                BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
                StringBuilder log = new StringBuilder();
                for (String line; (line = reader.readLine()) != null; ) {
                    log.append(line).append('\n');
                }
                reader.close();
                appendLine(log.toString(), logFile);
                attachments.add(logFile);
            } catch (IOException e) {
                // Only an IOException is handled here; the report continues without a log
                // attachment.
                appendLine("Log not read: " + e.getMessage(), notesFile);
            }

            updateMessage("Zipping the report.");
            // Attachments are zipped in the order notes, data, XML, database, log, skipping the
            // ones not created.
            return zipFiles(attachments, zipFolder);
        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(File zipFile) {
        super.onPostExecute(zipFile);
        if(zipFile!=null)
        {
            // Both network checks must pass before an upload is attempted.
            if (commonHelper.checkInternetConnection() && commonHelper.isOnline()) {
                try {
                    S3Uploader s3 = new S3Uploader(activity, zipFile, new TransferListener() {
                        @Override
                        public void onStateChanged(int id, TransferState newState) {
                            if (TransferState.COMPLETED.equals(newState)) {

                                // This dismisses the horizontal dialog created below, because the
                                // field is reassigned before the upload is started.
                                progressDialog.dismiss();
                                Toast.makeText(activity, "It is uploaded completely.We will contact you soon.!", Toast.LENGTH_LONG).show();

                            }
                        }

                        @Override
                        public void onProgressChanged(int id, long current, long total) {
                            // For example, 512 of 2048 bytes gives 0.25, then 25 percent; with 0
                            // of 0 the division yields NaN and the int cast gives 0.
                            float percentage = (float) current / (float) total;
                            percentage *= 100;
                            progressDialog.setProgress((int) percentage);
                            Log.d("percentage", percentage + "");
                        }

                        @Override
                        public void onError(int i, Exception e) {
                            FirebasePostException.POSTEXCEPTION(e);
                            progressDialog.dismiss();
                            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                    // Dismisses the spinner from onPreExecute before the field is replaced by the
                    // percentage dialog.
                    progressDialog.dismiss();
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMessage("Reporting "+session.getFormName()+" Assessment.");
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setMax(100);
                    progressDialog.show();
                    // The upload starts only after the new dialog is shown, so listener callbacks
                    // update the percentage dialog.
                    s3.uploadFile();
                }catch (Throwable e)
                {
                    FirebasePostException.POSTEXCEPTION(e);
                    // If the uploader cannot be created, this dismisses the spinner. If the upload
                    // fails to start, it dismisses the percentage dialog.
                    progressDialog.dismiss();
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                progressDialog.dismiss();
                Toast.makeText(activity, "please check your network settings!!", Toast.LENGTH_LONG).show();
            }
        }
        else {
            progressDialog.dismiss();
            Toast.makeText(activity, "Execution failed..", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Returns one line such as " manufacturer= X MODEL= Y Build.VERSION.SDK_INT= 30", with a
     * leading space. A null manufacturer or model leaves its value empty.
     */
    public String getDeviceInfo()
    {
        StringBuilder builder=new StringBuilder();
        if(Build.MANUFACTURER!=null)
            builder.append(" manufacturer= "+Build.MANUFACTURER);
        else
            builder.append(" manufacturer= ");
        if(Build.MODEL!=null)
            builder.append(" MODEL= "+Build.MODEL);
        else
            builder.append(" MODEL= ");
        builder.append(" Build.VERSION.SDK_INT= "+Build.VERSION.SDK_INT);
        return builder.toString();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity);
        xmlConverter=new XmlConverter(activity);
        // Clearing here keeps the list to the files this run creates.
        attachments.clear();
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Reporting "+session.getFormName()+" Assessment.");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Sets the dialog text on the UI thread through runOnUiThread, since doInBackground calls this
     * from the worker thread. The message is final so the Runnable can capture it.
     */
    public void updateMessage(final String message)
    {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(message);
            }
        });
    }
}
