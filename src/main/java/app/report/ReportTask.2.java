package app.report;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.pelnerel.accident.softobiz.utilities.CommonClass;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;
import com.pelnerel.accident.softobiz.utilities.XmlConverter;
import java.io.File;
import java.util.ArrayList;

// Background task that reports an assessment and uploads the resulting file,
// showing progress and status messages to the user.
public class ReportTask extends AsyncTask<Void, Void, File> {
    Activity activity;
    AssessmentSession session;
    File archiveFile,notesFile,imageFile;
    CommonClass commonHelper;
    private final String filePrefix;
    ArrayList<File> attachments;
    XmlConverter xmlConverter;
    private ProgressDialog progressDialog;
    @Override
    protected void onPostExecute(File zipFile) {
        super.onPostExecute(zipFile);
        // A null result means the background step produced no file, so only the spinner is closed
        // and a failure toast is shown.
        if(zipFile!=null)
        {
            // Both connectivity checks must pass before an upload is attempted.
            if (commonHelper.checkInternetConnection() && commonHelper.isOnline()) {
                try {
                    S3Uploader s3 = new S3Uploader(activity, zipFile, new TransferListener() {
                        @Override
                        public void onStateChanged(int id, TransferState newState) {
                            // Only COMPLETED closes the dialog; other states leave it showing.
                            if (TransferState.COMPLETED.equals(newState)) {

                                progressDialog.dismiss();
                                Toast.makeText(activity, "It is uploaded completely.We will contact you soon.!", Toast.LENGTH_LONG).show();

                            }
                        }

                        @Override
                        public void onProgressChanged(int id, long current, long total) {
                            // Converts bytes to a 0–100 value, e.g. 512 of 2048 gives 25; the int
                            // cast truncates, so 99.9 shows as 99.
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
                    // Replaces the spinner with a horizontal bar; the listener reads the field
                    // when it fires, so its callbacks act on this new dialog.
                    progressDialog.dismiss();
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMessage("Reporting "+session.getFormName()+" Assessment.");
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    // Matches the 0–100 scale computed in onProgressChanged.
                    progressDialog.setMax(100);
                    progressDialog.show();
                    s3.uploadFile();
                }catch (Throwable e)
                {
                    FirebasePostException.POSTEXCEPTION(e);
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
     * A null manufacturer or model leaves its label with an empty value.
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
        // Not cancelable, so the user cannot close it while the report is being built.
        progressDialog = new ProgressDialog(activity);
        xmlConverter=new XmlConverter(activity);
        // Clears files from an earlier run; attachments must already be non-null.
        attachments.clear();
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Reporting "+session.getFormName()+" Assessment.");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * May be called off the UI thread, so the dialog update is posted to it.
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
