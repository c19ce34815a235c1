/*
 * Uploads one assessment session's file to S3 through the AWS transfer utility and mirrors the
 * transfer's state into a notification, the session's database row and a status broadcast sent
 * through SubmitService. A constructor stores the service, preferences and session, then builds
 * the S3 client, transfer utility and notification builder. startUploadingJob followed by
 * startXmlUploading begins a transfer, while restartJOB and gettingConnectivityAgain resume one by
 * its transfer id. The transfer utility calls back into onStateChanged, onProgressChanged and
 * onError, which choose the notification and session status to show. jobID, uploadObserver and
 * isPaused are shared between these callbacks and the resume methods.
 */
package com.pelnerel.accident.amazon_s3;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.HttpMethod;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.pelnerel.accident.softobiz.utilities.CommonClass;
import com.pelnerel.accident.softobiz.utilities.Constant;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;
import com.pelnerel.accident.softobiz.utilities.NotificationUtil;

import app.storage.AppDatabase;

import java.io.File;
import java.net.URL;
import java.util.Date;

public class AWSUploader implements TransferListener {

    /**
     * Together with tryCount, caps automatic resumes. tryCount starts at 1 and
     * gettingConnectivityAgain raises it before comparing, so with a cap of 10 it resumes on
     * tryCount 2 through 10 (nine times) and gives up on the call that reaches 11.
     */
    int maxTryCount = 10;
    int tryCount = 1;
    /**
     * Transfer utility id of the current upload. It is set when the upload starts, passed to the
     * seven-argument constructor for resuming, and refreshed from the id given to the callbacks.
     */
    int jobID;
    /**
     * Set by onError once it pauses the transfer, so the PAUSED state that this pause produces is
     * not also treated as a network wait in onStateChanged.
     */
    boolean isPaused = false;
    File mFile;
    /**
     * Shared progress notification, built in settingInitialize and reused by every notification
     * method except completed, which builds its own.
     */
    NotificationCompat.Builder mNotificationAssessmentBuilder;
    // For Amazon Web Services
    private TransferUtility mTransferUtility;
    private BasicAWSCredentials credentials;
    UploaderListener mUploaderListener;
    Context mContext;
    AmazonS3Client mS3Client;
    SubmitService mSubmitService;
    private TransferObserver uploadObserver;
    SharedPreferences mPreference;
    CommonClass mCommonClass;
    public Intent mSubmitStatusIntent;
    AssessmentSession mAssessmentSession;
    NotificationManager mNotificationManager;

    public AWSUploader() {
    }

    /**
     * The two constructors differ only in setting jobID. Both end in settingInitialize, which
     * creates the client, transfer utility, context and notification builder that later calls use.
     * The no-argument constructor sets none of these.
     */
    public AWSUploader(SharedPreferences mPreference, SubmitService mSubmitService, CommonClass mCommonClass, Intent mSubmitStatusIntent, AssessmentSession mAssessmentSession, NotificationManager mNotificationManager) {
        this.mPreference = mPreference;
        this.mSubmitService = mSubmitService;
        this.mCommonClass = mCommonClass;
        this.mSubmitStatusIntent = mSubmitStatusIntent;
        this.mAssessmentSession = mAssessmentSession;

        this.mNotificationManager = mNotificationManager;
        settingInitialize();
    }

    public AWSUploader(SharedPreferences mPreference, SubmitService mSubmitService, CommonClass mCommonClass, Intent mSubmitStatusIntent, AssessmentSession mAssessmentSession, NotificationManager mNotificationManager, int jobId) {
        this.mPreference = mPreference;
        this.mSubmitService = mSubmitService;
        this.mCommonClass = mCommonClass;
        this.mSubmitStatusIntent = mSubmitStatusIntent;

        this.mAssessmentSession = mAssessmentSession;
        this.mNotificationManager = mNotificationManager;
        this.jobID = jobId;
        settingInitialize();
    }

    /**
     * Builds its own client from the stored keys, replacing the credentials and client fields, and
     * signs a GET request for the given key in Constant.AWS_APP_BUCKET rather than the service's
     * upload bucket. Returns null on any exception.
     */
    public URL getPreSignedUrl(SharedPreferences mPreference, String name) {
        credentials =
                new BasicAWSCredentials(
                        mPreference.getString("awsKey", ""),
                        mPreference.getString("secretKey", ""));

        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setMaxConnections(20);
        clientConfiguration.setMaxErrorRetry(6);
        clientConfiguration.setProtocol(Protocol.HTTPS);
        clientConfiguration.setConnectionTimeout(200000);
        clientConfiguration.setSocketTimeout(55000);


        mS3Client =
                createS3Client(credentials, clientConfiguration);

        try {
            Date expiration = new Date();
            long msec = expiration.getTime();
            msec += 1000 * 60 * 60; // 1 hour.
            expiration.setTime(msec);

            System.out.println("Generating pre-signed URL.");
            GeneratePresignedUrlRequest generatePresignedUrlRequest =
                    new GeneratePresignedUrlRequest(Constant.AWS_APP_BUCKET, name);
            generatePresignedUrlRequest.withMethod(HttpMethod.GET);
            generatePresignedUrlRequest.withExpiration(expiration);

            return mS3Client.generatePresignedUrl(generatePresignedUrlRequest);

        } catch (AmazonServiceException exception) {
            exception.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Called when connectivity returns. It acts only when a transfer exists and is in one of the
     * five stalled states that isInProgress counts as not in progress. Each call counts one try:
     * within the limit it resumes the transfer, attaches this listener to the returned observer so
     * callbacks keep arriving here, and shows the progress. Past the limit it removes the task
     * from the service map and shows the upload-again notice.
     */
    public void gettingConnectivityAgain() {
        if (uploadObserver != null && (TransferState.WAITING.equals(uploadObserver.getState()) ||
                TransferState.PAUSED.equals(uploadObserver.getState()) ||
                TransferState.FAILED.equals(uploadObserver.getState()) ||
                TransferState.WAITING_FOR_NETWORK.equals(uploadObserver.getState()) ||
                TransferState.PENDING_NETWORK_DISCONNECT.equals(uploadObserver.getState()))) {
            tryCount = tryCount + 1;
            if (uploadObserver != null && maxTryCount >= tryCount) {
                uploadObserver = mTransferUtility.resume(jobID);
                uploadObserver.setTransferListener(this);
                // Example: 3,000,000 of 12,000,000 bytes gives 0.25 × 100 = 25. Casting the total
                // to float avoids long division, which would give 0.
                float percentage = (uploadObserver.getBytesTransferred() / (float) uploadObserver.getBytesTotal()) * 100;
                manageResumed(mNotificationAssessmentBuilder, (int) percentage, mAssessmentSession.getId(), true);
            } else {
                mSubmitService.removeTaskFromMap(mAssessmentSession.getId());
                manageRetryPolicy(mNotificationAssessmentBuilder, mAssessmentSession.getId(), true);
            }
        }
    }

    /**
     * True before any upload starts (no observer) and for every state outside the five stalled
     * ones, including COMPLETED and IN_PROGRESS.
     */
    public boolean isInProgress() {
        return uploadObserver == null || (!TransferState.WAITING.equals(uploadObserver.getState()) &&
                !TransferState.PAUSED.equals(uploadObserver.getState()) &&
                !TransferState.FAILED.equals(uploadObserver.getState()) &&
                !TransferState.WAITING_FOR_NETWORK.equals(uploadObserver.getState()) &&
                !TransferState.PENDING_NETWORK_DISCONNECT.equals(uploadObserver.getState()));
    }

    /**
     * Reports the exception, records the id and pauses the transfer, then shows the low-bandwidth
     * notice with a resume action and marks the session PAUSED.
     */
    @Override
    public void onError(int id, Exception ex) {
        FirebasePostException.POSTEXCEPTION(ex);
        this.jobID = id;
        mTransferUtility.pause(id);
        isPaused = true;
        lowBandWidthFailure(mNotificationAssessmentBuilder, getNotificationAssessmentID());
    }

    @Override
    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        // Both operands are cast to float so the ratio keeps its fraction; for example, 512 of
        // 2048 bytes gives 25. The value goes to the notification, the listener, the session and
        // the database on every callback.
        float percentage = ((float) bytesCurrent / (float) bytesTotal) * 100;
        Log.d("percentage", percentage + "");
        mNotificationAssessmentBuilder.setProgress(100, (int) percentage, false);
        mNotificationManager.notify(mAssessmentSession.getId(), mNotificationAssessmentBuilder.build());
        if (getUploaderListener() != null) {
            getUploaderListener().onProgressChanged((int) percentage);
        }
        mAssessmentSession.setUploadProgress(percentage);
        AppDatabase.getInstance().getAccidentDbHelper().updateSession(mAssessmentSession);
    }

    /**
     * Maps each transfer state to a notification, a session status and a broadcast. States not
     * matched below, such as FAILED or CANCELED, and the wait states while isPaused is set, change
     * nothing here.
     */
    @Override
    public void onStateChanged(int id, TransferState state) {
        // The progress notification is cancelled, and completed then posts the success notice
        // under the same session id, so only that notice remains.
        if (TransferState.COMPLETED.equals(state)) {
            mNotificationManager.cancel(mAssessmentSession.getId());
            completed("");
            mAssessmentSession.setAssessmentStatus("SUBMITTED");
            AppDatabase.getInstance().getAccidentDbHelper().updateSession(mAssessmentSession);
            mPreference.edit().putString("SendEmail", "").apply();

            // Only when the stored flag reads False, ignoring case, is the user signed out. The
            // proxy username and supervisor name are saved as the last login, the session keys are
            // cleared, and isAssessor is written back as False.
            if (mPreference.getString("isAssessor", "").equalsIgnoreCase("False")) {
                SharedPreferences.Editor mEditor = mPreference.edit();
                mEditor.putString("last_User_Login", mPreference.getString("ProxyUsername", "")).apply();
                mEditor.putString("last_UserName_Login", mPreference.getString("supervisorName", "")).apply();
                mEditor.putBoolean("login", false);
                mEditor.putString("supervisorId", "");
                mEditor.putString("loginTime", "");
                mEditor.putString("supervisorName", "");
                mEditor.putString("userEmail", "");
                mEditor.putString("userPhone", "");
                mEditor.putString("newLoggedPId", "");
                mEditor.putString("departments", "");
                mEditor.putString("isAssessor", "False");
                mEditor.apply();
            }

            // Broadcasts SUBMITTED for this session id through the service, with the same extras
            // that updateManageAssessmentList sends.
            mSubmitStatusIntent.putExtra("assessmentId", mAssessmentSession.getId());
            mSubmitStatusIntent.putExtra("status", mAssessmentSession.getAssessmentStatus());
            mSubmitService.sendBroadcast(mSubmitStatusIntent);

            mSubmitService.removeTaskFromMap(mAssessmentSession.getId());

            // Logs the object URL in virtual-hosted form, with the bucket name as subdomain and
            // the key the upload used, which is the file name.
            Log.e("AWS urls", "https://" + mSubmitService.getBucketName() + ".s3.amazonaws.com/" + uploadObserver.getKey());
        } else if (!isPaused && (TransferState.PAUSED.equals(state) ||
                TransferState.WAITING.equals(state) ||
                TransferState.WAITING_FOR_NETWORK.equals(state) ||
                TransferState.PENDING_NETWORK_DISCONNECT.equals(state))) {
            // Reached only while onError has not paused the transfer. A wait or pause then shows
            // the network message and marks the session WAITING FOR INTERNET.
            this.jobID = id;
            manageFailure(mNotificationAssessmentBuilder, "Please check your network settings.", mAssessmentSession.getId());
            updateManageAssessmentList();
        } else if (TransferState.RESUMED_WAITING.equals(state)) {
            // Uses the same percentage formula as elsewhere, taken from the observer's byte counts
            // because this callback carries none.
            float percentage = (uploadObserver.getBytesTransferred() / (float) uploadObserver.getBytesTotal()) * 100;
            manageResumed(mNotificationAssessmentBuilder, (int) percentage, mAssessmentSession.getId(), true);
        } else if (TransferState.IN_PROGRESS.equals(state)) {
            // Entering IN_PROGRESS refreshes jobID and stores UPLOADING for the session.
            this.jobID = id;
            mAssessmentSession.setAssessmentStatus("UPLOADING");
            AppDatabase.getInstance().getAccidentDbHelper().updateSession(mAssessmentSession);
        }
    }

    /**
     * Posts a final notification under the session id on a separate builder, so the shared
     * progress builder keeps its state. A non-blank error text switches it to the error title,
     * text and warning icon; otherwise it reports success. Needs mContext, which settingInitialize
     * sets.
     */
    public void completed(String strError) {
        // Creating a channel that already exists with the same values does nothing, so this runs
        // on every call without checking first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.example.accidentform.NotificationHelper",
                    "NotificationHelper_Channel", NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.notify_tick)
                .setContentTitle("Assessment uploaded successfully")
                .setWhen(System.currentTimeMillis());
        mNotificationBuilder.mActions.clear();
        if (strError.trim().length() != 0) {
            mNotificationBuilder.setContentTitle("Error while uploading assessment");
            mNotificationBuilder.setContentText(strError);
            mNotificationBuilder.setSmallIcon(R.drawable.warning_icon);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationBuilder.setChannelId("com.example.accidentform.NotificationHelper");

        }
        mNotificationManager.notify(mAssessmentSession.getId(), mNotificationBuilder.build());
    }

    /**
     * Shows the poor-connection notice on the shared builder with one Upload Resume action that
     * broadcasts SubmitService.KEY_RESUME with this session's id. It also clears the progress bar
     * and stores and broadcasts PAUSED.
     */
    @SuppressLint("RestrictedApi")
    public void lowBandWidthFailure(NotificationCompat.Builder mNotificationBuilder, int PUSH_NOTIFICATION_ID) {

        Intent intent = new Intent(SubmitService.KEY_RESUME);
        intent.putExtra("AssessmentID", getmAssessmentSession().getId());
        // Extras do not distinguish PendingIntents, so the assessment id is the request code: each
        // resume action keeps its own AssessmentID.
        PendingIntent resumePendingIntent = PendingIntent.getBroadcast(mContext, getmAssessmentSession().getId(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Clearing actions first stops the shared builder, which is reused across states, from
        // collecting resume buttons over repeated failures.
        mNotificationBuilder.mActions.clear();
        mNotificationBuilder.setSmallIcon(R.drawable.ic_disconnected)
                .setContentTitle("Please check your network settings. Unable to upload connection is very poor.")
                .setContentText(getmAssessmentSession().getFormName() + " Uploading failed.")
                .addAction(R.drawable.upload, "Upload Resume", resumePendingIntent)
                .setProgress(0, 0, false);

        mNotificationManager.notify(PUSH_NOTIFICATION_ID, mNotificationBuilder.build());
        mAssessmentSession.setAssessmentStatus("PAUSED");
        AppDatabase.getInstance().getAccidentDbHelper().updateSession(mAssessmentSession);
        updateManageAssessmentList();

    }

    /**
     * Shows the given message, with the form name as title and no progress bar, drops any actions,
     * and stores and broadcasts WAITING FOR INTERNET.
     */
    public void manageFailure(NotificationCompat.Builder mNotificationBuilder, String strMessage, int PUSH_NOTIFICATION_ID) {

        mNotificationBuilder.setSmallIcon(R.drawable.ic_disconnected)
                .setContentText(strMessage)
                .setContentTitle(mAssessmentSession.getFormName())
                .setProgress(0, 0, false);
        mNotificationBuilder.mActions.clear();
        mNotificationManager.notify(PUSH_NOTIFICATION_ID, mNotificationBuilder.build());
        mAssessmentSession.setAssessmentStatus("WAITING FOR INTERNET");
        AppDatabase.getInstance().getAccidentDbHelper().updateSession(mAssessmentSession);
        updateManageAssessmentList();
    }

    /**
     * Restores the progress bar at the given percent on the shared builder and drops any resume
     * action. The session status and broadcast change to UPLOADING only when isStatusUpdate is
     * true, which every caller in this class passes.
     */
    public void manageResumed(NotificationCompat.Builder mNotificationBuilder, int percentage, int PUSH_NOTIFICATION_ID, boolean isStatusUpdate) {
        mNotificationBuilder.setSmallIcon(R.drawable.ic_connected)
                .setContentTitle("Uploading")
                .setContentText("Uploading on AWS resume")
                .setProgress(100, percentage, false);
        mNotificationBuilder.mActions.clear();
        mNotificationManager.notify(PUSH_NOTIFICATION_ID, mNotificationBuilder.build());
        if (isStatusUpdate) {
            mAssessmentSession.setAssessmentStatus("UPLOADING");
            AppDatabase.getInstance().getAccidentDbHelper().updateSession(mAssessmentSession);
            updateManageAssessmentList();
        }
    }

    /**
     * Used when resumes run out. It reposts the notice as dismissible (not ongoing), asking for a
     * new upload, and with isStatusUpdate stores COMPLETED for the session.
     */
    public void manageRetryPolicy(NotificationCompat.Builder mNotificationBuilder, int PUSH_NOTIFICATION_ID, boolean isStatusUpdate) {

        mNotificationManager.cancel(PUSH_NOTIFICATION_ID);
        mNotificationBuilder.setSmallIcon(R.drawable.ic_connected)
                .setContentTitle("Assessment ")
                .setProgress(0, 0, false)
                .setContentText("Please upload assessment again. Its having issue while uploading." + mAssessmentSession.getFormName())
                .setOngoing(false);

        mNotificationManager.notify(PUSH_NOTIFICATION_ID, mNotificationBuilder.build());

        if (isStatusUpdate) {
            mAssessmentSession.setAssessmentStatus("COMPLETED");
            AppDatabase.getInstance().getAccidentDbHelper().updateSession(mAssessmentSession);
            updateManageAssessmentList();
        }
    }

    /**
     * Only records the file, and only if it exists; nothing is sent until startXmlUploading runs.
     * A missing file leaves mFile as it was.
     */
    public void startUploadingJob(File file) {
        if (file.exists()) {
            mFile = file;
        }
    }

    public int getNotificationAssessmentID() {
        return mAssessmentSession.getId();
    }

    /**
     * Uploads the recorded file into the service's bucket with a private ACL, keyed by its own
     * name. Does nothing if no file was recorded or it has since been deleted.
     */
    public void startXmlUploading() {

        if (mFile != null && mFile.exists()) {

            uploadObserver = mTransferUtility.upload(
                    mSubmitService.getBucketName(),
                    mFile.getName(),
                    mFile,
                    CannedAccessControlList.Private);

            // The transfer id is saved on the session and in the database so that AWSManager later
            // sees a nonzero id and resumes this transfer instead of starting over.
            if (uploadObserver != null) {
                uploadObserver.setTransferListener(this);
                jobID = uploadObserver.getId();
                mAssessmentSession.setTransferId(jobID);
                AppDatabase.getInstance().getAccidentDbHelper().updateSession(mAssessmentSession);
            }
        }

    }

    /**
     * Resumes the transfer stored in jobID. If the transfer utility returns no observer for that
     * id, the session is marked COMPLETED, its notification is cancelled and the status is
     * broadcast.
     */
    public void restartJOB() {
        uploadObserver = mTransferUtility.resume(jobID);
        if (uploadObserver != null) {
            uploadObserver.setTransferListener(this);
            float percentage = (uploadObserver.getBytesTransferred() / (float) uploadObserver.getBytesTotal()) * 100;
            manageResumed(mNotificationAssessmentBuilder, (int) percentage, mAssessmentSession.getId(), true);
        } else {
            Log.e("UploadObserver", "Invalid jobId");
            mAssessmentSession.setAssessmentStatus("COMPLETED");
            AppDatabase.getInstance().getAccidentDbHelper().updateSession(mAssessmentSession);
            mNotificationManager.cancel(mAssessmentSession.getId());
            updateManageAssessmentList();
        }
    }

    public AssessmentSession getmAssessmentSession() {
        return mAssessmentSession;
    }

    public UploaderListener getUploaderListener() {
        return mUploaderListener;
    }

    public void setUploaderListener(UploaderListener uploaderListener) {
        mUploaderListener = uploaderListener;
    }

    /**
     * Reuses the one status intent, overwriting its assessmentId and status extras, then
     * broadcasts it through the service.
     */
    public void updateManageAssessmentList() {
        mSubmitStatusIntent.putExtra("assessmentId", mAssessmentSession.getId());
        mSubmitStatusIntent.putExtra("status", mAssessmentSession.getAssessmentStatus());
        mSubmitService.sendBroadcast(mSubmitStatusIntent);
    }

    /**
     * onProgressChanged receives the whole-number percent from each progress callback, truncated
     * from the float value.
     */
    public interface UploaderListener {
        public void onProgressChanged(int percentage);

        public void uploadStart();
    }

    /**
     * The S3 client for these credentials. The setting accident.s3.endpoint (default: AWS's own
     * endpoint) points it at another S3 server, addressed path-style.
     */
    static AmazonS3Client createS3Client(BasicAWSCredentials credentials, ClientConfiguration configuration) {
        AmazonS3Client client = new AmazonS3Client(credentials, configuration);
        String endpoint = System.getProperty("accident.s3.endpoint");
        if (endpoint != null) {
            client.setEndpoint(endpoint);
            client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        return client;
    }

    /**
     * Must run before any upload or notification method. It sets mContext from the service's
     * application context, builds a client from the awsKey and secretKey preferences, wraps it in
     * the transfer utility, and creates the shared progress notification.
     */
    public void settingInitialize() {

        // Creates the SDK's network-loss handler for the application context, which the transfer
        // utility uses to pause and resume transfers when connectivity changes.
        TransferNetworkLossHandler.getInstance(mSubmitService.getApplicationContext());

        mContext = mSubmitService.getApplicationContext();

        credentials = new BasicAWSCredentials(
                mPreference.getString("awsKey", ""),
                mPreference.getString("secretKey", "")
        );

        // Same settings as getPreSignedUrl: up to 6 retries per request, 20 connections, HTTPS,
        // and timeouts of 200,000 ms to connect and 55,000 ms on the socket.
        ClientConfiguration configuration = new ClientConfiguration();
        configuration.setMaxErrorRetry(6);
        configuration.setMaxConnections(20);
        configuration.setProtocol(Protocol.HTTPS);
        configuration.setConnectionTimeout(200000);
        configuration.setSocketTimeout(55000);

        mS3Client = createS3Client(credentials, configuration);
        mTransferUtility = TransferUtility.builder()
                .context(mContext)
                .s3Client(mS3Client)
                .build();
        // Starts at 0 of 100 with sound and vibration. It is the notification that the progress
        // callbacks later update.
        mNotificationAssessmentBuilder = NotificationUtil.makeNotification("Uploading..", "Accident file", "Uploading Assessment", mContext, mNotificationManager, NotificationCompat.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setProgress(100, 0, false);

    }
}
