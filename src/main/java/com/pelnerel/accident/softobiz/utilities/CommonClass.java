/*
 * Gathers helpers used across the app for network checks, dialogs, login-session timing, storage
 * figures, serialization and small view formatting. Several instance methods read the Context
 * given to the one-argument constructor, so the no-argument constructor leaves them with a null
 * context. Network probing comes in three kinds: ConnectivityManager state (checkInternet,
 * checkInternetConnection), a timed TCP connect (isInternetAccessible, isInternetWorking) and a
 * one-packet ping (verifyInternet). The logout dialog clears stored login preferences, then posts
 * the user's status under a Firebase path built from the stored site URL and device ID, and
 * finally hands control to MainActivity. Most failures are reported through FirebasePostException
 * rather than thrown.
 */
package com.pelnerel.accident.softobiz.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.pelnerel.accident.ApplicationClass;
import com.pelnerel.accident.LiveTracking.UserDataModel;
import com.pelnerel.accident.MainActivity;
import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.model.AssessmentSession;

import app.storage.AppDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class CommonClass {
    private final String TAG = "Common Class";
    /**
     * Shared by all instances and threads; verifyInternet sets it to 1 before each run and then
     * stores the ping exit code here.
     */
    private static int returnVal;

    private Context context;

    public CommonClass(Context context) {
        this.context = context;
    }

    public CommonClass() {
    }

    /**
     * Set by showGPSDialog to the last dialog it built; each call replaces it.
     */
    private AlertDialog mAlertDialog;

    public static void DisplayToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Delegates to the socket probe, so it can block for up to two seconds.
     */
    public Boolean isOnline() {
        return isInternetAccessible();
    }

    /**
     * Returns true as soon as any network from getAllNetworkInfo is in the CONNECTED state; a
     * missing service or a null array gives false. This reflects link state only, not whether a
     * remote host answers.
     */
    public static boolean checkInternet(Context context){

        ConnectivityManager connectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] netInfoArray = connectivityManager.getAllNetworkInfo();
            if (netInfoArray != null) {
                for (int i = 0; i < netInfoArray.length; i++) {
                    if (netInfoArray[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;

                    }

                }
            }
        }
        return false;

    }

    public boolean isInternetAccessible() {
        // Permitting everything in this thread's StrictMode policy stops a network call on the
        // main thread from being rejected; the relaxed policy stays in force for the thread after
        // the method returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try {
            Socket sock = new Socket();
            // Host and port come from system properties with built-in defaults; a non-numeric port
            // property throws NumberFormatException, which the catch turns into false.
            SocketAddress sockaddr = new InetSocketAddress(System.getProperty("accident.probe.host", "8.8.8.8"), Integer.parseInt(System.getProperty("accident.probe.port", "53")));
            // Waits at most 2000 ms for the TCP connect; a timeout, refusal or unreachable host
            // all end in the catch and return false.
            sock.connect(sockaddr, 2000);
            sock.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checking for all possible internet providers
     **/
    public boolean checkInternetConnection() {
        // Needs the Context from the one-argument constructor.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Wi-Fi is checked first, then mobile, then whatever network is active, and the method
        // returns true at the first connected one; each getNetworkInfo result is null-checked
        // because a device may lack that network type.
        if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            return true;
        } else if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()) {
            return true;
        } else if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
            return true;
        }
        return false;
    }

    public void alertDialog(String heading, String message) {
        // Wrapping the context in the Holo light dialog theme fixes the dialog's look whatever the
        // app theme is.
        final AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
        // Not cancelable, so back presses and outside taps do not close it; only OK does.
        dialog.setMessage(message).setTitle(heading).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    public boolean checkLoginSession(String loginTime) {
        boolean isSessionActive = false;
        try {
            // The stored time must match this pattern, with a 12-hour hour and an English AM/PM
            // marker; for example, a time part of 08:30:00 PM parses as 20:30.
            Date d = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaa", Locale.ENGLISH).parse(loginTime);
            Log.e("time While LOGIN <><<><", d + "");
            long milliis = d.getTime();
            Log.e("milli__seconds<<>>", milliis + ">>>>" + new Date().getTime());
            // The session is active only when the login lies between now and 9 hours ago:
            // 32,400,000 ms / 3,600,000 ms per hour = 9. A login 8 hours back gives 28,800,000 and
            // true; a future time gives a negative difference and false.
            long difference = (new Date().getTime()-milliis);
            if (difference >=0 && difference < 32400000) {
                isSessionActive = true;
            }
            else {
                isSessionActive = false;
            }
        } catch (ParseException e) {
            // Text that does not match the pattern, including the empty loginTime written at
            // logout, is reported, and the method returns false.
            FirebasePostException.POSTEXCEPTION(e);
        }
        return isSessionActive;
    }

    public boolean checkUpdateVehicleSession(String loginTime) {
        boolean isSessionActive = false;
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaa", Locale.ENGLISH).parse(loginTime);
            Log.e("Last vehicle Update", d + "");
            long milliis = d.getTime();
            long difference = (new Date().getTime()-milliis);
            // Same test as checkLoginSession with a longer window: 432,000,000 ms / 86,400,000 ms
            // per day = 5 days. An update 6 days old gives 518,400,000 and false.
            if (difference >=0 && difference < 432000000) {
                isSessionActive = true;
            }
            else {
                isSessionActive = false;
            }
        } catch (ParseException e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        return isSessionActive;
    }

    /**
     * Builds the dialog from the constructor Context but reads preferences from the passed
     * Activity; that Activity must be a MainActivity because the OK handler casts it.
     */
    public void confirmDialog(final Activity activity, String heading, final String userData) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
        dialog.setMessage(heading);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor origEditor = sp.edit();
                // The current user name and supervisor name are copied into the last-login keys
                // before the keys below clear them.
                origEditor.putString("last_User_Login", sp.getString("ProxyUsername", ""));
                origEditor.apply();

                origEditor.putString("last_UserName_Login", sp.getString("supervisorName", ""));
                origEditor.apply();

                // Clearing these keys ends the session; the empty loginTime cannot be parsed, so
                // checkLoginSession treats the session as inactive.
                origEditor.putBoolean("login", false);
                origEditor.putString("supervisorId", "");
                origEditor.putString("loginTime", "");
                origEditor.putString("supervisorName", "");
                origEditor.putString("userEmail", "");
                origEditor.putString("userPhone", "");
                origEditor.putString("newLoggedPId", "");
                origEditor.putString("departments", "");
                origEditor.putString("isAssessor", "False");
                origEditor.apply();

                // Rebuilds the options menu so items that depend on the login flag refresh.
                activity.invalidateOptionsMenu();
                dialog.dismiss();
                try {
                    // Posts the user's status to Firebase from the JSON passed in; a failure is
                    // reported, and the logout still completes.
                    CommonClass.this.checkOtherAppUserData(activity,userData);
                } catch (Exception e) {
                    FirebasePostException.POSTEXCEPTION(e);
                }
                ((MainActivity) activity).onUserLoggedOut();
            }
        });

        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Builds the Firebase path from the site URL and device ID, then writes either a logged-in
     * record or a logout record under it; every failure is caught and reported, so the caller
     * never sees an exception.
     */
    private void checkOtherAppUserData(Activity activity, String data) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            // When no WebSiteURL preference is stored, falls back to a system property and then to
            // a string resource.
            String websiteURL = preferences.getString("WebSiteURL", System.getProperty("accident.fleetportal.url", activity.getString(R.string.vigilManagerWebSiteURL)));

            String[] siteUrl = websiteURL.split("/");
            // Takes the second-to-last segment after splitting on '/': for a URL ending in
            // .../client/page, the ID is client. String.split drops trailing empty strings, so
            // .../client/ yields the segment before client. Fewer than two segments throws, and
            // the outer catch reports it.
            String clientId = siteUrl[siteUrl.length - 2];

            String clientPath = activity.getString(R.string.firebase_path) + "/" + clientId;
            // The path is firebase_path, then clientId, then companyUsers, then ANDROID_ID, so
            // each device keeps one record per client.
            String companyPath = clientPath + "/companyUsers/" + getDeviceId(activity);

            String pNo = "", nameUser = "";
            try {
                JSONObject jsonObject = new JSONObject(data);
                // getString throws when a key is missing; if only mUserName is missing, pNo is
                // already set but nameUser stays empty, so the check below still fails.
                pNo = jsonObject.getString("mUserId");
                nameUser = jsonObject.getString("mUserName");

                Log.e("Other User", pNo + " : " + nameUser);
            } catch (Exception e) {
                // Missing user fields mean the user is treated as logged out
            }


            DatabaseReference companyUser = ApplicationClass.database.getReference(companyPath);
            // keepSynced keeps this path's data cached and refreshed locally.
            companyUser.keepSynced(true);
            companyUser.limitToLast(10);

            UserDataModel model = new UserDataModel();
            model.setDeviceId(getDeviceId(activity));
            // These values are kept if the package lookup below throws; in that case sdkCode stays
            // 0 and is sent as "0".
            int versionCode = 929;
            int sdkCode = 0;
            try {
                final PackageInfo info = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), 0);
                versionCode = info.versionCode;
                sdkCode = Build.VERSION.SDK_INT;
            } catch (Exception e) {
                FirebasePostException.POSTEXCEPTION(e);
            }
            // Both fields must be non-empty to report a login; otherwise the model, carrying only
            // the device ID and login=false, is passed to updateLogout.
            if (pNo.length() > 0 && nameUser.length() > 0) {
                model.setUserName(nameUser);
                model.setP_No(pNo);
                model.setLogin(true);
                model.setAndroidOs(sdkCode == 0 ? "0" : sdkCode + "");
                model.setAppVersion(versionCode + "");
                // updateChildren merges the given keys into the node and leaves its other children
                // untouched.
                companyUser.updateChildren(model.updateModel(model));
            } else {
                model.setLogin(false);
                companyUser.updateChildren(model.updateLogout(model));
            }

        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
    }

    private String getDeviceId(Activity activity) {
        return Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public void showGPSDialog(final Context context) {
        // Uses the passed context rather than the field, so it also works after the no-argument
        // constructor.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle("LocationTop Services Not Active");
        builder.setMessage("Please go to Settings and enable GPS");
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(myIntent);

            }
        });

        // Showing Alert Message

        mAlertDialog = builder.create();
        // With both flags off, the dialog stays open until the Settings button, which opens
        // location settings and closes it.
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.setCancelable(false);
        mAlertDialog.show();

    }

    //Settings dialog
    public void showSettingsAlert() {
        // Uses the constructor Context for both the dialog and the settings intent.
        final AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
        dialog.setTitle("Network settings");
        dialog.setMessage("Internet is not enabled. Do you want to go to settings menu?")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        context.startActivity(intent);
                    }
                });

        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    public static long getMemorySizeAvailable(String sdPath) {
        // Converts bytes to whole megabytes, truncated: 5,767,168 bytes / 1,048,576 = 5.5,
        // returned as 5.
        final double MEGA = 1024 * 1024;
        return (long) (getAvailableMemorySize(sdPath) / MEGA);
    }

    /**
     * Shows the memory figure as given, in the MB units that getMemorySizeAvailable returns.
     */
    public static void showMemoryDialog(final Context context, long memory) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                R.style.DialogTheme));
        builder.setTitle("Storage error");
        builder.setMessage("Your device has low storage space " + memory + " (MB) which may result inappropriate app behaviour."
                + " Please clear some storage for better experience.");
        builder.setPositiveButton("Delete Files",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system content picker for any file type so the user can browse
                        // storage.
                        Intent myIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        myIntent.setType("*/*");
                        context.startActivity(myIntent);
                    }
                });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });
        builder.show();
    }

    public static long getAvailableMemorySize(String sdPath) {
        File sdcard_dir = new File(sdPath);
        // StatFs throws if the path cannot be queried, and nothing here catches it.
        StatFs sf = new StatFs(sdcard_dir.getPath());
        long bSize = sf.getBlockSize();
        long bCount = sf.getAvailableBlocks();

        // Free bytes = available blocks × block size; for example, 1,000 × 4,096 = 4,096,000. Both
        // values are long, so the product does not overflow an int.
        return (bCount * bSize);
    }

    String convertImageBytesToBase64(byte[] bytes) {
        String base64StringImage = "";

        // Base64.DEFAULT wraps long output with newline characters, so the result can span several
        // lines.
        base64StringImage += Base64.encodeToString(bytes, Base64.DEFAULT);

        return base64StringImage;
    }

    public static byte[] objectToBytes(Object object) {
        return SerializationUtils.serialize(object);
    }

    public Object bytesToObjectAddress(byte[] bytes) {
        return SerializationUtils.deserialize(bytes);
    }

    /**
     * Synchronized on the class, so concurrent callers probe one at a time, each waiting up to
     * 2000 ms; any failure is printed and gives false.
     */
    public static synchronized Boolean isInternetWorking() {
        boolean success = false;
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try {
            Socket socket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(System.getProperty("accident.probe.host", "8.8.8.8"), Integer.parseInt(System.getProperty("accident.probe.port", "53")));
            socket.connect(socketAddress, 2000);
            socket.close();
            success = true;
        } catch (Exception e) {
            System.out.println(e);
        }
        return success;
    }

    /**
     * True only when the device's size bucket equals the requested one (1 small, 2 normal, 3
     * large, 4 xlarge). A normal screen with screenSize 3 gives false, and any other screenSize
     * value gives false.
     */
    public static boolean isScreenSizeLowerThanOrEq(int screenSize, Context context) {
        switch (screenSize) {
            case 1:
                if ((context.getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK) ==
                        Configuration.SCREENLAYOUT_SIZE_SMALL) {
                    return true;
                }
                break;
            case 2:
                if ((context.getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK) ==
                        Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                    return true;
                }
                break;
            case 3:
                if ((context.getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK) ==
                        Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    return true;
                }
                break;
            case 4:
                if ((context.getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK) ==
                        Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    return true;
                }
                break;
            default:
                return false;
        }
        return false;
    }

    public static void setTimeonView(TextView tv, int hours, int minutes) {
        String hour = "";
        String min = "";
        try {
            // Pads one-digit values with a leading zero, so hours 9 and minutes 5 become 09:05;
            // negative or longer values are not padded.
            if ((hours + "").length() == 1) {
                hour = 0 + "" + hours;
            } else {
                hour = hours + "";
            }

            if ((minutes + "").length() == 1) {
                min = 0 + "" + minutes;
            } else {
                min = minutes + "";
            }
            String time = hour + ":" + min;
            SimpleDateFormat df = new SimpleDateFormat("HH:mm");
            // Parses as 24-hour time and reformats as 12-hour time with a marker, so 14 and 5 give
            // 02:05 PM; both formats use the default locale, so the marker text follows it.
            Date temp = df.parse(time);
            SimpleDateFormat newdf = new SimpleDateFormat("hh:mm a");
            String newtime = newdf.format(temp);
            tv.setText(newtime);
        } catch (ParseException e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
    }

    public static void copyDataFilestoExternal(Context context) {
        ArrayList<AssessmentSession> sessionArray;

        // Loads every session record; the cast expects the DAO to return an ArrayList.
        sessionArray = (ArrayList<AssessmentSession>) AppDatabase.getInstance().assessmentSessionDao().getAllSessions();

        StoragePath.getBACKUPFolder();

        for (int i = 0; i < sessionArray.size(); i++) {
            String filePath = sessionArray.get(i).getObject_path();
            String objectPath = sessionArray.get(i).getObject_path();
            // The name runs from the last '/' onward and keeps the leading slash, which new
            // File(folder, name) treats as a child name; a path with no slash gives index -1, and
            // substring then throws outside any catch.
            int slashIndex = filePath.lastIndexOf("/");

            String fileName = objectPath.substring(slashIndex, objectPath.length());
            ObjectInputStream objReader = null;
            AssessmentSession objSession = null;
            try {
                File fl = new File(sessionArray.get(i).getObject_path());
                // A missing file leaves objSession null, and the write below still creates a
                // backup file holding a serialized null.
                if (fl.exists()) {
                    objReader = new ObjectInputStream(new
                            FileInputStream(fl));
                    objSession = (AssessmentSession) objReader.readObject();

                }
                if (objReader != null) objReader.close();
            } catch (Exception e) {
                FirebasePostException.POSTEXCEPTION(e);
            }

            System.out.println("My File" + objSession);

            File dest = new File(StoragePath.getBACKUPFolder(), fileName);
            try {
                ObjectOutput out = new ObjectOutputStream(new FileOutputStream(dest));
                // Re-serializes the object into the backup folder, overwriting any earlier backup
                // with the same name.
                out.writeObject(objSession);
                out.close();
            } catch (IOException e) {
                FirebasePostException.POSTEXCEPTION(e);
            }
        }
        // Shown once after the loop, even when some copies were reported as failures.
        Toast.makeText(context, "Files Backed up to Device Storage/Downloads/AccidentApp/BackUpFiles", Toast.LENGTH_LONG).show();

    }

    public static void deleteUnWantedFile(Uri uri) {
        // getEncodedPath keeps percent escapes, so a path with spaces or other escaped characters
        // names a literal file that may not exist.
        File image = new File(uri.getEncodedPath());
        // Deletes a file only when it exists and has zero length.
        if (image.exists() && image.length() == 0) {
            try {
                image.delete();
            } catch (Exception e) {
                FirebasePostException.POSTEXCEPTION(e);
            }
        }
    }

    /**
     * Pings google servers to confirm for internet connectivity
     */
    static boolean verifyInternet() {
        // Reset before each run so that a failed exec leaves a non-zero value.
        returnVal = 1;
        Runtime runtime = Runtime.getRuntime();
        try {
            // Runs a single-packet ping and blocks until it exits; exit code 0 means a reply
            // arrived.
            Process pingProcess = runtime.exec("ping -c 1 " + System.getProperty("accident.ping.host", "www.google.com"));
            returnVal = pingProcess.waitFor();
            if (returnVal == 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        return false;
    }

    public static boolean refreshPreference() {

        // Needs MainActivity.instance to be set; the three flags reset to false, and the method
        // always returns true.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.instance);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("FORMS_SAVED", false);
        editor.putBoolean("DataSaved", false);
        editor.putBoolean("login", false);
        editor.apply();

        return true;
    }

    public static String getLoggerId(Context context) {
        // Prefixes Android_ to the device's ANDROID_ID, so an ID abc123 gives Android_abc123.
        return "Android_" + Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static void setInkFieldBitmap(byte[] imageBytes, View signViewBitImage) {
        // A null view only prints a message, because the instanceof check below is false for null;
        // views that are not ImageViews are ignored as well.
        if (signViewBitImage == null)
            System.out.println("view is null");
        if (signViewBitImage instanceof ImageView) {
            ImageView imageView = (ImageView) signViewBitImage;
            // decodeByteArray returns null for bytes it cannot decode, which clears the image.
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }
}
