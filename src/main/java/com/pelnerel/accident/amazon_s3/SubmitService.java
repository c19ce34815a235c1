/*
 * Runs accident assessment submissions as a started, bound Android service. Each start command
 * puts the service in the foreground and reads the intent, loading the assessment either from a
 * serialized extra or from the database plus its stored object. It then either resumes an existing
 * transfer through restartJob or runs UploadingAccidentXml, which checks S3 for an existing zip,
 * builds the XML, validates it over SOAP, zips it and hands the zip to an AWSUploader. Uploaders
 * live in UPLOADER_HASH_MAP keyed by assessment id, which the resume receiver, the connectivity
 * retry loop and onDestroy all read. Each status change is saved to the database and broadcast
 * through mSubmitStatusIntent, followed by ACTION_DISABLE_PROGRESS.
 */
package com.pelnerel.accident.amazon_s3;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.AsynNdServices.SoapHandler;
import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.pelnerel.accident.softobiz.model.Person;
import com.pelnerel.accident.softobiz.utilities.CommonClass;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;
import com.pelnerel.accident.softobiz.utilities.NotificationUtil;
import com.pelnerel.accident.softobiz.utilities.SaveAssessmentObjectToMemory;
import com.pelnerel.accident.softobiz.utilities.StoragePath;
import com.pelnerel.accident.softobiz.utilities.XmlConverter;

import app.storage.AppDatabase;
import app.storage.CategoryStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SubmitService extends Service
{
    /**
     * Intent extra read by startUploading with a default of true, so a start intent without it is
     * still treated as a submission.
     */
    static public       String                       KEY_START_SERVICE             = "KEY_START_SERVICE";
    static public       String                       KEY_ASSESSMENT                = "KEY_ASSESSMENT";
    /**
     * Extra holding the database id of the session; startUploading uses -1 as the "absent" value
     * and then falls back to the serialized KEY_ASSESSMENT extra.
     */
    static public       String                       KEY_ID                        = "KEY_ID";
    /**
     * Boolean extra copied onto the session in both loading branches of startUploading.
     */
    static public       String                       VideoReq                      = "VideoRequested";

    /**
     * Used twice: as a boolean extra in start intents, to choose restartJob over a fresh upload,
     * and as the broadcast action that mBroadcastReceiver listens for.
     */
    static public       String                       KEY_RESUME                    = "KEY_RESUME";
    /**
     * Action broadcast after every status change so listeners can hide their progress indicator.
     */
    static public       String                       ACTION_DISABLE_PROGRESS       = "ACTION_DISABLE_PROGRESS";
    public static final String                       ACTION_SUBMIT_ASSESSMENT_STATUS_CHANGE = "ASSESSMENT_SUBMIT_STATUS_CHANGE";
    /**
     * Id of the service's own foreground notification; per-assessment notifications use the
     * assessment id instead.
     */
    private static final int FOREGROUND_SERVICE_ID = 54739747;

    /**
     * Static so isSubmitServiceRunning can answer without binding; set in onStartCommand and
     * cleared in onDestroy.
     */
    private static boolean          isServiceRunning;
    /**
     * One intent instance is reused for every status broadcast; each send overwrites its
     * "assessmentId" and "status" extras first, so the extras reflect the latest call.
     */
    public       Intent             mSubmitStatusIntent;
    /**
     * Uploaders keyed by assessment id. Entries are added in restartJob and after zipping in
     * UploadingAccidentXml, and within this class they leave only through removeTaskFromMap. It is
     * touched from the main thread and from the worker thread started in onPostExecute.
     */
    HashMap<Integer, AWSUploader> UPLOADER_HASH_MAP = new HashMap<>();
    CommonClass                     mCommonClass;
    IntentFilter                    mIntentNetworkFilter;
    InternetConnectionReciever      mInternetConnectionReciever;
    /**
     * Created in onCreate with no explicit looper, so it binds to the main thread; all delayed
     * retries and resume runnables are posted here.
     */
    Handler mMainThreadHandler;
    /**
     * Stays null until the first startUploading call; checkFileExists, getClient and getBucketName
     * all dereference it.
     */
    private SharedPreferences            mPreferences;
    /**
     * Assigned in onStartCommand and, if still null, in startUploading.
     */
    private NotificationManager mNotificationManager;
    ServiceBinder           mServiceBinder = new ServiceBinder();

    @Nullable
    @Override
    public IBinder onBind( Intent intent )
    {
        // Hands out a ServiceBinder so bound clients can call getService and reach the uploader
        // map directly.
        return mServiceBinder;
    }

    private void disableProgressBar()
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_DISABLE_PROGRESS);
        sendBroadcast(intent);
    }

    /**
     * Writes a single-entry zip of the given file into the ZIP folder and returns it. The name
     * comes from the session start time reparsed into yyyyMMdd_hhmmss; because both patterns use
     * hh, a start at 02:15:09 PM is written as 021509, and checkFileExists builds its key the same
     * way. Exceptions in the body are reported and swallowed, so the caller gets null when parsing
     * fails before outputFile is set, otherwise the File object whether or not writing finished.
     */
    public File assessmentZippedExecution( File file, AssessmentSession assessmentSession ) {
        File outputFile = null;
        Exception io = null;
        FileOutputStream fileoutputStream = null;
        try
        {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_hhmmss");
            Date date = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", Locale.US).parse(assessmentSession.getStartTime());
            String formattedDate = simpleDateFormat.format(date);
            String fName_Zip = formattedDate + "_" + assessmentSession.getFormName() + "_Assessment.zip";
            outputFile = new File( StoragePath.getZIPFolder(), fName_Zip);
            // createNewFile returns false for an existing file, but the FileOutputStream below
            // truncates it anyway, so a rerun overwrites the previous zip.
            outputFile.createNewFile();
            fileoutputStream = new FileOutputStream(outputFile);

            //create object of ZipOutputStream from FileOutputStream
            ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(fileoutputStream));
            FileInputStream fis = new FileInputStream(file);
            ZipEntry ze = new ZipEntry(file.getName());
            System.out.println("Zipping the file: "+file.getName());
            //begin writing a new ZIP entry, positions the stream to the start of the entry data
            zipout.putNextEntry(ze);
            // Copies in 4 KB chunks until read returns -1 at end of file.
            byte[] tmp = new byte[4*1024];
            int size = 0;
            while((size = fis.read(tmp)) != -1){
                zipout.write(tmp,0,size);
            }
            zipout.flush();
            fis.close();
            // Closing the zip stream writes the central directory and closes the buffered and file
            // streams beneath it; the close in finally only matters when an exception skipped this
            // line.
            zipout.close();
            System.out.println("Done... Zipped the files...");
        }
        catch (Exception e) {
            io = e;
            FirebasePostException.POSTEXCEPTION(io);
        } finally {
            if (fileoutputStream != null)
            {
                try {
                    fileoutputStream.close();
                } catch (Exception e) {
                    io = e;
                    FirebasePostException.POSTEXCEPTION(io);
                    // Only a failure to close marks the session ERROR here; failures in the body
                    // are just reported.
                    serviceUploadingException(assessmentSession,
                            "ERROR",
                            io);
                }
            }
        }
        return outputFile;
    }

    /**
     * Registers the connectivity receiver and the resume receiver; removeConnectivityReciever
     * undoes both and must follow the same version split.
     */
    public void attachInternetConnectivityReciever()
    {
        mIntentNetworkFilter = new IntentFilter();
        mIntentNetworkFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mIntentNetworkFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mIntentNetworkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The broadcast receiver for network changes is registered only before Lollipop; on later
        // versions removeConnectivityReciever unregisters the receiver's network callback instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            registerReceiver(mInternetConnectionReciever, mIntentNetworkFilter);
        }

        mResumeFilter = new IntentFilter();
        mResumeFilter.addAction(KEY_RESUME);
        // From API 33 the flag form is used; RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps from delivering KEY_RESUME.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, mResumeFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver( mBroadcastReceiver,
                    mResumeFilter );
        }
    }

    /**
     * Builds the S3 key "<client>/<yyyyMMdd_hhmmss>_<form>_Assessment.zip" in bucket
     * accident-unprocessed-assessments. The key must match the file name written by
     * assessmentZippedExecution. A failed request (AmazonClientException) or ParseException counts
     * as "not there". This does network I/O, so it must run off the main thread.
     */
    public boolean checkFileExists( AssessmentSession assessmentSession )
    {
        boolean exists = false;
        try
        {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", Locale.US);

            // Keys come from preferences with empty-string defaults, so missing keys only surface
            // as a failed request, which the catch turns into false.
            BasicAWSCredentials credentials = new BasicAWSCredentials( mPreferences.getString( "awsKey",
                    "" ),
                    mPreferences.getString( "secretKey",
                            "" )
            );
            ClientConfiguration clientConfiguration = new ClientConfiguration();
            // Up to 6 retries, a 200 s connect timeout and a 55 s socket timeout, so a slow
            // network can block the calling thread for a long time.
            clientConfiguration.setMaxErrorRetry ( 6 );
            clientConfiguration.setProtocol( Protocol.HTTPS );
            clientConfiguration.setConnectionTimeout ( 200 * 1000 );
            clientConfiguration.setSocketTimeout( 55 * 1000 );
            AmazonS3Client s3     = AWSUploader.createS3Client( credentials,
                    clientConfiguration );
            Date     date   = simpleDateFormat.parse( assessmentSession.getStartTime() );
            exists = s3.doesObjectExist("accident-unprocessed-assessments",
                    getClient() + "/" + new SimpleDateFormat("yyyyMMdd_hhmmss",
                                                             Locale.getDefault()).format(date) + "_" + assessmentSession.getFormName() + "_Assessment.zip");
        }
        catch (AmazonClientException | ParseException e)
        {
            exists = false ;
        }
        return exists;
    }

    /**
     * Guard so executePendingTask queues only one runInternetCommand chain at a time;
     * removeInternetCheck clears it.
     */
    boolean isExecuteAlreadyPendingTask = false;

    /**
     * Acts only while mCommonClass reports a connection and no chain is pending, then runs
     * runInternetCommand on the main thread after 1 s.
     */
    public void executePendingTask()
    {
        Log.e("Execution","before>>>>" + isExecuteAlreadyPendingTask);

        if ( mCommonClass.checkInternetConnection() )
        {
            if ( !isExecuteAlreadyPendingTask )
            {
                Log.e("Execution","After");
                isExecuteAlreadyPendingTask = true;
                mMainThreadHandler.postDelayed( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        runInternetCommand();
                    }
                },
                        1000 );
            }
        }
    }

    /**
     * Takes the second-to-last "/"-separated part of the WebSiteURL preference, upper-cased, as
     * the client folder. For "x/acme/page" the parts are x, acme, page, so this gives
     * "accident-unprocessed-assessments/ACME". String.split drops trailing empty parts, so
     * "x/acme/" yields "X". An empty preference splits to one element, index -1 throws, and the
     * catch returns "".
     */
    public String getBucketName()
    {
        try
        {
            String[] separated = mPreferences.getString( "WebSiteURL",
                    ""
            ).split( "/" );
            return "accident-unprocessed-assessments" + File.separator + separated[separated.length - 2].toUpperCase(
            );
        }
        catch (Exception e)
        {
            FirebasePostException.POSTEXCEPTION(e);
            return "";
        }
    }

    /**
     * Same parsing as getBucketName without the bucket prefix; "x/acme/page" gives "ACME".
     * checkFileExists uses it as the first segment of the S3 key, and it returns "" on any
     * failure.
     */
    public String getClient()
    {
        try
        {
            String[] separated = mPreferences.getString( "WebSiteURL",
                    ""
            ).split( "/" );
            return separated[separated.length - 2].toUpperCase( );
        }
        catch (Exception e)
        {
            FirebasePostException.POSTEXCEPTION(e);
            return "";
        }
    }

    /**
     * Filter for KEY_RESUME, filled in by attachInternetConnectivityReciever.
     */
    IntentFilter   mResumeFilter;
    /**
     * On a KEY_RESUME broadcast, waits 1.5 s on the main handler and then restarts the uploader
     * registered under the "AssessmentID" extra.
     */
    public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver( )
    {
        @Override
        public void onReceive( Context context,
                               Intent intent )
        {
            if ( intent.getAction( )
                    .equals(KEY_RESUME) )
            {
                if ( mMainThreadHandler != null )
                {
                    Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run() {
                            // A missing extra reads as 0; with no uploader under that id the
                            // broadcast has no effect.
                            int assessmentID = intent.getIntExtra("AssessmentID", 0);
                            if (UPLOADER_HASH_MAP != null) {
                                AWSUploader awsUploader = UPLOADER_HASH_MAP.get(assessmentID);
                                if (awsUploader != null) {
                                    awsUploader.restartJOB();
                                }
                            }
                        }
                    };

                    mMainThreadHandler.postDelayed( runnable,
                            1500 );

                }
            }
        }
    };

    /**
     * The connectivity receiver and the handler must exist before
     * attachInternetConnectivityReciever registers receivers that may use them. Preferences and
     * the notification manager are not set here but on the first start command.
     */
    @Override
    public void onCreate( )
    {
        super.onCreate( );
        mSubmitStatusIntent = new Intent( ACTION_SUBMIT_ASSESSMENT_STATUS_CHANGE );
        mCommonClass = new CommonClass( this );
        mInternetConnectionReciever = new InternetConnectionReciever(
                this
        );
        mMainThreadHandler=new Handler();
        attachInternetConnectivityReciever();
    }

    /**
     * Receivers are removed first so no resume or connectivity callback starts work while
     * resetAllAssessments marks idle uploads as ERROR.
     */
    @Override
    public void onDestroy()
    {
        Log.e("onDestroy","submitExport");
        removeConnectivityReciever();
        resetAllAssessments();
        isServiceRunning = false;
        super.onDestroy( );
    }

    /**
     * Runs for every start request, so one service instance can handle several assessments at
     * once; each call re-enters the foreground before processing its intent.
     */
    @Override
    public int onStartCommand( @Nullable Intent intent,
                               int flags,
                               int startId )
    {
        mNotificationManager = ( NotificationManager ) getSystemService( NOTIFICATION_SERVICE );
        isServiceRunning = true;
        startNotifyForegroundService();
        startUploading( intent );
        return super.onStartCommand( intent,
                Service.START_NOT_STICKY,
                startId
        );
    }

    /**
     * Mirrors the version split in attachInternetConnectivityReciever; the resume receiver is
     * unregistered on every version.
     */
    public void removeConnectivityReciever()
    {
        Log.e( "internet>",
                "removeConnectivityReciever"
        );
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            unregisterReceiver(mInternetConnectionReciever);
        } else {
            mInternetConnectionReciever.mConnectivityManager.unregisterNetworkCallback(mInternetConnectionReciever.mNetworkCallback);
        }
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Cancels a queued 15 s poll and clears the guard so executePendingTask can schedule again.
     */
    public void removeInternetCheck()
    {
        if ( mCheckInternetIsWorking != null && mMainThreadHandler != null )
        {
            mMainThreadHandler.removeCallbacks( mCheckInternetIsWorking );
        }
        isExecuteAlreadyPendingTask = false;
    }

    /**
     * Marks every upload that is not in progress as failed.
     */
    public void resetAllAssessments( )
    {
        // Uploads still in progress are left alone and keep their map entries.
        for ( Map.Entry<Integer, AWSUploader> entrySet : UPLOADER_HASH_MAP.entrySet( ) )
        {
            if ( !entrySet.getValue( )
                    .isInProgress( ) )
            {
                AWSUploader uploader = entrySet.getValue( );
                // Cancels the uploader's own notification id; serviceUploadingException then also
                // cancels the one posted under the session id.
                mNotificationManager.cancel(uploader.getNotificationAssessmentID());
                serviceUploadingException(uploader.getmAssessmentSession(),
                        "ERROR",
                        new Exception( "An error occurred please check your network settings." ));
            }
        }
    }

    /**
     * Resumes a previous upload: the new uploader receives the session's stored transfer id, is
     * put in the map, the session is saved and broadcast as UPLOADING, and 1.5 s later restartJOB
     * is called. If the network check fails at that moment, the failure notification is shown, yet
     * restartJOB still runs.
     */
    public void restartJob( final AssessmentSession mAssessmentSession )
    {
        final AWSUploader mAwsUploader =
                new AWSUploader(                                            mPreferences,
                                                                            SubmitService.this,
                                                                            mCommonClass,
                                                                            mSubmitStatusIntent,
                                                                            mAssessmentSession,
                                                                            mNotificationManager,
                        mAssessmentSession.getTransferId() );

        final NotificationCompat.Builder mNotificationBuilder =
                new NotificationCompat.Builder( SubmitService.this ).setOnlyAlertOnce( true )
                        .setOngoing( true )
                        .setPriority( Notification.PRIORITY_HIGH )
                        .setWhen( System.currentTimeMillis( ) )
                        .setTicker( "Submitting assessment..." )
                        .setSmallIcon( Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH
                                ? android.R.drawable.stat_sys_upload
                                : android.R.drawable.stat_sys_upload );

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            // Same channel id that UploadingAccidentXml creates in onPreExecute.
            mNotificationBuilder.setChannelId( "com.example.softobiz.accidentform.softobiz.NotificationHelper" );
        }

        mNotificationBuilder.setContentTitle( mAssessmentSession.getFormName( ) + " is uploading." );
        // Notifications are posted under the assessment id, so each later notify for the same
        // session replaces this one.
        mNotificationManager.notify( mAssessmentSession.getId( ),
                mNotificationBuilder.build( ) );

        try
        {
            UPLOADER_HASH_MAP.put(
                    mAssessmentSession.getId( ),
                    mAwsUploader
            );
            mAssessmentSession.setAssessmentStatus( "UPLOADING" );
            AppDatabase.getInstance( ).getDao( ).updateSession(mAssessmentSession);
            mSubmitStatusIntent.putExtra( "assessmentId",
                    mAssessmentSession.getId( )
            );
            mSubmitStatusIntent.putExtra( "status",
                    mAssessmentSession.getAssessmentStatus( )
            );
            sendBroadcast( mSubmitStatusIntent );

            disableProgressBar();

            mMainThreadHandler.postDelayed( new Runnable( )
            {
                @Override
                public void run( )
                {

                    // Both the interface check and isOnline must pass; either failing shows the
                    // network message but does not skip the restart below.
                    if ( !mCommonClass.checkInternetConnection( ) || !mCommonClass.isOnline() )
                        mAwsUploader.manageFailure( mNotificationBuilder,
                                "Please check your network settings.",
                                mAssessmentSession.getId( ) );

                    mAwsUploader.restartJOB( );

                }
            },
                    1500 );
        }
        catch (Exception e)
        {
            FirebasePostException.POSTEXCEPTION(e);
            serviceUploadingException(mAssessmentSession,
                    "ERROR",
                    e);
        }
    }

    /**
     * Kept as one Runnable instance so removeInternetCheck can cancel it with removeCallbacks.
     */
    Runnable    mCheckInternetIsWorking = new Runnable( )
    {
        @Override
        public void run( )
        {
            runInternetCommand( );
        }
    };
    /**
     * Does nothing while the map is empty. isOnline runs on a background thread; back on the main
     * thread a true result wakes every idle uploader and clears the guard. When the interface is
     * up but isOnline is false, it polls again every 15 s; when no interface is up, nothing is
     * rescheduled. The task uses execute, so it runs on AsyncTask's default serial executor.
     */
    @SuppressLint("StaticFieldLeak")
    public void runInternetCommand( )
    {

        if ( UPLOADER_HASH_MAP != null && UPLOADER_HASH_MAP.size( ) > 0 )
        {

            AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>( )
            {

                @Override
                protected Boolean doInBackground( Void... voids )
                {
                    return mCommonClass.isOnline();
                }

                @Override
                protected void onPostExecute( Boolean b )
                {
                    super.onPostExecute( b );
                    if ( b != null && b )
                    {
                        for ( Map.Entry<Integer, AWSUploader> entrySet : UPLOADER_HASH_MAP.entrySet( ) )
                        {
                            if ( !entrySet.getValue( )
                                    .isInProgress( ) )
                            {
                                entrySet.getValue( )
                                        .gettingConnectivityAgain( );
                            }
                        }
                        isExecuteAlreadyPendingTask = false;
                        // Also cancels any 15 s poll that may still be queued from an earlier
                        // failed check.
                        removeInternetCheck( );
                    }
                    else
                    {
                        if ( mCommonClass.checkInternetConnection( ) )
                        {
                            mMainThreadHandler
                                    .postDelayed( mCheckInternetIsWorking,
                                            15 * 1000 );
                        }
                    }
                }
            };
            asyncTask.execute();
        }
    }

    /**
     * One instance per fresh submission. onPreExecute builds the notification on the main thread,
     * doInBackground checks S3 and builds and validates the XML, and onPostExecute zips and
     * uploads or records the failure. failAssessmentMessage carries the reason from the background
     * step to onPostExecute.
     */
    private class UploadingAccidentXml extends AsyncTask<Void, Void, File>
    {
        File                        mXML                           = null;
        AWSUploader                 mAwsUploader;
        AssessmentSession           mAssessmentSession;
        NotificationCompat.Builder  mNotificationBuilder;
        Notification                mNotification;
        Throwable                   mError;
        XmlConverter                mXmlConverter;
        /**
         * Holds the validation reply; its initial value is replaced only when the SOAP call is
         * made.
         */
        private String response = "true,";
        private boolean isValidateSuccessful = false;
        private String failAssessmentMessage = "";

        public UploadingAccidentXml( AssessmentSession assessmentSession )
        {
            this.mAssessmentSession = assessmentSession;
            this.mXmlConverter = new XmlConverter( getApplicationContext( ) );
        }

        /**
         * Turns the session's notification into a dismissable failure card. stopForeground(true)
         * drops the whole service's foreground state and its notification, not just this
         * assessment's.
         */
        public void manageFailure( NotificationCompat.Builder notificationBuilder, String msg, int notificationID ) {
            notificationBuilder.setSmallIcon( R.drawable.ic_disconnected)
                    .setContentText( msg )
                    .setOngoing( false )
                    .setContentTitle( mAssessmentSession.getFormName() )
                    .setProgress( 0, 0, false );
            mNotificationManager.notify( notificationID, notificationBuilder.build( ) );
            stopForeground(true);
        }

        @Override
        protected void onPreExecute( )
        {
            super.onPreExecute( );

            // Notification channels exist from API 26; creating one that already exists with the
            // same id does not add another.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
            {
                NotificationChannel notificationChannel = new NotificationChannel( "com.example.softobiz.accidentform.softobiz.NotificationHelper",
                        "NotificationHelper_Channel",
                                                                                   NotificationManager.IMPORTANCE_DEFAULT
                );
                mNotificationManager.createNotificationChannel( notificationChannel );
            }

            mNotificationBuilder =
                    new NotificationCompat.Builder( SubmitService.this ).setOnlyAlertOnce( true )
                            .setOngoing( true )
                            .setPriority( Notification.PRIORITY_HIGH )
                            .setWhen( System.currentTimeMillis( ) )
                            .setTicker( "Submitting assessment..." )
                            .setSmallIcon( Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH
                                    ? android.R.drawable.stat_sys_upload
                                    : android.R.drawable.stat_sys_upload );

            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
            {
                mNotificationBuilder.setChannelId( "com.example.softobiz.accidentform.softobiz.NotificationHelper" );
            }
            mNotification = mNotificationBuilder.build( );
        }

        @Override
        protected File doInBackground( Void... voids )
        {
            // If the zip key already exists on S3, all preparation is skipped and the fixed
            // message below steers onPostExecute to the SUBMITTED branch.
            if ( !checkFileExists(mAssessmentSession) ) {
                try
                {
                    Person person = AppDatabase.getInstance().getDao().findPersonByPno(mAssessmentSession.getSupervisor_id());

                    final AccidentAssessmentModel accidentAssessmentModel = new AccidentAssessmentModel();
                    accidentAssessmentModel.setSupervisorId(person.getPerson_id());
                    accidentAssessmentModel.setLoggerId(CommonClass.getLoggerId(getApplicationContext()));
                    accidentAssessmentModel.setStartDateTime(mAssessmentSession.getStartTime());

                    mNotificationBuilder
                            .setContentTitle(mAssessmentSession.getFormName());
                    mNotificationBuilder
                            .setContentText(mAssessmentSession.getFormName() + " is Preparing for submission.");
                    mNotificationManager
                            .notify(mAssessmentSession.getId(),
                                    mNotificationBuilder.build());

                    // The uploader is created before validation but only enters the map after
                    // zipping succeeds in onPostExecute.
                    mAwsUploader = new AWSUploader(mPreferences,
                            SubmitService.this,
                            mCommonClass,
                            mSubmitStatusIntent,
                            mAssessmentSession,
                            mNotificationManager);
                    // A folder named after the form plus the current millis under the base folder,
                    // so every run gets its own directory.
                    String sqlPath = "/AccidentApp/" + mAssessmentSession.getFormName() + System.currentTimeMillis();
                    File file = StoragePath.getBaseAppFolder();
                    File sqlFile = new File(file, sqlPath);
                    if (!sqlFile.exists()) {
                        sqlFile.mkdirs();
                    }

                    String xmlName = mAssessmentSession.getFormName() + "-(TEMP_EXPORT)-" + System.currentTimeMillis() + ".xml";
                    mXML = new File(sqlFile, xmlName);

                    mXmlConverter.getXMLGENERATION(  mXML,
                                                     new CategoryStore(
                                                             mAssessmentSession.getFormId()
                                                     ).getCategories(),
                                                     mAssessmentSession,
                            accidentAssessmentModel);

                    mNotificationBuilder.setContentText(mAssessmentSession.getFormName() + " is validating assessment.");
                    mNotificationManager
                            .notify(mAssessmentSession.getId(),
                                    mNotificationBuilder.build());

                    if (mCommonClass.checkInternetConnection() && mCommonClass.isOnline()) {
                        Context context = getApplicationContext();
                        SoapHandler soapHandler = new SoapHandler(context);
                        response = soapHandler.validateAssessment("http://assessments.example/VaidateAccidentAssessment",
                                "VaidateAccidentAssessment",
                                accidentAssessmentModel);
                        if (response != null) {
                            // A reply "false,Reason text" gives the message "Reason text", while
                            // any reply whose first part is "true" passes. A "false" reply with no
                            // comma makes values[1] throw ArrayIndexOutOfBoundsException, and the
                            // catch below then uses that exception's message.
                            String[] values = response.split(",");

                            isValidateSuccessful = values[0].
                                    equalsIgnoreCase("true") ? true : false;
                            if (!isValidateSuccessful) {
                                failAssessmentMessage = values[1];
                            }
                        } else {
                            failAssessmentMessage = "Assessment validation method is not working.Please contact AssessPoint support.";
                        }
                    } else {
                        failAssessmentMessage = "Please check your network settings.Validation is required.";
                    }
                    // Returns the XML only after successful validation; every other path returns
                    // null with failAssessmentMessage set.
                    return isValidateSuccessful ? mXML : null;
                }
                catch ( Exception | Error e )
                {
                    mError = e;
                    failAssessmentMessage = e.getMessage();
                    FirebasePostException.POSTEXCEPTION(e);
                    return null;
                }
            }
            failAssessmentMessage = "Accident report already uploaded";
            return null;
        }

        /**
         * Runs on the main thread with three outcomes: a validated file goes on to zip and upload,
         * the "already uploaded" message marks the session SUBMITTED, and anything else marks it
         * ERROR.
         */
        @Override
        protected void onPostExecute( final File file )
        {
            super.onPostExecute( file );
            if ( file != null ) {
                mNotificationBuilder.setContentTitle( mAssessmentSession.getFormName( ) + " is uploading." );
                mNotificationManager.notify( mAssessmentSession.getId( ), mNotificationBuilder.build( ) );
                if ( mCommonClass.checkInternetConnection( ) && mCommonClass.isOnline( ) )
                {
                    // Zipping, the database update and starting the transfer run on a separate
                    // thread to keep the main thread free.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty or missing XML counts as a failure and is marked ERROR.
                            if (file.exists() && file.length() > 0) {
                                try {
                                    mNotificationBuilder.setContentTitle( mAssessmentSession.getFormName( ) + " is zipping." );
                                    mNotificationBuilder.setContentText( mAssessmentSession.getFormName( ) + " is Preparing for uploading." );
                                    mNotificationManager.notify( mAssessmentSession.getId( ), mNotificationBuilder.build( ) );

                                    File outputFileZipped = assessmentZippedExecution( file, mAssessmentSession );
                                    UPLOADER_HASH_MAP.put(
                                            mAssessmentSession.getId( ),
                                            mAwsUploader
                                    );
                                    mAssessmentSession.setAssessmentStatus( "UPLOADING" );
                                    AppDatabase.getInstance( ).getDao( ).updateSession(mAssessmentSession);
                                    mSubmitStatusIntent.putExtra( "assessmentId",
                                            mAssessmentSession.getId( )
                                    );
                                    mSubmitStatusIntent.putExtra( "status",
                                            mAssessmentSession.getAssessmentStatus( )
                                    );
                                    sendBroadcast( mSubmitStatusIntent );

                                    disableProgressBar();

                                    // Pauses this worker thread 1.5 s, the same delay restartJob
                                    // uses, before the transfer starts.
                                    Thread.sleep( 1500 );
                                    mAwsUploader.startUploadingJob( outputFileZipped );
                                    mAwsUploader.startXmlUploading( );
                                } catch (Exception e) {
                                    FirebasePostException.POSTEXCEPTION(e);
                                    serviceUploadingException(mAssessmentSession,
                                            "ERROR",
                                            e);
                                    manageFailure(  mNotificationBuilder, e.getMessage(), mAssessmentSession.getId() );
                                }
                            } else {
                                serviceUploadingException(mAssessmentSession,
                                        "ERROR",
                                        new Exception("File is not available."));
                                manageFailure(mNotificationBuilder, failAssessmentMessage, mAssessmentSession.getId());
                            }
                        }
                    });
                    t.start();
                }
                else
                {
                    serviceUploadingException(mAssessmentSession,
                            "ERROR",
                            new Exception("Please check your network settings."));
                    manageFailure( mNotificationBuilder, "Please check your network settings.", mAssessmentSession.getId( ) );
                }
            }
            else if (failAssessmentMessage.contains("already uploaded")) {
                serviceUploadingException(mAssessmentSession,
                        "SUBMITTED",
                        new Exception(failAssessmentMessage));
                manageFailure(mNotificationBuilder, failAssessmentMessage, mAssessmentSession.getId());
                Toast.makeText(SubmitService.this, "Accident Report already submitted", Toast.LENGTH_LONG).show();
            }
            else
            {
                serviceUploadingException(mAssessmentSession,
                        "ERROR",
                        new Exception(failAssessmentMessage));
                manageFailure(  mNotificationBuilder, failAssessmentMessage, mAssessmentSession.getId( ) );
            }
        }
    }

    /**
     * Shared failure and finish path: it cancels the session's notification, stores the status and
     * the exception message, saves the row and broadcasts the change. It is called from the main
     * thread and from the upload worker thread, so the database update runs on whichever thread
     * calls it.
     */
    public void serviceUploadingException(AssessmentSession mAssessmentSession, String status, Exception e)
    {
        mNotificationManager.cancel(mAssessmentSession.getId());
        mAssessmentSession.setAssessmentStatus( status );
        mAssessmentSession.setErrorMessage(e.getMessage());
        AppDatabase.getInstance( ).getDao( ).updateSession(mAssessmentSession);
        mSubmitStatusIntent.putExtra( "assessmentId",
                mAssessmentSession.getId( )
        );
        mSubmitStatusIntent.putExtra( "status",
                mAssessmentSession.getAssessmentStatus( )
        );
        sendBroadcast( mSubmitStatusIntent );
        disableProgressBar();
    }

    /**
     * Called on every start command; startForeground with the same id replaces the previous
     * service notification.
     */
    public void startNotifyForegroundService()
    {

        NotificationCompat.Builder builder = null;
        String notificationTitle = "Accident Assessment Service";
        builder = NotificationUtil.makeNotification(notificationTitle,
            "Accident",
            " ", getApplicationContext(), mNotificationManager,
                        NotificationManager.IMPORTANCE_LOW);

        builder.setDefaults( Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
        );
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        startForeground(FOREGROUND_SERVICE_ID, builder.build());
    }

    /**
     * Ignores a null intent. Preferences and the notification manager are initialised lazily
     * because methods used later, such as checkFileExists, need them.
     */
    public void startUploading(Intent intent) {
        if ( intent != null )
        {

            if ( mNotificationManager == null )
                mNotificationManager = ( NotificationManager ) getSystemService( NOTIFICATION_SERVICE );
            if ( mPreferences == null )
                mPreferences = PreferenceManager.getDefaultSharedPreferences( this );

            boolean isSubmitService = intent.getBooleanExtra( KEY_START_SERVICE,
                    true
            );
            boolean isResumeAction  = intent.getBooleanExtra( KEY_RESUME,
                    false
            );

            if ( isSubmitService )
            {
                // -1 means no database id was passed, and the session comes from the serialized
                // extra instead.
                int               assessmentID      = intent.getIntExtra( KEY_ID,
                        -1
                );
                boolean videoReq = intent.getBooleanExtra( VideoReq,
                        false );

                AssessmentSession assessmentSession = null;
                if ( assessmentID == -1 )
                {
                    assessmentSession = ( AssessmentSession ) intent.getSerializableExtra( KEY_ASSESSMENT );
                    if (assessmentSession != null) {
                        assessmentSession.setVideoRequested(videoReq);
                    }
                }
                else
                {
                    // The database row supplies the id, transfer id and status, while the full
                    // object is reloaded from object_path. Those three values are copied back onto
                    // the loaded object below along with the email extras. If loading throws, the
                    // row itself is kept and filled in the same way.
                    assessmentSession = AppDatabase.getInstance( ).getDao( ).getSessionById(assessmentID);
                    final ArrayList emailIDList = intent.getParcelableArrayListExtra("KEY_MANAGER_LIST_TO_MAIL");
                    final ArrayList groupList = intent.getParcelableArrayListExtra("KEY_GROUP_USER_LIST_TO_MAIL");
                    final String body = intent.getStringExtra("KEY_EMAIL_BODY_MESSAGE");

                    int      transferID = assessmentSession.getTransferId( );
                    String   status     = assessmentSession.getAssessmentStatus( );

                    try {
                        assessmentSession = SaveAssessmentObjectToMemory.loadData(
                                getApplicationContext(),
                                assessmentSession.getObject_path());
                    } catch (Throwable e) {
                        FirebasePostException.POSTEXCEPTION(e);
                    }

                    assessmentSession.setId( assessmentID );
                    assessmentSession.setTransferId( transferID );
                    assessmentSession.setAssessmentStatus( status );
                    assessmentSession.setVideoRequested(videoReq);

                    assessmentSession.setEmailBodyMessage(body);
                    assessmentSession.setManagerCheckedList(emailIDList);
                    assessmentSession.setGroupCheckedList(groupList);
                }

                // A resume intent continues the stored transfer; otherwise the full prepare,
                // validate and upload pipeline runs.
                if ( isResumeAction )
                {
                    restartJob( assessmentSession );
                }
                else
                {
                    // THREAD_POOL_EXECUTOR lets several submissions prepare in parallel instead of
                    // queuing on AsyncTask's default serial executor.
                    new UploadingAccidentXml( assessmentSession ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
                }
            }
        }
    }


    public static boolean isSubmitServiceRunning( )
    {
        return isServiceRunning;
    }

    /**
     * Local binder whose getService returns this instance, letting clients in the same process
     * call its public methods.
     */
    public class ServiceBinder extends Binder
    {

        public SubmitService getService( )
        {
            return SubmitService.this;
        }
    }

    /**
     * Returns the live map itself, so callers see and can change the same entries the service
     * uses.
     */
    public HashMap<Integer, AWSUploader> getUPLOADER_HASH_MAP()
    {
        return UPLOADER_HASH_MAP;
    }

    /**
     * A null id is ignored, and removing an id that is not present changes nothing.
     */
    public void removeTaskFromMap( Integer assessmentId )
    {
        if ( assessmentId != null )
            UPLOADER_HASH_MAP.remove( assessmentId );
    }
}
