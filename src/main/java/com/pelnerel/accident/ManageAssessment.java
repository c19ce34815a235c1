/*
 * Lists the assessment sessions that are waiting for upload or being uploaded, and lets the user
 * select one to review, delete, update or submit. Tapping a row sets selectedSession and
 * selectedIndex, and these decide which menu actions are visible. Most actions first load the
 * chosen session from storage into the shared MainActivity.currentSession and reload its form's
 * categories into CategoryStore.categories. Submitting runs validateCategories, then
 * checkMandatoryQuestions, then two internet checks, then DateCheckTask, which compares the device
 * date with a server date before it hands an intent to SubmitService. The activity binds to
 * SubmitService and listens for broadcasts that dismiss the progress dialog or refresh the list.
 */
package com.pelnerel.accident;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.pelnerel.accident.amazon_s3.SubmitService;
import com.pelnerel.accident.recommendationemail.RecommendationEmailActivity;
import com.pelnerel.accident.softobiz.AsynNdServices.SoapHandler;
import com.pelnerel.accident.softobiz.AsynNdServices.checkPrivilegesAsyncTaskClass;
import com.pelnerel.accident.softobiz.model.AccidentAssessmentForm;
import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.pelnerel.accident.softobiz.model.CategoryModel;
import com.pelnerel.accident.softobiz.utilities.CommonClass;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;
import com.pelnerel.accident.softobiz.utilities.SaveAssessmentObjectToMemory;

import app.assessment.ui.AssessmentListAdapter;
import app.login.EmailDialogFragment;
import app.storage.AccidentDbHelper;
import app.storage.AppDatabase;
import app.storage.CategoryStore;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

@SuppressLint("SourceLockedOrientationActivity")
public class ManageAssessment extends AppCompatActivity implements ServiceConnection, EmailDialogFragment.EmailDialogListener {

    /**
     * The highlighted row view, kept so that its background can be reset to white when another row
     * is tapped.
     */
    View selectedView;
    /**
     * The index of the selected row, or -1 when nothing is selected. While it is -1,
     * onPrepareOptionsMenu hides all four row actions, and refreshList sets it back to -1 on every
     * reload. It is static, so its value is shared by every instance of this activity.
     */
    public static int selectedIndex = -1;
    private AccidentDbHelper assessmentRepository;
    private SharedPreferences prefs;
    private ListView assessmentList;
    private TextView emptyView;

    /**
     * The list row chosen by the last tap. Review, update, submit and the submit intents all read
     * its id, form id and object path.
     */
    AssessmentSession selectedSession;
    private ArrayList<AssessmentSession> assessments;
    private AssessmentListAdapter assessmentAdapter;
    /**
     * Stays null until onServiceConnected runs. startSubmit checks it to decide whether to call
     * the running service directly or to start and bind the service first.
     */
    SubmitService submitService;
    /**
     * Created once and reused by showProgressDialog; in this class it is dismissed only by the
     * ACTION_DISABLE_PROGRESS broadcast.
     */
    private ProgressDialog progressDialog;

    /**
     * Copies the not-applicable flags from currentSession's unused groups onto the loaded
     * categories. Each matching uses the group id, compared without case, and the loop breaks
     * after the first category that matches. The method must run after CategoryStore has loaded
     * the session's form, which is why loadSessionFromStorage calls it only after a successful
     * load.
     */
    private void applyNotApplicableGroups() {
        if (MainActivity.currentSession.getUnusedGroups() != null) {
            String groupId = "";
            for (int i = 0; i < MainActivity.currentSession.getUnusedGroups().size(); i++) {
                if (MainActivity.currentSession.getUnusedGroups().get(i).isNotApplicable()) {
                    groupId = MainActivity.currentSession.getUnusedGroups().get(i).getCategoryId();
                }
                if (!groupId.isEmpty()) {
                    for (int j = 0; j < CategoryStore.categories.size(); j++) {
                        if (groupId.equalsIgnoreCase(CategoryStore.categories.get(j)
                                .getCategoryGroupId())) {
                            CategoryStore.categories.get(j).setNotApplicable(true);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads the selected session and then records, on that session, every category group that
     * none of its event sessions use. The method returns true only when the action is "SUBMIT" and
     * no unused group remains that is not marked NA and has the flag "false"; any other action
     * always returns false. Any throwable is reported, shown as an error dialog, and makes the
     * method return false.
     */
    private boolean validateCategories(String action) {
        try {
            loadSessionFromStorage();
            AssessmentSession session = MainActivity.currentSession;
            // The distinct group ids that the session's event sessions already use; the contains
            // check keeps duplicates out.
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < session.getEventSessions().size(); i++) {
                if (!ids.contains(session.getEventSessions().get(i).getCategoryGroup()
                        .getCategoryGroupId())) {
                    ids.add(session.getEventSessions().get(i).getCategoryGroup()
                            .getCategoryGroupId());
                }
            }
            List<CategoryModel> unusedModelList = new ArrayList<>();
            List<String> unusedIds = new ArrayList<>();
            List<String> mandatoryIds = new ArrayList<>();
            for (int i = 0; i < CategoryStore.categories.size(); i++) {
                // Example: categories A, B and C, with event sessions that use only A, B marked
                // NA, and C not NA with the flag "false". Then mandatoryIds holds [C], and the
                // unused list holds B (NA) and C. If the flag is null, equalsIgnoreCase throws,
                // and the catch below turns that into the error dialog.
                if (!ids.contains(CategoryStore.categories.get(i).getCategoryGroupId()) &&
                        !CategoryStore.categories.get(i).isNotApplicable() &&
                        CategoryStore
                                .categories.get(i).getHasMandatoryQuestion().equalsIgnoreCase("false")) {
                    mandatoryIds.add(CategoryStore.categories.get(i).getCategoryGroupId());
                }
                // Every group that no event session uses goes into the unused list, whether or not
                // it is marked NA, and it keeps its NA flag.
                if (!ids.contains(CategoryStore.categories.get(i).getCategoryGroupId())) {
                    CategoryModel model = new CategoryModel();
                    model.setNotApplicable(false);
                    if (CategoryStore.categories.get(i).isNotApplicable()) {
                        model.setNotApplicable(true);
                    }
                    model.setCategoryId(CategoryStore.categories.get(i).getCategoryGroupId());
                    unusedModelList.add(model);
                    unusedIds.add(CategoryStore.categories.get(i).getCategoryGroupId());
                }
            }
            if (unusedModelList.size() > 0) {
                // The full list of unused ids is attached only to the first model.
                unusedModelList.get(0).setIds(unusedIds);
            }
            // Stored on the shared session, where applyNotApplicableGroups later reads it back to
            // restore NA flags on the categories.
            session.setUnusedGroups(unusedModelList);

            System.out.println(mandatoryIds.size());

            // When groups are still pending, the dialog sends the user to AssessmentActivity to
            // mark them, and the method falls through to return false.
            if (action.equalsIgnoreCase("SUBMIT")) {
                if (mandatoryIds.size() > 0) {
                    showNotApplicableDialog("Please review and mark all unused categories as NA");
                } else {
                    return true;
                }
            }
        } catch (Throwable throwable) {
            FirebasePostException.POSTEXCEPTION(throwable);
            showError(getString(R.string.somethingWentText));
        }
        return false;
    }

    /**
     * A plain error dialog; its button only dismisses it.
     */
    private void showError(String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error");
        builder.setMessage(error);
        builder.setPositiveButton("Okay",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Reconfigures the one reused dialog on every call. It cannot be cancelled by the back key or
     * by a touch outside, so it stays on screen until the service broadcasts
     * ACTION_DISABLE_PROGRESS.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Preparing Assessment for submission Please Wait...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.show();
    }

    /**
     * Shows the progress dialog, then passes the intent to the bound service if there is one.
     * Otherwise it starts SubmitService with that intent and binds to it, so that later submits
     * can call startUploading directly once onServiceConnected has set submitService.
     */
    public void startSubmit(Intent intent) {
        showProgressDialog();
        if (submitService != null) {
            submitService.startUploading(intent);
        } else {
            //service not present, start it
            intent.setClass(ManageAssessment.this, SubmitService.class);
            // From Android O onward a service started from the app must be started as a foreground
            // service, so startForegroundService is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            Intent bindIntent = new Intent(this, SubmitService.class);
            bindService(bindIntent, this, BIND_AUTO_CREATE);
        }
    }

    /**
     * Called back by EmailDialogFragment when the user confirms. It submits the selected session
     * with only its id and video flag, and no mailing lists.
     */
    @Override
    public void onConfirmSubmit() {
        Intent intent = new Intent();
        intent.putExtra(SubmitService.KEY_ID, selectedSession.getId());
        intent.putExtra(SubmitService.VideoReq, selectedSession.isVideoRequested());
        startSubmit(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Request code 800 matches the RecommendationEmailActivity launch in DateCheckTask, so
            // this branch resumes a submission that waited for the recipient lists. Other results,
            // such as the one from the date settings screen, are ignored.
            if (requestCode == 800) {
                if (data != null) {

                    ArrayList managerList = data.getParcelableArrayListExtra(
                            "KEY_MANAGER_LIST_TO_MAIL");
                    ArrayList groupUserList = data.getParcelableArrayListExtra(
                            "KEY_GROUP_USER_LIST_TO_MAIL");

                    // Submission starts only when at least one of the two lists came back. If both
                    // are null, no progress dialog is shown and nothing is uploaded.
                    if (managerList != null || groupUserList != null) {

                        String body = data.getStringExtra("KEY_EMAIL_BODY_MESSAGE");

                        Intent intent = new Intent();
                        intent.putExtra(SubmitService.KEY_ID, selectedSession.getId());
                        intent.putExtra(SubmitService.VideoReq,
                                selectedSession.isVideoRequested());
                        intent.putParcelableArrayListExtra("KEY_MANAGER_LIST_TO_MAIL", managerList);
                        intent.putParcelableArrayListExtra("KEY_GROUP_USER_LIST_TO_MAIL",
                                groupUserList);
                        intent.putExtra("KEY_EMAIL_BODY_MESSAGE", body);
                        startSubmit(intent);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage_assessment);

        // Tablets are locked to landscape and small screens to portrait.
        if (!MainActivity.isSmallScreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Only built here; registration happens in onResume.
        statusFilter = new IntentFilter();
        statusFilter.addAction(SubmitService.ACTION_DISABLE_PROGRESS);
        statusFilter.addAction("ASSESSMENT_SUBMIT_STATUS_CHANGE");
        assessmentRepository = AppDatabase.getInstance().getAccidentDbHelper();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Initialize list of assessments
        assessments = new ArrayList<>();
        emptyView = findViewById(R.id.tv_noAssessments);
        assessmentList = findViewById(R.id.listView_assessments);
        // Moves the highlight to the tapped row, records its position and session, and invalidates
        // the menu so that onPrepareOptionsMenu shows the actions that fit the session's status.
        assessmentList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (selectedView != null) {
                    selectedView.setBackgroundColor(Color.WHITE);
                }
                selectedView = view;
                view.setBackgroundColor(getResources().getColor(R.color.android_blue_light));
                selectedIndex = position;
                // Guards against a tap arriving while the list is empty.
                if (assessments != null && assessments.size() > 0) {
                    selectedSession = assessments.get(position);
                    invalidateOptionsMenu();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(statusReceiver);
        // Unbinds only while a connection exists, because unbinding a connection that is not bound
        // throws IllegalArgumentException.
        if (isBound) {
            isBound = false;
            unbindService(this);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.manage_assessment, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent review;
        switch (item.getItemId()) {
            // Loads the selected session into currentSession, opens AssessmentActivity with the
            // "MANAGE" extra, and finishes this screen. A load failure shows the error dialog
            // instead.
            case R.id.action_Review:
                try {
                    loadSessionFromStorage();
                    review = new Intent(ManageAssessment.this,
                            AssessmentActivity.class);
                    review.putExtra("MANAGE", "");
                    startActivity(review);
                    finish();
                } catch (Throwable throwable) {
                    FirebasePostException.POSTEXCEPTION(throwable);
                    showError(getString(R.string.somethingWentText));
                }
                break;

            case R.id.action_recycleBin:
                startActivity(new Intent(this,
                        RecycleBin.class));
                break;
            case R.id.action_pelnerel:
                try {
                    // The address comes from the "WebSiteURL" preference. When that is unset, it
                    // falls back to a system property and then to a built-in default.
                    String url = prefs.getString("WebSiteURL", System.getProperty("accident.portal.default", "https://www.google.com"));
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(url));
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast toast = Toast
                            .makeText(
                                    this,
                                    "Unable to open the Pelnerel Manager URL. "
                                            + "Check that it has been configured correctly in Preferences.",
                                    Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                // Returns here, so the superclass handler is skipped only for this item.
                return true;

            case R.id.action_update_supervisor:
                // Loads the selected session and its form's categories before UpdatePreAssessment
                // opens. A row with no object path does nothing.
                if (selectedSession.getObject_path() != null) {
                    try {
                        MainActivity.currentSession = SaveAssessmentObjectToMemory.loadData(this, selectedSession.getObject_path());
                        MainActivity.currentSession.setId(selectedSession.getId());
                        MainActivity.currentSession.setObject_path(selectedSession.getObject_path());
                        new CategoryStore(selectedSession.getFormId()).load();
                        Intent intent = (new Intent(ManageAssessment.this,
                                UpdatePreAssessment.class));
                        startActivity(intent);
                    } catch (Throwable throwable) {
                        FirebasePostException.POSTEXCEPTION(throwable);
                        showError(getString(R.string.somethingWentText));
                    }
                }
                break;

            // The selected row is loaded into MainActivity.currentSession first, because
            // confirmDelete saves currentSession, not the list row, with status "DELETED". If
            // loading fails, nothing is deleted; a row with no object path is read back from the
            // database instead.
            case R.id.delete:
                AssessmentSession assessment = assessments.get(selectedIndex);
                if (assessment.getObject_path() != null) {
                    try {
                        MainActivity.currentSession = SaveAssessmentObjectToMemory.loadData(this, assessment.getObject_path());
                        MainActivity.currentSession.setId(assessment.getId());
                        MainActivity.currentSession.setObject_path(assessment.getObject_path());
                    } catch (Throwable throwable) {
                        showError(getString(R.string.somethingWentText));
                        break;
                    }
                } else {
                    MainActivity.currentSession = assessmentRepository.getSessionById(assessment.getId());
                }
                // The form title is used only for the confirmation message, and selectedIndex
                // tells confirmDelete which list row to remove.
                String title = assessmentRepository.findFormById(
                        assessment.getFormId()).getTitle();
                confirmDelete(title, selectedIndex);
                break;
            case R.id.submit:
                // Each step shows its own message and stops the chain when it fails.
                // validateCategories also loads currentSession, and checkMandatoryQuestions
                // depends on that load. The connectivity check and the working-connection check
                // both show the same toast when they fail.
                if (validateCategories("SUBMIT")) {
                    if (checkMandatoryQuestions()) {
                        if (CommonClass.checkInternet(this)) {
                            if (CommonClass.isInternetWorking()) {
                                DateCheckTask dateCheckTask = new DateCheckTask(this);
                                dateCheckTask.execute();
                            } else {
                                CommonClass.DisplayToast(this, "Check Internet Connection");
                            }
                        } else {
                            CommonClass.DisplayToast(this, "Check Internet Connection");
                        }
                    }
                }
                break;

        }
        // All cases except the website item also pass the selection on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.action_Review);
        MenuItem menuItemSubmit = menu.findItem(R.id.submit);
        MenuItem deleteItem = menu.findItem(R.id.delete);
        MenuItem syncItem = menu.findItem(R.id.action_update_supervisor);

        // With no selection, every row action is hidden. A session whose status is not in either
        // list below keeps the visibility that the menu resource gives it.
        if (selectedIndex == -1) {
            menuItem.setVisible(false);
            menuItemSubmit.setVisible(false);
            deleteItem.setVisible(false);
            syncItem.setVisible(false);

        } else if (selectedSession != null) {

            // Finished or failed uploads can be reviewed, resubmitted, deleted or updated. While a
            // submission is running or waiting for a connection, all four actions are hidden.
            if (selectedSession.getAssessmentStatus().equals("COMPLETED") ||
                    selectedSession.getAssessmentStatus().equals("ERROR") ||
                    selectedSession.getAssessmentStatus().equals("UPLOADING")) {
                menuItem.setVisible(true);
                menuItemSubmit.setVisible(true);
                deleteItem.setVisible(true);
                syncItem.setVisible(true);
            } else if (selectedSession.getAssessmentStatus().equals("SUBMITTING") ||
                    selectedSession.getAssessmentStatus().equals("WAITING FOR INTERNET")) {
                menuItem.setVisible(false);
                menuItemSubmit.setVisible(false);
                deleteItem.setVisible(false);
                syncItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // From API 33 a receiver must declare whether it is exported. RECEIVER_NOT_EXPORTED keeps
        // other apps from delivering these actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statusReceiver, statusFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, statusFilter);
        }
        try {
            // If the service is already running but not yet bound, this binds to it and lets
            // onServiceConnected build the list. In every other case the list is refreshed right
            // away.
            if (!isBound) {
                if (SubmitService.isSubmitServiceRunning()) {
                    Intent bindIntent = new Intent(this, SubmitService.class);
                    bindService(bindIntent, this, BIND_AUTO_CREATE);
                } else {
                    refreshList();
                }
            } else {
                refreshList();
            }
        }
        catch (Exception e){
            FirebasePostException.POSTEXCEPTION(e);
        }

    }

    /**
     * Stores the bound service and passes it to the existing adapter, then redraws the rows. If no
     * adapter exists yet, it builds the list, which creates the adapter with this service.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        SubmitService.ServiceBinder binder = (SubmitService.ServiceBinder) service;
        submitService = binder.getService();
        isBound = true;
        if (assessmentAdapter != null) {
            assessmentAdapter.setSubmitService(submitService);
            assessmentAdapter.notifyDataSetChanged();
        } else {
            refreshList();
        }
    }

    /**
     * Leaves submitService and isBound as they are.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    /**
     * For every category whose flag is "true", at least one event session in currentSession must
     * use that category's group id, compared without case. Example: if mandatory groups X and Y
     * exist and only X was answered, Y fails the check, the alert sends the user back to
     * AssessmentActivity, and the method returns false. It reads currentSession as
     * validateCategories has just loaded it.
     */
    boolean checkMandatoryQuestions() {
        List<String> mandatoryIds = new ArrayList<>();
        for (int i = 0; i < CategoryStore.categories.size(); i++) {
            if (CategoryStore.categories.get(i).getHasMandatoryQuestion().equalsIgnoreCase(
                    "true")) {
                mandatoryIds.add(CategoryStore.categories.get(i).getCategoryGroupId());
            }
        }
        for (String groupId : mandatoryIds) {
            boolean groupPresent = false;
            for (int i = 0; i < MainActivity.currentSession.getEventSessions().size(); i++) {
                if (MainActivity.currentSession.getEventSessions().get(i).getCategoryGroup()
                        .getCategoryGroupId().equalsIgnoreCase(groupId)) {
                    groupPresent = true;
                    break;
                }
            }
            if (!groupPresent) {
                showAlert("Please review assessment for mandatory questions");
                return false;
            }
        }
        return true;
    }

    /**
     * Set true in onServiceConnected and cleared in onDestroy before unbinding. onResume also
     * checks it to avoid binding twice.
     */
    private boolean isBound = false;

    IntentFilter statusFilter;
    /**
     * ACTION_DISABLE_PROGRESS closes the submit progress dialog if it is showing. A status change
     * reloads the list from the repository.
     */
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SubmitService.ACTION_DISABLE_PROGRESS)) {
                if (getProgressDialog() != null) {
                    if (getProgressDialog().isShowing()) {
                        getProgressDialog().dismiss();
                    }
                }
            } else if (intent.getAction().equals("ASSESSMENT_SUBMIT_STATUS_CHANGE")) {
                refreshList();
            }
        }
    };

    /**
     * On confirm, this removes the row from the in-memory list and saves currentSession, not the
     * row object, with status "DELETED". refreshList then rebuilds the list from the repository.
     * Cancel leaves everything unchanged.
     */
    public void confirmDelete(String title, final int position) {
        Builder alertDialogBuilder = new Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        alertDialogBuilder.setMessage("Are you sure to delete " + title + "?");
        alertDialogBuilder.setPositiveButton("Delete",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        assessments.get(position).setAssessmentStatus("DELETED");
                        assessments.remove(position);
                        invalidateOptionsMenu();
                        MainActivity.currentSession.setAssessmentStatus("DELETED");
                        AppDatabase.getInstance().getAccidentDbHelper().updateSession(MainActivity.currentSession);
                        dialog.dismiss();
                        refreshList();
                    }
                });
        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDialogBuilder.show();
    }


    /**
     * Used by statusReceiver to reach the dialog that showProgressDialog created.
     */
    ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * Always clears the selection, so the menu returns to its hidden state. When the repository
     * returns no sessions, the list is hidden and the empty-state text is shown instead, until
     * sessions come back.
     */
    public void refreshList() {
        selectedIndex = -1;

        // The cast needs the repository to return an ArrayList; any other List type throws
        // ClassCastException.
        assessments = (ArrayList<AssessmentSession>)
                assessmentRepository.getActiveUploadSessions();

        // The adapter is built on the first call, possibly with a null service, and reused after
        // that. onServiceConnected supplies the service later.
        if (assessmentAdapter == null) {
            assessmentAdapter = new AssessmentListAdapter(
                    this, submitService, this, assessments, assessmentRepository, false);
        } else {
            assessmentAdapter.updateSessions(assessments);
        }
        // The adapter is attached only when there are rows. An empty result hides the list and
        // shows the empty-state text instead.
        if (assessmentAdapter.getCount() > 0) {
            assessmentList.setAdapter(assessmentAdapter);
            assessmentList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            assessmentList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        // Redraws the menu so that the cleared selection hides the row actions.
        invalidateOptionsMenu();
    }

    /**
     * Its button opens AssessmentActivity in review mode. Unlike showNotApplicableDialog, it
     * leaves this activity running.
     */
    public void showAlert(String message) {
        android.app.AlertDialog.Builder alertDialogBuilder = new Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        alertDialogBuilder.setTitle("Alert Message");
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setNegativeButton("ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = (new Intent(ManageAssessment.this,
                                AssessmentActivity.class));
                        intent.putExtra("MANAGE", "");
                        startActivity(intent);
                        dialog.cancel();
                    }
                });
        alertDialogBuilder.show();
    }


    /**
     * Its OK button sends the user to AssessmentActivity to mark categories as NA, and it finishes
     * this activity.
     */
    public void showNotApplicableDialog(String message) {
        android.app.AlertDialog.Builder alertDialogBuilder = new Builder(
                new ContextThemeWrapper(
                        this, android.R.style.Theme_Holo_Light_Dialog));
        alertDialogBuilder.setTitle("Mark Categories Not Applicable (NA)");
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        Intent intent = (new Intent(ManageAssessment.this,
                                AssessmentActivity.class));
                        intent.putExtra("MANAGE", "");
                        startActivity(intent);
                        finish();
                    }
                });
        alertDialogBuilder.show();
    }

    /**
     * Needs selectedSession to be non-null. A row with no object path leaves currentSession
     * unchanged. The loaded object takes the row's id and path, and NA flags are restored only
     * when the form's categories load. Any throwable is rethrown to the caller, and every caller
     * catches it.
     */
    void loadSessionFromStorage() {
        if (selectedSession.getObject_path() != null) {
            try {
                MainActivity.currentSession = SaveAssessmentObjectToMemory.loadData(this, selectedSession.getObject_path());
                if (MainActivity.currentSession != null) {
                    MainActivity.currentSession.setId(selectedSession.getId());
                    MainActivity.currentSession.setObject_path(selectedSession.getObject_path());
                    CategoryStore categoryStore = new CategoryStore(selectedSession.getFormId());
                    if (categoryStore.load() != null) {
                        applyNotApplicableGroups();
                    }
                }
            } catch (Throwable throwable) {
                throw throwable;
            }
        }
    }

    /**
     * Fetches the server's date off the main thread while a blocking spinner is shown. Then, on
     * the main thread, it either continues the submission or sends the user to the date settings
     * screen.
     */
    @SuppressWarnings("deprecation")
    private class DateCheckTask extends AsyncTask<Void, Void, String> {
        Context context;
        private ProgressDialog progress;
        /**
         * Locale.US makes sure the month abbreviations are formatted and parsed in English,
         * whatever the device locale is.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        String[] dateSplit;
        /**
         * Set in doInBackground and checked in onPostExecute, so a failed fetch skips the date
         * comparison entirely.
         */
        private Exception error = null;
        private String serverDate;
        private String serverReply;
        /**
         * Checkbox references handed over by the privileges dialog through the listener callbacks
         * below.
         */
        CheckBox reportCheckBox;
        CheckBox videoReqCheckBox;

        public DateCheckTask(Context context) {
            this.context = context;
            progress = new ProgressDialog(context);
        }

        /**
         * Reports and stores any exception, and returns the reply, which stays null when the fetch
         * fails.
         */
        protected String doInBackground(Void... urls) {
            try {
                serverReply = fetchServerDate(context);
            } catch (Exception e) {
                FirebasePostException.POSTEXCEPTION(e);
                error = e;
            }
            return serverReply;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progress.dismiss();
            // When the fetch failed, nothing happens beyond closing the spinner.
            if (error == null) {
                // The server reply is expected to start with a dd-MMM-yyyy date, followed by a
                // space and further text. Only that first token is compared.
                dateSplit = result.split(" ");
                serverDate = dateSplit[0];
                Calendar calendar = Calendar.getInstance();
                // The device time is formatted and parsed back so that the time of day is dropped,
                // and equals then compares whole days only.
                String currentDate = dateFormat.format(calendar.getTime());

                Date convertedServerDate = null;
                Date convertedDate = null;
                try {
                    convertedDate = dateFormat.parse(currentDate);

                    convertedServerDate = dateFormat.parse(serverDate);
                } catch (ParseException e) {
                    FirebasePostException.POSTEXCEPTION(e);
                }
                // The submission continues only when both dates fall on the same day. A different
                // day, or a server date that cannot be parsed, shows the toast and opens the date
                // settings.
                if (convertedServerDate != null && convertedDate.equals(convertedServerDate)) {
                    // Users who are not assessors (the flag defaults to "False") either see the
                    // email dialog, when the form's mEmployeeEmail value is "True", or submit at
                    // once. Assessors go through the privileges check instead.
                    if (getPrefs().getString("isAssessor", "False")
                            .equalsIgnoreCase("False")) {
                        if ("True".equalsIgnoreCase(getFormFor(selectedSession
                                .getFormId()).getmEmployeeEmail())) {
                            new EmailDialogFragment().show(getSupportFragmentManager(), "dialog");
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra(SubmitService.KEY_ID, selectedSession.getId());
                            intent.putExtra(SubmitService.VideoReq, selectedSession.isVideoRequested());

                            startSubmit(intent);
                        }

                    } else {
                        // The privileges task shows its dialog with the report and video
                        // checkboxes, and calls onClick once the user confirms.
                        checkPrivilegesAsyncTaskClass checkPrivileges = new
                                checkPrivilegesAsyncTaskClass(
                                        ManageAssessment.this, getPrefs(), new
                                checkPrivilegesAsyncTaskClass.CheckBoxListener() {
                            @Override
                            public void onClick(DialogInterface aDialog, int id) {
                                // The video flag is set on selectedSession before the intents are
                                // built, so the VideoReq extra here and in onActivityResult
                                // reflects the checkbox.
                                if (videoReqCheckBox != null && videoReqCheckBox.isChecked()) {
                                    selectedSession.setVideoRequested(true);
                                }
                                // When a report is requested, the submission waits for the
                                // recipient lists from RecommendationEmailActivity (request 800)
                                // and resumes in onActivityResult.
                                if (reportCheckBox != null && reportCheckBox.isChecked()) {

                                    Intent intent = new Intent(ManageAssessment.this,
                                            RecommendationEmailActivity.class);
                                    startActivityForResult(intent, 800);
                                } else {

                                    Intent intent = new Intent();
                                    intent.putExtra(SubmitService.KEY_ID, selectedSession.getId());
                                    intent.putExtra(SubmitService.VideoReq, selectedSession
                                            .isVideoRequested());
                                    startSubmit(intent);
                                }
                            }

                            @Override
                            public void getReportCheckBox(CheckBox reportCheckBox) {
                                DateCheckTask.this.reportCheckBox = reportCheckBox;
                            }

                            @Override
                            public void getVideoReqCheckBox(CheckBox videoCheckBox) {
                                DateCheckTask.this.videoReqCheckBox = videoCheckBox;
                            }
                        });
                        checkPrivileges.execute();
                    }
                } else {
                    Toast.makeText(context,
                            "Please reset your device date and then try for form updates!",
                            Toast.LENGTH_LONG).show();
                    Intent dateTime = new Intent(Settings.ACTION_DATE_SETTINGS);
                    startActivityForResult(dateTime, 0);
                }
            }
        }

        /**
         * Shows a blocking spinner that onPostExecute dismisses.
         */
        protected void onPreExecute() {
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setMessage("Please wait...checking your device date");
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
        }

        /**
         * Calls the server's "GetDate" SOAP method with no parameters and returns its reply text.
         */
        String fetchServerDate(Context context) throws IOException, XmlPullParserException {
            SoapHandler soapHandler = new SoapHandler(context);
            return soapHandler.callSoapMethod("http://assessment-server.example/GetDate", "GetDate",
                    null);
        }
    }

    SharedPreferences getPrefs(){
        return prefs;
    }

    /**
     * Reads the form from the database singleton; DateCheckTask uses it to read the form's
     * employee-email setting.
     */
    AccidentAssessmentForm getFormFor(int id){
        return AppDatabase.getInstance().getAccidentDbHelper().findFormById(id);
    }

}
