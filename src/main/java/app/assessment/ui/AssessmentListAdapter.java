/*
 * Backs a list of assessment sessions. Each row shows the session's form name, supervisor, start
 * time and status, and the driver name read from the saved object file when the session has one.
 * Rows carry two controls. The download icon copies the saved file and writes an XML rendering
 * into a new folder on a background task. The resume button checks connectivity and then asks the
 * activity to restart a paused submission. For paused, waiting or uploading sessions, the row's
 * progress bar is attached to the matching uploader held by the submit service. The selected row
 * is highlighted from a static index that belongs to either the recycle bin or the assessment
 * screen, depending on the mode flag.
 */
package app.assessment.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerel.accident.ManageAssessment;
import com.pelnerel.accident.R;
import com.pelnerel.accident.RecycleBin;
import com.pelnerel.accident.amazon_s3.AWSUploader;
import com.pelnerel.accident.amazon_s3.SubmitService;
import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.pelnerel.accident.softobiz.model.SupervisorDetails;
import com.pelnerel.accident.softobiz.utilities.CommonClass;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;
import com.pelnerel.accident.softobiz.utilities.SaveAssessmentObjectToMemory;
import com.pelnerel.accident.softobiz.utilities.StoragePath;
import com.pelnerel.accident.softobiz.utilities.XmlConverter;

import app.storage.AccidentDbHelper;
import app.storage.CategoryStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class AssessmentListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The same list object the caller passed in. updateSessions refills it in place, so the
     * caller's list changes too.
     */
    private final ArrayList<AssessmentSession> sessions;
    private final ManageAssessment activity;
    /**
     * Chooses between recycle-bin mode and the normal manage mode. Recycle-bin mode shows no
     * status label, hides the progress bar and takes its highlight from RecycleBin.
     */
    private final boolean inRecycleBin;
    /**
     * May be null. Rows then show only the stored progress value and attach no uploader listener.
     */
    private SubmitService submitService;

    /**
     * inRecycleBin is unboxed here, so the Boolean argument must not be null.
     */
    public AssessmentListAdapter(ManageAssessment activity, SubmitService submitService, Context context, ArrayList<AssessmentSession> sessions, AccidentDbHelper dbHelper, Boolean inRecycleBin) {
        this.activity = activity;
        this.submitService = submitService;
        this.context = context;
        this.sessions = sessions;
        this.inRecycleBin = inRecycleBin;
    }

    /**
     * Runs on an AsyncTask. A spinner dialog shows before the work, and the copy and XML
     * generation happen off the main thread. The dialog is then dismissed, with a location toast
     * on success. Any exception during the work is reported, shown as a toast, and turns the
     * result into null.
     */
    @SuppressLint("StaticFieldLeak")
    private void exportSession(AssessmentSession session) {
        new AsyncTask<Void, Void, File>() {
            ProgressDialog progressDialog;

            @Override
            protected File doInBackground(Void... params) {
                File xmlFile;
                try {
                    File file;
                    file = new File(session.getObject_path());
                    InputStream in = new FileInputStream(file);
                    String folderName = session.getFormName() + System.currentTimeMillis();
                    // The folder name is the form name plus the current time in milliseconds, so
                    // repeated exports of one session land in separate folders.
                    File path = new File(StoragePath.getBaseAppFolder(), "/AccidentApp" + "/" + folderName);
                    // Make sure the path directory exists.
                    if (!path.exists()) {
                        // Make it, if it doesn't exit
                        path.mkdirs();
                    }

                    file = new File(path, session.getFormName() + System.currentTimeMillis() + ".data");
                    int length;
                    // Copies the saved object byte for byte into the new folder with a .data
                    // extension, in 8 KB chunks, until read returns -1.
                    byte[] buffer = new byte[8192];
                    OutputStream out = new FileOutputStream(file);
                    while ((length = in.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }
                    in.close();
                    out.close();

                    // The .xml is what gets returned, so the success toast shows the .xml path
                    // rather than the .data copy. It holds the session as it would be submitted.
                    xmlFile = new File(path, session.getFormName() + System.currentTimeMillis() + ".xml");
                    // Builds the XML from the form's categories, looked up by form id, and from
                    // the session reloaded from its saved path.
                    new XmlConverter(context).getXMLGENERATION(xmlFile, new CategoryStore(session.getFormId()).getCategories(),
                            SaveAssessmentObjectToMemory.loadData(context, session.getObject_path()), null);
                } catch (Exception e) {
                    FirebasePostException.POSTEXCEPTION(e);
                    // Toasts need a Looper, so the message is shown on the main thread
                    String message = e.getMessage();
                    new Handler(Looper.getMainLooper()).post(() ->
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
                    // A null result makes onPostExecute skip the location toast.
                    xmlFile = null;
                }
                return xmlFile;
            }

            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);
                // Runs on both outcomes. onPreExecute always creates the dialog first, so it is
                // not null here.
                progressDialog.dismiss();

                if (file != null) {
                    Toast.makeText(context, "Please check this location." + file.getAbsolutePath(), Toast.LENGTH_LONG).show();

                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog cannot be cancelled by back press or by a touch outside it, so the
                // user waits until the export ends.
                progressDialog = new ProgressDialog(context);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Please wait...exporting files");
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }.execute();
    }

    /**
     * The row's session travels on the icon's tag, set in getView, so one listener method serves
     * every row.
     */
    private void onExportClicked(View view) {
        exportSession((AssessmentSession) view.getTag());
    }

    /**
     * Uses a two-stage check. checkInternet runs first on the main thread and shows a toast if it
     * fails. Otherwise isInternetWorking runs in the background behind a spinner, and only a true
     * result starts the submit. A null activity makes the click do nothing.
     */
    private void onResumeClicked(final View view) {
        if (activity != null) {
            if (CommonClass.checkInternet(activity)) {
                new AsyncTask<Void, Void, Boolean>() {
                    ProgressDialog progressDialog = null;

                    @Override
                    protected void onPostExecute(Boolean internetWorking) {
                        super.onPostExecute(internetWorking);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // A null result counts as failure and shows the low bandwidth toast.
                        if (internetWorking != null && internetWorking) {
                            AssessmentSession session = (AssessmentSession) view.getTag();
                            Intent intent = new Intent();

                            // The intent carries only the session id and the resume flag, and it
                            // is handed to the activity's startSubmit.
                            intent.putExtra(SubmitService.KEY_ID, session.getId());
                            intent.putExtra(SubmitService.KEY_RESUME, true);
                            activity.startSubmit(intent);
                        } else {
                            CommonClass.DisplayToast(activity, "please check your network settings getting Low bandwidth failure");
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setMessage("Please wait...checking internet");
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                    }

                    @Override
                    protected Boolean doInBackground(Void... params) {

                        return CommonClass.isInternetWorking();
                    }
                }.execute();

            } else {
                CommonClass.DisplayToast(activity, "Check Internet Connection");
            }
        }
    }


    /**
     * Reuses the row's ViewHolder when a convertView is passed. Any visibility that a status
     * branch sets stays on the recycled row until another branch sets it again.
     */
    @Override
    @SuppressLint("StaticFieldLeak")
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.managelist_row_item, parent, false);
            holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.tv_formTitle);
            holder.supervisorName = convertView.findViewById(R.id.tvSupervisorName);
            holder.driverDetails = convertView.findViewById(R.id.tvDriverDetails);
            holder.date = convertView.findViewById(R.id.tvDate);
            holder.downloadIcon = convertView.findViewById(R.id.icon_download);
            holder.progressBar = convertView.findViewById(R.id.progressBar);
            holder.warningText = convertView.findViewById(R.id.warningTextView);
            holder.resumeButton = convertView.findViewById(R.id.resumeTextButton);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final AssessmentSession session = (AssessmentSession) getItem(position);

        holder.title.setText(session.getFormName());
        Log.e("assessmentsData", sessions.toString());

        // Rows without a saved object file hide the driver line and get no export listener or
        // status handling. The supervisor, date, status label and highlight below still apply to
        // them.
        if (session.getObject_path() != null) {
            // A recycled row may hold another session's driver line, or have it hidden.
            holder.driverDetails.setVisibility(View.VISIBLE);
            holder.driverDetails.setText("");
            try {
                // The driver name comes from the saved file, not from the list entry. If the
                // loaded copy has no path, it is given the list entry's path.
                final AssessmentSession data = SaveAssessmentObjectToMemory.loadData(context, session.getObject_path());
                if (data != null) {
                    if (data.getObject_path() == null)
                        data.setObject_path(session.getObject_path());
                    ArrayList<SupervisorDetails> supervisorDetails = data.getSupervisorDetails();
                    Log.e("size", "=" + supervisorDetails.size());
                    // Shows the value of the first supervisor detail whose type equals
                    // operators_name, ignoring case. If none matches, the line stays blank.
                    for (SupervisorDetails details : supervisorDetails) {
                        Log.e("type", details.getType());
                        if (details.getType().equalsIgnoreCase("operators_name")) {
                            holder.driverDetails.setText("Driver -" + details.getValue());
                            break;
                        }
                    }
                }

            } catch (Throwable e) {
                // Any failure here, including a null detail list, is only reported, and the row
                // still binds.
                FirebasePostException.POSTEXCEPTION(e);
            }
            holder.downloadIcon.setTag(session);
            holder.downloadIcon.setOnClickListener(this::onExportClicked);

            // A null status skips all status handling. Statuses outside these cases leave the
            // row's bar, warning and resume button unchanged.
            if (session.getAssessmentStatus() != null) {
                switch (session.getAssessmentStatus()) {
                    case "PAUSED":
                    case "WAITING FOR INTERNET":
                    case "UPLOADING":
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.warningText.setVisibility(View.GONE);

                        // Starts from the stored progress, truncated to an int. A live uploader
                        // listener can move the bar further.
                        holder.progressBar.setProgress((int) session.getUploadProgress());
                        AWSUploader uploader;
                        AWSUploader.UploaderListener listener;

                        // Looks up this session's uploader in the service's map by session id and
                        // replaces its listener. The uploader's percentage updates then go
                        // straight to this row's progress bar. With no service or no uploader, the
                        // bar keeps the stored value.
                        if (submitService != null) {
                            listener = new AWSUploader.UploaderListener() {
                                @Override
                                public void uploadStart() {

                                }

                                @Override
                                public void onProgressChanged(int uploadingPercentage) {
                                    holder.progressBar.setProgress(uploadingPercentage);
                                }

                            };

                            uploader = submitService.getUPLOADER_HASH_MAP().get(session.getId());
                            if (uploader != null) {
                                uploader.setUploaderListener(listener);
                            }
                        }

                        // Only PAUSED rows show the resume button, tagged with the session for
                        // onResumeClicked.
                        if (session.getAssessmentStatus().equals("PAUSED")) {
                            holder.resumeButton.setVisibility(View.VISIBLE);
                            holder.resumeButton.setTag(session);
                            holder.resumeButton.setOnClickListener(this::onResumeClicked);
                        } else {
                            holder.resumeButton.setVisibility(View.GONE);
                        }
                        break;
                    case "COMPLETED":
                        holder.progressBar.setVisibility(View.GONE);
                        holder.warningText.setVisibility(View.GONE);
                        holder.resumeButton.setVisibility(View.GONE);
                        break;
                    // Shows the bar without setting its progress.
                    case "SUBMITTING":
                        holder.resumeButton.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.warningText.setVisibility(View.GONE);
                        break;
                    case "ERROR":
                        // ERROR shows the session's error message without progress bar or resume
                        // button.
                        holder.progressBar.setVisibility(View.GONE);
                        holder.resumeButton.setVisibility(View.GONE);
                        holder.warningText.setVisibility(View.VISIBLE);
                        holder.warningText.setText(session.getErrorMessage());
                        break;
                    // SUBMITTED changes only the warning text. The progress bar and resume button
                    // keep whatever this row view last had.
                    case "SUBMITTED":
                        holder.warningText.setVisibility(View.GONE);
                        break;
                }
            }
        } else {
            holder.driverDetails.setVisibility(View.GONE);
        }
        holder.supervisorName.setText("Supervisor -" + session.getSupervisor_name());
        holder.date.setText(session.getStartTime());

        // Normal mode shows the status upper-cased in parentheses, so paused becomes (PAUSED). The
        // status must be non-null here.
        if (!inRecycleBin) {
            holder.status = convertView.findViewById(R.id.tvStatus);
            holder.status.setText("(" + session.getAssessmentStatus().toUpperCase() + ")");
        }
        // The highlight comes from a static index: RecycleBin.selectedPosition in bin mode,
        // ManageAssessment.selectedIndex otherwise. Every other row is reset to white, because row
        // views are reused.
        if (inRecycleBin) {
            holder.progressBar.setVisibility(View.GONE);
            if (position == RecycleBin.selectedPosition) {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.android_blue_light));
            } else {
                convertView.setBackgroundResource(android.R.color.white);
            }
        } else {
            if (position == ManageAssessment.selectedIndex) {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.android_blue_light));
            } else {
                convertView.setBackgroundResource(android.R.color.white);
            }
        }
        return convertView;

    }

    /**
     * Refills the list held since construction, which is the caller's own list, then asks the list
     * view to redraw.
     */
    public void updateSessions(ArrayList<AssessmentSession> sessions) {
        this.sessions.clear();
        this.sessions.addAll(sessions);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return sessions.size();
    }

    @Override
    public Object getItem(int position) {
        return sessions.get(position);
    }

    /**
     * The position doubles as the id, so ids change when updateSessions reorders the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Affects only rows bound after the call. Rows already bound keep the uploader listeners they
     * were given.
     */
    public void setSubmitService(SubmitService submitService) {
        this.submitService = submitService;
    }

    /**
     * Caches a row's child views on the row's tag, so findViewById runs once per inflated row.
     * status is filled only in normal mode.
     */
    static private class ViewHolder {
        TextView title;
        TextView date;
        TextView status;
        TextView supervisorName;
        TextView driverDetails;
        ImageView downloadIcon;
        ProgressBar progressBar;
        TextView warningText;
        TextView resumeButton;
    }
}
