/*
 * Hosts the app's settings screens: a header-based PreferenceActivity with a toolbar, plus three
 * preference fragments for scanner download, diagnostics, and reminder time and live tracking. The
 * activity inflates one static toolbar before anything else, and each fragment retitles it when
 * created. Longer work runs in AsyncTasks that show a blocking ProgressDialog, work off the main
 * thread, then update the UI in onPostExecute. Live tracking moves through a small state machine:
 * the switch's stored value, a server permission or password check, the TrackerService, and the
 * database tracking flag are kept in step after each answer.
 */
package com.pelnerel.accident;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.pelnerel.accident.LiveTracking.TrackerService;
import com.pelnerel.accident.softobiz.AsynNdServices.SoapHandler;
import com.pelnerel.accident.softobiz.utilities.CommonClass;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;
import com.pelnerel.accident.softobiz.utilities.PreferenceConnector;
import com.pelnerel.accident.softobiz.utilities.StoragePath;
import app.report.AssessmentSelectionDialog;
import app.storage.AppDatabase;
import util.AlarmScheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Activity whose header list comes from a resource and whose detail panes are the nested fragment
 * classes; isValidFragment limits which of them it may show.
 */
public class Preferences extends PreferenceActivity {

    /**
     * Static so the static nested fragments can set its title without a reference to the activity.
     * Each onCreate replaces it, so it always points at the most recently created activity's
     * toolbar.
     */
    static Toolbar toolbar;
    /**
     * Shared summary updater. Returning true tells the framework to keep the new value, so
     * attaching this listener never blocks a change; it only rewrites the summary.
     */
    private static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Every branch works on the string form, so non-string values are rendered through
            // toString.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {

                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 for a value missing from the entry values. For
                // example, with values ["1","7"] and entries ["Daily","Weekly"], "7" gives index 1
                // and the summary "Weekly", while "3" gives -1 and clears the summary.
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(
                        prefIndex >= 0
                                ? listPreference.getEntries()[prefIndex]
                                : null);

            } else if (preference instanceof RingtonePreference) {
                // An empty stored ringtone URI means the silent option, so the summary uses the
                // silent label instead of a title lookup.
                if (TextUtils.isEmpty(stringValue)) {
                    preference.setSummary(R.string.pref_ringtone_silent);

                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    // getRingtone can return null when the URI cannot be resolved, and the summary
                    // is then cleared.
                    if (ringtone == null) {
                        preference.setSummary(null);
                    } else {
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }

            } else {
                // Any other preference type shows its raw value, for example the text of an edit
                // field.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };
    /**
     * Created when the activity object is constructed, so it already exists by the time
     * DownloadApkTask.onPostExecute reads it through the outer instance.
     */
    CommonClass commonClass = new CommonClass(this);

    /**
     * Attaches the shared listener, then calls it once by hand with the value already stored, so
     * the summary is right when the screen first opens and not only after the next change. A key
     * with no stored value is passed as "", which a list preference turns into a cleared summary.
     */
    private static void initPreferenceSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(preferenceChangeListener);


        preferenceChangeListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * PreferenceActivity can be asked through its launch intent to show a fragment by class name;
     * only the four names listed here are accepted, and any other name returns false so the
     * activity refuses it.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        if (PreferenceFragment.class.getName().equals(fragmentName))
            return true;
        if (PelnerelPreferenceFragment.class.getName().equals(fragmentName))
            return true;
        if (DiagnosticPrefernceFragment.class.getName().equals(fragmentName))
            return true;
        if (GeneralFragment.class.getName().equals(fragmentName))
            return true;
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // before super.onCreate, where a restored fragment already sets its title on it
        toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, null, false);
        // The toolbar is created before this call but is attached to the view tree only after it,
        // because the list view exists only once the framework's onCreate has set the content
        // view.
        super.onCreate(savedInstanceState);

        // Climbs three parents up from the framework's list view to reach the layout that holds
        // the whole screen. This depends on the platform's own preference layout nesting, and the
        // cast fails if that ancestor is not a LinearLayout.
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();

        // Index 0 places the toolbar above every existing child, so it sits at the top of the
        // settings content.
        root.addView(toolbar, 0); // insert at top
        // Navigation icon simply finishes this activity, returning to whatever launched it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request codes match the values passed when asking for storage access: 100 copies
        // data files, and 101 is the write-storage request that starts an APK download.
        switch (requestCode) {
            case 100:
                // Runs for code 100 whatever the grant results are.
                CommonClass.copyDataFilestoExternal(getBaseContext());
                break;

            case 101:
                // Only the first result is checked, because code 101 requests a single permission.
                // An empty results array, which the platform can deliver when the request is
                // interrupted, counts as a denial.
                boolean writeExternal = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (writeExternal) {
                    new DownloadApkTask(this).execute();
                }

                break;
        }
    }

    /**
     * Package-level entry point for the fragments. It delegates to initPreferenceSummary, which
     * both attaches the listener and fills the first summary.
     */
    static void bindPreferenceSummary(Preference preference) {
        Preferences.initPreferenceSummary(preference);
    }

    /**
     * screenLayout packs several fields into one int. The mask keeps only the size bits, and the
     * comparison is true only for the extra-large size class.
     */
    private static boolean isXLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Header entries come from pref_headers; each header's fragment class must be one of the names
     * isValidFragment accepts, or opening it fails.
     */
    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * Two panes (headers beside content) are used only on extra-large screens; smaller screens
     * show the headers first and then one fragment at a time.
     */
    @Override
    public boolean onIsMultiPane() {
        return isXLargeScreen(this);
    }

    /**
     * Screen for installing the QR scanning app. The click handler checks whether the package is
     * installed, asks for confirmation, checks connectivity and storage permission, then runs
     * ScannerDownloadTask.
     */
    public static class PelnerelPreferenceFragment extends PreferenceFragment {
        PreferenceScreen screen;
        PreferenceCategory category;
        Preference scanPreference;
        Preference downloadPreference;
        CommonClass commonClass;
        /**
         * Written by the confirm handler and again by ScannerDownloadTask.onPostExecute, which
         * checks connectivity once more after the download.
         */
        private boolean internetAvailable = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);
            // Uses the activity's static toolbar, so the activity must have inflated it before
            // this fragment is created.
            toolbar.setTitle("General");

            // Fills the scan entry's summary from its stored value and keeps it updated.
            bindPreferenceSummary(findPreference("ScanQRCode"));

            screen = this.getPreferenceScreen();
            category = (PreferenceCategory) findPreference("category_name");
            downloadPreference = findPreference("DownloadSoftware");
            scanPreference = findPreference("ScanQRCode");

            downloadPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    // isPackageInstalled returns true if the scanner package is present, and the
                    // download is then skipped with a toast.
                    if (!isPackageInstalled("com.google.zxing.client.android")) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("Do you want to download scanning software?").setTitle("Confirming...");
                        builder.setPositiveButton("Yes, I want!", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Assigned here, before the task is started, because
                                // ScannerDownloadTask.onPostExecute calls commonClass and would
                                // otherwise find it null.
                                commonClass = new CommonClass(getActivity());
                                internetAvailable = commonClass.checkInternetConnection();

                                if (internetAvailable) {
                                    // Runtime permission checks exist only from Marshmallow on;
                                    // older versions grant storage access at install time and go
                                    // straight to the download.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                == PackageManager.PERMISSION_GRANTED) {
                                            new ScannerDownloadTask(getActivity()).execute();
                                        } else {
                                            Toast.makeText(getContext(), "Permisson is not available please give the permisson from settings.", Toast.LENGTH_SHORT).show();
                                            // The permission prompt is asynchronous, so this click
                                            // does not download anything. It only asks, using
                                            // request code 101.
                                            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                                        }
                                    } else {
                                        new ScannerDownloadTask(getActivity()).execute();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "Please check your internet connection and try again!", Toast.LENGTH_LONG).show();
                                }

                            }

                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).show();
                    } else {
                        Toast.makeText(getActivity(), "QR code scanning app is already installed", Toast.LENGTH_SHORT).show();
                    }
                    // Returning true marks the click as handled, so no default action of the
                    // preference runs after this.
                    return true;
                }


            });
        }

        /**
         * Up/home opens MainActivity as a new activity instead of finishing this one.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                Intent i = new Intent(getActivity(), MainActivity.class);
                startActivity(i);
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * getPackageInfo throws NameNotFoundException for a package that is not installed. found
         * starts true and is cleared only on that exception, so any successful lookup means
         * installed.
         */
        boolean isPackageInstalled(String packagename) {
            PackageManager pm = getActivity().getPackageManager();
            boolean found = true;
            try {
                pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                found = false;
            }
            return found;
        }

        /**
         * Downloads the scanner APK into app-specific external storage, reporting percentage
         * progress, then hands the file to the system installer. Result is the file on success, or
         * null with error set.
         */
        private class ScannerDownloadTask extends AsyncTask<Void, Integer, File> {

            private ProgressDialog progressDialog;
            /**
             * Set by doInBackground on failure and read by onPostExecute on the main thread to
             * show the failure message.
             */
            private Exception error = null;

            public ScannerDownloadTask(Context context) {
                progressDialog = new ProgressDialog(context);
            }

            @Override
            protected File doInBackground(Void... arg0) {
                File outputFile = null;

                try {
                    // The URL can be overridden by the accident.scanner.url system property;
                    // otherwise the built-in default is used.
                    URL url = new URL(System.getProperty("accident.scanner.url", "http://bit.ly/1qwiJlf"));//Create Download URl
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();//Open Url Connection
                    c.setRequestMethod("GET");//Set Request Method to "GET" since we are grtting data
                    c.setDoOutput(false);
                    c.connect();//Connect to URL
                    //Set LocalFile Name and Path
                    File downloadDir = new ContextWrapper(getActivity()).getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    // Fixed file name, so each download overwrites the previous one.
                    // getExternalFilesDir needs no storage permission for the app's own directory
                    // on KitKat and later.
                    File apkFile = new File(downloadDir, "BarcodeScanner4.31.apk");

                    FileOutputStream fos = new FileOutputStream(apkFile);//Get OutputStream for NewFile Location
                    InputStream is = c.getInputStream();//Get InputStream for connection
                    byte[] buffer = new byte[1024];//Set buffer type
                    int length = 0;//init length
                    long total = 0;
                    // Length in bytes from the response header, used only as the divisor for the
                    // progress percentage.
                    int fileLength = c.getContentLength();
                    // read returns -1 at end of stream; looping while the count is above zero
                    // writes each chunk exactly as received.
                    while ((length = is.read(buffer)) > 0) {
                        total += length;
                        fos.write(buffer, 0, length);//Write new file
                        // Percentage of bytes received so far. For example, 512 of 2048 bytes
                        // gives 0.25, which becomes 25 after multiplying by 100 and casting to
                        // int.
                        publishProgress((int) (((float) total / fileLength) * 100));
                    }
                    // The file is closed only on this success path; the input stream and
                    // connection are not closed here.
                    fos.close();
                    return apkFile;

                } catch (MalformedURLException e) {
                    FirebasePostException.POSTEXCEPTION(e);
                    error = e;
                } catch (IOException e) {
                    FirebasePostException.POSTEXCEPTION(e);
                    error = e;
                }

                return outputFile;
            }

            /**
             * Runs on the main thread with the value from publishProgress, moving the horizontal
             * bar between 0 and 100.
             */
            @Override
            protected void onProgressUpdate(Integer... values) {
                progressDialog.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(File result) {
                progressDialog.dismiss();
                // Connectivity is checked again after the download, so a failure caused by lost
                // connectivity also shows the connection message.
                internetAvailable = commonClass.checkInternetConnection();
                // The error toast and the connection toast can both appear, since these are two
                // separate checks and not one if/else chain.
                if (error != null) {
                    Toast toast = Toast.makeText(getActivity(), "Install Error: " + error.getMessage(), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                if (!internetAvailable) {
                    Toast toast = Toast.makeText(getActivity(), "Please check your internet connection and try again!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // A null result means the download failed, so no install screen is opened.
                    if (result != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri outputFileUri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            outputFileUri = FileProvider.getUriForFile(getActivity(), "com.pelnerel.accident.provider", result);
                        } else {
                            outputFileUri = Uri.fromFile(result);
                        }
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                        // The package-archive MIME type makes ACTION_VIEW open the system package
                        // installer on the downloaded file.
                        intent.setDataAndType(outputFileUri, "application/vnd.android.package-archive");
                        startActivity(intent);
                    }
                }


            }

            /**
             * Runs on the main thread before doInBackground. The dialog cannot be cancelled by
             * back or an outside touch, so the user waits until onPostExecute dismisses it.
             */
            @Override
            protected void onPreExecute() {
                //set message of the dialog
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage("Downloading software...");
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }

    }

    /**
     * Diagnostics screen with four actions: wipe app data, back up the database, restore it from a
     * fixed file, and choose an assessment in a dialog.
     */
    public static class DiagnosticPrefernceFragment extends PreferenceFragment {
        Preference deletePreference;
        Preference backupPreference;
        Preference selectAssessmentPreference;
        Preference restorePreference;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_dignostics);
            setHasOptionsMenu(true);
            // Retitles the shared static toolbar for this pane.
            toolbar.setTitle("Diagnostic");

            backupPreference = findPreference("backup");
            restorePreference = findPreference("restore");
            deletePreference = findPreference("delete");
            selectAssessmentPreference = findPreference("selectAssessment");

            deletePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Stays false if any step throws, so the process is killed only when
                    // refreshPreference reported success and both clear calls returned normally.
                    boolean result = false;
                    try {
                        // Order matters: preferences are refreshed first, then the database and
                        // the stored settings are cleared. An exception partway through leaves the
                        // later steps undone.
                        result = CommonClass.refreshPreference();
                        AppDatabase.getInstance().clearDatabase();
                        PreferenceConnector.clearSharedPreference(getActivity());
                    } catch (Exception e) {
                        FirebasePostException.POSTEXCEPTION(e);
                    }
                    if (result) {
                        // Ends the whole process so nothing in memory still holds data that was
                        // just cleared.
                        System.exit(0);
                    }
                    return true;
                }
            });

            backupPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        // The permission prompt does not block; backupDatabase is called right
                        // after it in the same click, whatever the user answers.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                        }
                        AppDatabase.getInstance().backupDatabase();
                    } catch (Exception ex) {
                        FirebasePostException.POSTEXCEPTION(ex);
                    }
                    // Returning false leaves the click unconsumed, so any default action of the
                    // preference also runs.
                    return false;
                }
            });

            restorePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        // The restore source is always AccidentDB.sqlite inside the folder
                        // StoragePath.getDBFolder returns.
                        File restoreFile = new File(StoragePath.getDBFolder(), "AccidentDB.sqlite");
                        AppDatabase.getInstance().restoreDatabase(restoreFile);
                    } catch (Exception ex) {
                        FirebasePostException.POSTEXCEPTION(ex);
                    }
                    return false;
                }
            });
            selectAssessmentPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Shown through the fragment manager, which keeps the dialog's lifecycle tied
                    // to this activity.
                    new AssessmentSelectionDialog()
                            .show(getFragmentManager(), AssessmentSelectionDialog.class.getSimpleName());
                    return false;
                }
            });
        }
    }


    /**
     * Reminder time and live tracking screen. Switching tracking on asks the server whether this
     * account may track; switching it off needs a four-character password checked by the server.
     * Each task sets the switch back to match the outcome.
     */
    public static class GeneralFragment extends PreferenceFragment {
        SwitchPreference liveTrackingPreference;
        Preference timePreference;
        private SharedPreferences preferences;
        EditText passwordField;
        Button verifyButton, cancelButton;
        AlertDialog passwordDialog;

        /**
         * Builds and shows a password dialog that cannot be dismissed by back or an outside touch.
         * Its only exits are Verify, which needs valid input, and Cancel.
         */
        private void showPasswordDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle("Verify Password");
            builder.setCancelable(false);
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.verify_password_dialog, null);
            builder.setView(dialogView);
            passwordField = dialogView.findViewById(R.id.et_trackingPass);
            cancelButton = dialogView.findViewById(R.id.btn_cancel);
            verifyButton = dialogView.findViewById(R.id.btn_verify);
            verifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only input exactly four characters long after trimming goes to the server;
                    // for example "123" keeps the dialog open and shows an error on the field.
                    if (passwordField.getText().toString().trim().length() == 4) {
                        passwordField.setError(null);
                        // The task runs while the dialog is dismissed immediately; the task's own
                        // progress dialog and result handling take over from here.
                        new VerifyPasswordTask().execute(new String[]{passwordField.getText().toString()});
                        passwordDialog.dismiss();
                    } else {
                        passwordField.requestFocus();
                        passwordField.setError("Invalid Password");
                    }
                }
            });

            // Cancel means the user kept tracking on. The switch has already flipped off by this
            // point, so it is set back to checked.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((SwitchPreference) findPreference("liveTracking")).setChecked(true);
                    passwordDialog.dismiss();
                }
            });
            // The dialog is assigned here, after the listeners were set, but the listeners only
            // read it when clicked, by which time it exists.
            passwordDialog = builder.create();
            passwordDialog.setCanceledOnTouchOutside(false);
            passwordDialog.setCancelable(false);
            passwordDialog.show();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_update);
            setHasOptionsMenu(true);
            // Reads from the application context's default preferences, the same store the switch
            // writes to, so the stored liveTracking value is visible here.
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            toolbar.setTitle("General");
            timePreference = findPreference("setTimeKey");
            liveTrackingPreference = (SwitchPreference) findPreference("liveTracking");

            // Shows the stored reminder time as hour, colon, minute and AM/PM with no space.
            // Minutes of 9 or less get a leading zero: hour 7, minute 5, "PM" gives "7:05PM",
            // while minute 30 gives "7:30PM".
            timePreference.setSummary("" + preferences.getInt("KEY_HOUR", 11) + ":" + (preferences.getInt("KEY_MINUTE", 11) > 9 ? preferences.getInt("KEY_MINUTE", 55) : ("0" + preferences.getInt("KEY_MINUTE", 55))) + "" + preferences.getString("KEY_AM_PM", "PM"));

            timePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // AlarmScheduler shows the picker and calls back with the formatted time; only
                    // the summary is updated here.
                    AlarmScheduler.getInstance(getActivity()).showTimePicker(getActivity(), new AlarmScheduler.OnTimeSelectedListener() {
                        @Override
                        public void onTimeSelected(String s) {
                            timePreference.setSummary(s);
                        }
                    });
                    return true;
                }
            });

            // By the time this listener runs, the switch has already toggled and stored its new
            // state, so the value read below is the state the user just chose.
            liveTrackingPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // With no connectivity the switch keeps its new state and only a toast is
                    // shown; neither task runs.
                    boolean internetAvailable = new CommonClass(getActivity()).checkInternetConnection();
                    if (!internetAvailable) {
                        Toast.makeText(getActivity(), "Please check internet connection", Toast.LENGTH_SHORT).show();
                    } else {
                        boolean liveTracking = getPreferences(GeneralFragment.this).getBoolean("liveTracking", false);
                        // A stored true means tracking was just turned on and needs server
                        // permission. False means it was turned off and needs the password.
                        if (liveTracking) {
                            new TrackingPermissionTask(getActivity()).execute();
                        } else {
                            // Connectivity is checked a second time; if it fails, the switch is
                            // put back on because turning off needs a server answer.
                            if (new CommonClass(getActivity()).checkInternetConnection()) {
                                openPasswordDialog(GeneralFragment.this);
                            } else {
                                ((SwitchPreference) findPreference("liveTracking")).setChecked(true);
                                Toast.makeText(getActivity(), "Please check internet connection", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    // Returning false leaves the click unconsumed; the switch's own toggle has
                    // already happened either way.
                    return false;
                }
            });
        }

        /**
         * Static accessors let the anonymous and inner classes reach the fragment's preferences
         * and dialog through an explicit fragment reference.
         */
        static SharedPreferences getPreferences(GeneralFragment generalFragment) {
            return generalFragment.preferences;
        }

        static void openPasswordDialog(GeneralFragment generalFragment) {
            generalFragment.showPasswordDialog();
        }

        /**
         * Asks the GetModulePermission SOAP method whether this user may use device live tracking,
         * then starts or stops TrackerService and updates the switch and the database flag.
         */
        private class TrackingPermissionTask extends AsyncTask<Void, Integer, SoapObject> {
            SoapObject response;
            private ProgressDialog progressDialog;
            private Exception error = null;

            public TrackingPermissionTask(Context context) {
                progressDialog = new ProgressDialog(context);
            }

            @Override
            protected SoapObject doInBackground(Void... voids) {
                // Any failure is reported and leaves response null, which onPostExecute treats the
                // same as no connection.
                try {
                    ArrayList<PropertyInfo> propertyInfoList = new ArrayList<PropertyInfo>();

                    PropertyInfo propInfo = new PropertyInfo();
                    propInfo.setName("pid");
                    // The user id sent as "pid" comes from the stored supervisorId; if that key
                    // was never saved, the literal "Default" is sent.
                    propInfo.setValue(getPreferences(GeneralFragment.this).getString("supervisorId", "Default"));
                    propertyInfoList.add(propInfo);

                    List<PropertyInfo> propertyInfoList1 = new ArrayList<PropertyInfo>();
                    propertyInfoList1.add(propInfo);
                    try {
                        SoapHandler host = new SoapHandler(getActivity());
                        // The cast assumes the call returns a SoapObject; a different type raises
                        // ClassCastException, which the outer catch reports.
                        response = (SoapObject) host.callSoapMethod1("http://soap-endpoint.example/GetModulePermission", "GetModulePermission", propertyInfoList1);
                    } catch (IOException | XmlPullParserException e) {
                        FirebasePostException.POSTEXCEPTION(e);
                    }
                } catch (Exception ex) {
                    FirebasePostException.POSTEXCEPTION(ex);
                }
                return response;
            }

            @Override
            protected void onPostExecute(SoapObject response) {
                progressDialog.dismiss();
                // A null response cannot be told apart from a network failure, so the connection
                // message is shown and tracking is turned back off.
                if (response == null) {
                    Toast.makeText(getActivity(), "Please check internet connection", Toast.LENGTH_SHORT).show();
                    ((SwitchPreference) findPreference("liveTracking")).setChecked(false);
                    return;
                }
                // Expects a Modules child with a DeviceLiveTracking field. parseBoolean is true
                // only for the text "true" in any letter case, so any other value counts as no
                // access.
                SoapObject modulePermissionItem = (SoapObject) response.getProperty("Modules");
                boolean enableLiveTracking = Boolean.parseBoolean(modulePermissionItem.getPropertyAsString("DeviceLiveTracking"));
                if (enableLiveTracking) {
                    // Read again here because the stored state could have changed while the
                    // request was running.
                    boolean liveTracking = getPreferences(GeneralFragment.this).getBoolean("liveTracking", false);
                    if (liveTracking) {
                        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                        // Tracking is not started without the GPS provider; the switch is turned
                        // back off so it does not show a state the service is not in.
                        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            Toast.makeText(getActivity(), "Please turn on GPS first", Toast.LENGTH_LONG).show();
                            ((SwitchPreference) findPreference("liveTracking")).setChecked(false);
                        } else {
                            // First stops the tracker service named by an explicit component in
                            // another package, ignoring failures, and then starts this app's own
                            // TrackerService.
                            try {
                                Intent intent = new Intent();
                                intent.setComponent(new ComponentName("com.pelnerel.trackitassessment", "com.pelnerel.trackitassessment.LiveTracking.TrackerService"));
                                ApplicationClass.appContext.stopService(intent);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            try {
                                // From Oreo on, a service started this way must run as a
                                // foreground service, so startForegroundService is used there.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    ApplicationClass.appContext.startForegroundService(new Intent(ApplicationClass.appContext, TrackerService.class));
                                } else {
                                    ApplicationClass.appContext.startService(new Intent(ApplicationClass.appContext, TrackerService.class));
                                }
                            } catch (Exception ex) {
                                FirebasePostException.POSTEXCEPTION(ex);
                            }
                            ((SwitchPreference) findPreference("liveTracking")).setChecked(true);
                            // The database flag is set only after a start was attempted, so it
                            // records the user's choice even if the start threw.
                            AppDatabase.getInstance().getAccidentDbHelper().setTrackingEnabled(true);
                        }
                    } else {
                        // Tracking is allowed but the switch is now off, so the service is stopped
                        // and the flag cleared.
                        ApplicationClass.appContext.stopService(new Intent(ApplicationClass.appContext, TrackerService.class));
                        AppDatabase.getInstance().getAccidentDbHelper().setTrackingEnabled(false);
                    }
                } else {
                    // Server denied access: the switch is reset to off.
                    Toast.makeText(getActivity(), "No Access, Please contact Fleetline support", Toast.LENGTH_SHORT).show();
                    ((SwitchPreference) findPreference("liveTracking")).setChecked(false);
                }
            }

            @Override
            protected void onPreExecute() {
                progressDialog.setMessage("Checking tracking permission...");
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }

        /**
         * Sends the entered password to the VerifyPassword SOAP method. The result string is the
         * server's answer, or "error" for any failure, and onPostExecute maps it onto the switch.
         */
        class VerifyPasswordTask extends AsyncTask<String, Void, String> {
            private ProgressDialog progressDialog;
            private Exception error = null;
            private String errorMessage = "";


            /**
             * Runs off the main thread but still reads the text field directly from the dialog
             * view.
             */
            @Override
            protected String doInBackground(String... strings) {
                try {
                    String SOAP_ACTION = "http://soap-endpoint.example/VerifyPassword";
                    String METHOD_NAME = "VerifyPassword";

                    List<PropertyInfo> list1 = new ArrayList<>();
                    PropertyInfo p = new PropertyInfo();
                    p.setName("value");
                    p.setValue(passwordField.getText().toString());
                    list1.add(p);
                    SoapHandler soapHandler = new SoapHandler(getActivity());
                    // The raw answer string is returned as-is; onPostExecute compares it with
                    // "true" ignoring case.
                    String response = soapHandler.callSoapMethod(SOAP_ACTION, METHOD_NAME, list1);
                    Log.e("Response==", "" + response);
                    return response;
                } catch (UnknownHostException ex) {
                    errorMessage = "UnknownHostException: Failed to connect Fleetline Server. Please check your internet connection!!";
                    error = ex;
                    // Every failure path returns the same "error" sentinel, so a server whose real
                    // answer is "error" is handled the same way as a failure.
                    return "error";
                } catch (SocketTimeoutException ex) {
                    errorMessage = "TimeOutException: Failed to connect Fleetline Server. Please check your internet connection!!";
                    error = ex;
                    return "error";
                } catch (IOException ex) {
                    errorMessage = "IOException: Failed to connect Fleetline Server. Please check your internet connection and WebServices details";
                    FirebasePostException.POSTEXCEPTION(ex);
                    error = ex;
                    return "error";
                } catch (XmlPullParserException ex) {
                    errorMessage = "Parsing Exception. Please try again";
                    FirebasePostException.POSTEXCEPTION(ex);
                    error = ex;
                    return "error";
                } catch (Exception ex) {
                    errorMessage = "Null Response from Server. Please check your internet connection and try again";
                    FirebasePostException.POSTEXCEPTION(ex);
                    error = ex;
                    return "error";
                }
            }

            /**
             * Three outcomes: "error" and any unrecognised answer put the switch back on and show
             * an alert. Only "true" turns tracking off, stops TrackerService and clears the
             * database flag.
             */
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                progressDialog.dismiss();
                Log.e("Response >>>>>", result);
                // equalsIgnoreCase is called on result, so result must be non-null here.
                if (result.equalsIgnoreCase("error")) {
                    ((SwitchPreference) findPreference("liveTracking")).setChecked(true);
                    showAlert("Error!", "Sorry, We are unable to complete your request");
                } else if (result.equalsIgnoreCase("true")) {
                    ((SwitchPreference) findPreference("liveTracking")).setChecked(false);
                    ApplicationClass.appContext.stopService(new Intent(ApplicationClass.appContext, TrackerService.class));
                    AppDatabase.getInstance().getAccidentDbHelper().setTrackingEnabled(false);
                } else {
                    ((SwitchPreference) findPreference("liveTracking")).setChecked(true);
                    showAlert("Incorrect Password", "Please try again.");
                }
            }

            /**
             * Modal alert that only the OK button can close; the button's empty handler relies on
             * the default behaviour of dismissing on click.
             */
            void showAlert(String title, String msg) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                alertDialog.setTitle(title);
                alertDialog.setMessage(msg);
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog dialog = alertDialog.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.show();

            }

            /**
             * Unlike the other tasks, the progress dialog is created here, so it uses whichever
             * activity the fragment is attached to when the task starts.
             */
            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Validating Password...");
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                super.onPreExecute();
            }
        }
    }

    /**
     * Non-static inner class of the activity, started after storage permission is granted with
     * code 101. It downloads the same scanner APK as ScannerDownloadTask but uses the activity as
     * context.
     */
    public class DownloadApkTask extends AsyncTask<Void, Integer, File> {

        boolean internetAvailable;
        private ProgressDialog progressDialog;
        private Exception error = null;

        /**
         * The dialog is built from the context passed in but shown only in onPreExecute.
         */
        public DownloadApkTask(Context context) {
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected File doInBackground(Void... arg0) {
            File outputFile = null;

            try {
                URL url = new URL(System.getProperty("accident.scanner.url", "http://bit.ly/1qwiJlf"));//Create Download URl
                HttpURLConnection c = (HttpURLConnection) url.openConnection();//Open Url Connection
                c.setRequestMethod("GET");//Set Request Method to "GET" since we are grtting data
                c.setDoOutput(false);
                c.connect();//Connect to URL
                //Set LocalFile Name and Path
                File downloadDir = new ContextWrapper(Preferences.this).getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                // Same fixed file name in the app's downloads directory as the fragment task, so
                // both write to the same file.
                File apkFile = new File(downloadDir, "BarcodeScanner4.31.apk");

                FileOutputStream fos = new FileOutputStream(apkFile);//Get OutputStream for NewFile Location
                InputStream is = c.getInputStream();//Get InputStream for connection
                byte[] buffer = new byte[1024];//Set buffer type
                int length = 0;//init length
                long total = 0;
                // Divisor for the progress percentage, just as in ScannerDownloadTask.
                int fileLength = c.getContentLength();
                while ((length = is.read(buffer)) > 0) {
                    total += length;
                    fos.write(buffer, 0, length);//Write new file
                    publishProgress((int) (((float) total / fileLength) * 100));
                }
                fos.close();
                // Success path: the file is returned to onPostExecute; on a caught exception error
                // is set and null is returned.
                return apkFile;

            } catch (MalformedURLException e) {
                FirebasePostException.POSTEXCEPTION(e);
                error = e;
            } catch (IOException e) {
                FirebasePostException.POSTEXCEPTION(e);
                error = e;
            }

            return outputFile;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(File result) {
            progressDialog.dismiss();
            // Uses the activity's commonClass field, which was created with the activity and is
            // never null here.
            internetAvailable = commonClass.checkInternetConnection();
            if (error != null) {
                Toast toast = Toast.makeText(Preferences.this, "Install Error: " + error.getMessage(), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            // As in the fragment task, both toasts can appear, and the install intent opens only
            // when connectivity is up and a file was written.
            if (!internetAvailable) {
                Toast toast = Toast.makeText(Preferences.this, "Please check your internet connection and try again!", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                if (result != null) {
                    Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                    // A FileProvider content URI from Nougat on, and a plain file URI before it,
                    // because file URIs shared with other apps are refused from Nougat on.
                    promptInstall.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(Preferences.this, "com.pelnerel.accident.provider", result) : Uri.fromFile(result),
                            "application/vnd.android.package-archive");
                    // setFlags replaces all earlier flags. FLAG_ACTIVITY_NEW_TASK starts the
                    // installer in its own task, and the grant flag lets it read the content URI.
                    promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(promptInstall);
                }
            }


        }

        /**
         * Shows a non-cancellable horizontal progress dialog that onProgressUpdate fills in and
         * onPostExecute dismisses.
         */
        @Override
        protected void onPreExecute() {
            //set message of the dialog
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("Downloading software...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }
}
