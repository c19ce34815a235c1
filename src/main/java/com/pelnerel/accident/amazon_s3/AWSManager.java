/*
 * Restarts uploads of pending assessment sessions when the submit service is not already running.
 * run loads pending sessions from the database, starts SubmitService (as a foreground service on
 * Android O and later) and binds to it. Once the binding connects, each loaded session is handed
 * to the service, either resumed by its stored transfer id or started fresh by its session id. The
 * session list is shared between run and the connection callback, so run must fill it before the
 * connection arrives. releaseAwsResources undoes the binding if one was made.
 */
package com.pelnerel.accident.amazon_s3;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.pelnerel.accident.softobiz.model.AssessmentSession;

import app.storage.AppDatabase;

import java.util.List;

public class AWSManager implements Runnable {

    Activity mActivity;
    Handler mHandler;

    public AWSManager(Activity mActivity, Handler mHandler) {
        this.mActivity = mActivity;
        this.mHandler = mHandler;
    }

    private List<AssessmentSession> mAssessmentSessionList;
    private boolean isBound;
    private SubmitService mSubmitService;

    /**
     * Scans the running services for the fully qualified SubmitService class name and returns true
     * on the first match. Moving or renaming that class would stop this literal from ever
     * matching.
     */
    public static boolean isSubmitServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.pelnerel.accident.amazon_s3.SubmitService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            SubmitService.ServiceBinder binder = (SubmitService.ServiceBinder) iBinder;
            mSubmitService = binder.getService();
            isBound = true;

            // Both checks matter because startUploadingService is public and can bind without run
            // having loaded a list, in which case the callback finds no sessions and hands nothing
            // over.
            if (mSubmitService != null && mAssessmentSessionList != null) {
                for (AssessmentSession mSession : mAssessmentSessionList) {

                    // Every session gets the same 1500 ms delay, so all handoffs run together
                    // about 1.5 s after connecting, in list order, rather than spaced apart.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A nonzero transfer id means an upload was already registered for the
                            // session, so the service resumes it. Zero means none was started, and
                            // the service begins a new upload for that session id.
                            if (mSession.getTransferId() != 0) {
                                mSubmitService.restartJob(mSession);
                            } else {
                                Intent mIntent = new Intent();
                                mIntent.putExtra(SubmitService.KEY_ID, mSession.getId());
                                mSubmitService.startUploading(mIntent);
                            }
                        }
                    },1500);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    /**
     * Unbinds only when a connection was made, since unbinding a connection that was never bound
     * throws IllegalArgumentException.
     */
    public void releaseAwsResources() {
        if (isBound)
            mActivity.unbindService(mServiceConnection);
    }

    @Override
    public void run() {
        // When the service already runs, nothing is loaded, started or bound, so it is not handed
        // the pending sessions a second time.
        if (!isSubmitServiceRunning(mActivity)) {
            mAssessmentSessionList = AppDatabase.getInstance().getAccidentDbHelper().getPendingSessions();
            if (mAssessmentSessionList != null && mAssessmentSessionList.size() > 0) {
                startUploadingService();
            }
        }
    }

    public void startUploadingService() {
        Intent mSubmitServiceIntent = new Intent();
        mSubmitServiceIntent.putExtra(SubmitService.KEY_START_SERVICE, false);
        mSubmitServiceIntent.setClass(this.mActivity, SubmitService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mActivity.startForegroundService(mSubmitServiceIntent);
        } else {
            mActivity.startService(mSubmitServiceIntent);
        }
        // Binding after the start lets the connection callback reach the service instance.
        // BIND_AUTO_CREATE creates the service if the start has not yet taken effect.
        mActivity.bindService(new Intent(mActivity, SubmitService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

}
