/*
 * Runs a login check against a SOAP service off the UI thread and, when it succeeds, saves the
 * user's profile to default shared preferences, tags Crashlytics, writes company and user records
 * to the Firebase Realtime Database, and starts the next step. onPreExecute shows a progress
 * dialog. doInBackground sends CheckUserNew with the username and password. onPostExecute passes a
 * non-null reply to onLoginSuccess, or shows an error toast otherwise. onLoginSuccess reads the
 * saved preferences back into the m* fields, which setCompanyInfo and then setUserData use. The
 * context must be a MainActivity, because it is cast to one.
 */
package com.pelnerel.accident.softobiz.AsynNdServices;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DatabaseReference;
import com.pelnerel.accident.ApplicationClass;
import com.pelnerel.accident.LiveTracking.CompanyModel;
import com.pelnerel.accident.LiveTracking.UserDataModel;
import com.pelnerel.accident.MainActivity;
import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The arguments given to execute are ignored; the credentials come from the constructor.
 */
public class LoginAuthentication extends AsyncTask<String, Integer, SoapObject> {

    /**
     * loggedInPerson is set to the person's first and last name joined by a space.
     */
    private String userId, password, loggedInPerson = null;
    private Dialog dialog;
    private Context context;
    private ProgressDialog progressDialog;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    /**
     * These three stay empty unless the reply carries real values for them.
     */
    private String newLoggedPId = "";
    private String userEmail = "";
    private String userPhone = "";
    /**
     * Holds the reply from the SOAP call; it stays null if the call threw.
     */
    private SoapObject mPersonDetail;
    DatabaseReference ref = null;
    /**
     * These fields are filled in onLoginSuccess from preferences and then read by the Firebase
     * writes.
     */
    private String mAppClientName = "";
    private String mUserId = "";
    private String mUserName = "";
    private String mAppWebURL = "";
    private String mUserDatabasePath = "";

    /**
     * The editor is obtained once here and reused for every preference write; dialog is the login
     * dialog, which is closed only after a successful login.
     */
    public LoginAuthentication(Context context, String userId, String password, Dialog dialog) {
        this.context = context;
        this.userId = userId;
        this.password = password;
        this.dialog = dialog;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = mSharedPreferences.edit();
    }


    /**
     * Expects property 0 to be a SoapObject carrying Status and Person; if it is not, the method
     * returns without changing the UI.
     */
    private void onLoginSuccess(SoapObject object) {
        String departments, loginTime;
        SoapObject soapObject = null;

        Object firstProperty = object.getProperty(0);
        if (firstProperty instanceof SoapObject) {
            SoapObject loginResult = (SoapObject) firstProperty;

            // Status is compared to "True" ignoring case; any other value goes to the
            // invalid-credentials branch.
            if (loginResult.getProperty("Status").toString().equalsIgnoreCase("True")) {
                if (loginResult.hasProperty("Departments")) {
                    departments = loginResult.getProperty("Departments").toString();
                } else {
                    departments = "";
                }

                soapObject = (SoapObject) ((SoapObject) object.getProperty(0)).getProperty("Person");

                loggedInPerson = soapObject.getProperty("FName").toString() + " " + soapObject.getProperty("LName").toString();

                newLoggedPId = soapObject.getProperty("Pid").toString();
                // ksoap renders nil or missing values as text containing "anyType", so those are
                // skipped and the stored email or phone stays empty.
                if (!soapObject.getProperty("Email1").toString().contains("anyType")) {
                    userEmail = soapObject.getProperty("Email1").toString();
                }
                if (!soapObject.getProperty("Phone1").toString().contains("anyType")) {
                    userPhone = soapObject.getProperty("Phone1").toString();
                }
                mEditor.putBoolean("login", true);
                mEditor.putString("last_User_Login", "");
                mEditor.putString("supervisorId", userId);
                mEditor.putString("supervisorName", loggedInPerson);
                mEditor.putString("userEmail", userEmail);
                mEditor.putString("userPhone", userPhone);
                mEditor.putString("newLoggedPId", newLoggedPId);
                mEditor.putString("departments", departments);

                // Uses a 12-hour clock with an AM/PM marker; Locale.US makes the marker English
                // whatever the device locale.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaa", Locale.US);
                loginTime = sdf.format(new Date());
                mEditor.putString("loginTime", loginTime);

                // apply updates the in-memory preferences at once, so the reads below from the
                // same default preferences already see these values.
                mEditor.apply();

                // The AWS key is fetched only when the stored key is blank after trimming.
                if (mSharedPreferences.getString("awsKey", "").trim().length() == 0) {
                    MainActivity mainActivity = (MainActivity) context;
                    mainActivity.invalidateOptionsMenu();
                    mainActivity.fetchAwsKey();
                }

                try {
                    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    defaultSharedPreferences.getBoolean("login", false);
                    mUserId = defaultSharedPreferences.getString("supervisorId", "");
                    mUserName = defaultSharedPreferences.getString("supervisorName", "");
                    mAppWebURL = defaultSharedPreferences.getString("WebSiteURL", "");
                    String[] urlParts = mAppWebURL.split("/");
                    String companyName = urlParts[urlParts.length - 2];
                    mAppClientName = companyName;

                    if (companyName != null && mUserId != null) {
                        if (mUserName != null) {
                            if (mAppWebURL != null) {
                                // mAppWebURL is replaced with WebServiceURL, so the company
                                // website written to Firebase is the service URL.
                                mAppWebURL = defaultSharedPreferences.getString("WebServiceURL", "");
                                String unique = "companyName->" + companyName + "userID->" + mUserId + "mUsername->" + mUserName + "webURL->" + mAppWebURL;
                                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                                crashlytics.setCustomKey("companyName", companyName);
                                crashlytics.setCustomKey("mUserId", mUserId);
                                crashlytics.setCustomKey("mUserName", mUserName);
                                crashlytics.setCustomKey("mAppWebURL", mAppWebURL);
                                crashlytics.log(unique);
                            }
                        }
                    }
                    // Saved in upper case, while mAppClientName keeps the original case for the
                    // Firebase path.
                    mEditor.putString("companyName", companyName.toUpperCase()).apply();

                } catch (Exception e) {
                    FirebasePostException.POSTEXCEPTION(e);
                }
                // Runs even if the block above threw, using whatever fields were filled before the
                // failure.
                loginToFirebase();
                Toast.makeText(context, "Welcome " + mUserName, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                long now = System.currentTimeMillis();
                // Syncing starts only when more than a day has passed since KEY_LAST_UPDATE_TIME;
                // its default of 0 makes the first login always qualify. Only the first unfinished
                // item, checked in the order persons, vehicles, routes, is started here.
                if ((now - mSharedPreferences.getLong("KEY_LAST_UPDATE_TIME", 0)) > DateUtils.DAY_IN_MILLIS) {
                    boolean user = mSharedPreferences.getBoolean("KEY_SERVICE_USER_UPDATE", false);
                    boolean route = mSharedPreferences.getBoolean("KEY_SERVICE_ROUTE_UPDATE", false);
                    boolean vehicle = mSharedPreferences.getBoolean("KEY_SERVICE_VEHICLE_UPDATE", false);
                    if (!user) {
                        GetPersonsData getPersonsData = new GetPersonsData(context, userId, progressDialog, dialog, CameFrom.Login);
                        getPersonsData.execute();
                    } else if (!vehicle) {
                        CheckforVehicleData checkforVehicleData = new CheckforVehicleData(context, progressDialog, dialog, CameFrom.Login);
                        checkforVehicleData.execute();
                    } else if (!route) {
                        GetRoutes getRoutes = new GetRoutes(context, progressDialog, dialog, CameFrom.Login);
                        getRoutes.execute();
                    } else {
                        updateFormsAndCheckAppUpdates();
                    }
                } else {
                    updateFormsAndCheckAppUpdates();
                }


            } else {
                // The progress dialog is closed, but the login dialog stays open so the user can
                // retry.
                progressDialog.dismiss();
                Toast.makeText(context, "Invalid Credentials, Please Try Again", Toast.LENGTH_LONG).show();
            }


        }

    }


    /**
     * setCompanyInfo must run first, because it sets mUserDatabasePath, which setUserData reads.
     */
    private void loginToFirebase() {

        setCompanyInfo();
        setUserData();
    }

    /**
     * Writes the company node under firebase_path/mAppClientName. The same user map is then
     * written to both that company's user-location node and its all-users node.
     */
    private void setCompanyInfo() {
        String companyPath = context.getString(R.string.firebase_path) + "/" + mAppClientName;
        if (ApplicationClass.database != null) {
            DatabaseReference reference = ApplicationClass.database.getReference(companyPath);
            CompanyModel companyModel = new CompanyModel();
            companyModel.setCompanyId(mAppClientName);
            companyModel.setCompanyWebsite(mAppWebURL);
            reference.updateChildren(companyModel.updateModel(companyModel));
        }
        int versionCode = 929;
        int androidOS = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            androidOS = Build.VERSION.SDK_INT;
        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        try {
            // User entries are written only when both the ID and the name are non-empty.
            if (mUserId.length() > 0 && mUserName.length() > 0) {
                final String userPath = companyPath + "/" + context.getString(R.string.all_user_table) + "/" + mUserId,
                        locationPath = companyPath + "/" + context.getString(R.string.user_locations_table) + "/" + mUserId;

                Map<String, Object> mapUpdate = new HashMap<>();
                mapUpdate.put("p_No", mUserId);
                mapUpdate.put("userName", mUserName);
                mapUpdate.put("version", versionCode);

                // androidOS stays 0 only when the package lookup threw before SDK_INT was read;
                // the value is stored as a string either way.
                if (androidOS == 0) {
                    mapUpdate.put("AndroidOS", "0");

                } else {
                    mapUpdate.put("AndroidOS", "" + androidOS);

                }

                ApplicationClass.database.getReference(locationPath).updateChildren(mapUpdate);
                ApplicationClass.database.getReference(userPath).updateChildren(mapUpdate);

            }

        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);
        }

        // ANDROID_ID identifies this device, so each device gets its own entry under companyUsers.
        String currentDeviceTable = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        mUserDatabasePath = companyPath + "/companyUsers/" + currentDeviceTable;


    }

    /**
     * "android_id" is the value of Settings.Secure.ANDROID_ID, so this returns the same ID used
     * for the companyUsers path.
     */
    private String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(),
               "android_id");
       }
    /**
     * Marks this device's companyUsers entry as logged in and records its device ID, OS level and
     * app version; keepSynced keeps that node cached and synced locally.
     */
    private void setUserData() {
        ref = null;
        ref = ApplicationClass.database.getReference(mUserDatabasePath);
        ref.keepSynced(true);
        ref.limitToLast(10);
        int versionCode = 929;
        int androidOS = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            androidOS = Build.VERSION.SDK_INT;
        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        UserDataModel userDataModel = new UserDataModel();
        userDataModel.setUserName(mUserName);
        userDataModel.setP_No(mUserId);
        userDataModel.setLogin(true);
        userDataModel.setDeviceId(getDeviceId());
        String osVersion = "";

            if (androidOS == 0) {
                osVersion = "0";

            } else {
                 osVersion = androidOS+"";

            }
        userDataModel.setAndroidOs(osVersion);
        userDataModel.setAppVersion(versionCode + "");
        ref.updateChildren(userDataModel.updateModel(userDataModel));
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Created here because the other callbacks dismiss it; AsyncTask runs onPreExecute on the
        // UI thread before them.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Please wait while Authentication");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Final step of a login when no data sync is started here: it closes the progress dialog,
     * refreshes the menu and updates forms.
     */
    void updateFormsAndCheckAppUpdates() {
        progressDialog.dismiss();
        MainActivity mainActivity = (MainActivity) context;
        mainActivity.invalidateOptionsMenu();
        mainActivity.updateForms();
    }

    /**
     * Sends username and password as named properties. IO and XML parsing errors are reported, and
     * null is returned.
     */
    @Override
    protected SoapObject doInBackground(String... strings) {
        List<PropertyInfo> propertyInfos = new ArrayList<>();
        PropertyInfo propertyInfo = new PropertyInfo();
        propertyInfo.setName("username");
        propertyInfo.setValue(userId);
        propertyInfos.add(propertyInfo);

        propertyInfo = new PropertyInfo();
        propertyInfo.setName("password");
        propertyInfo.setValue(password);
        propertyInfos.add(propertyInfo);

        try {
            mPersonDetail = (SoapObject) new SoapHandler(context).callSoapMethod1("http://service.example/CheckUserNew", "CheckUserNew", propertyInfos);
        } catch (IOException | XmlPullParserException e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        return mPersonDetail;
    }


    @Override
    protected void onPostExecute(SoapObject soapObject) {
        super.onPostExecute(soapObject);

        // A null result from a network or parse failure is shown with the same message as wrong
        // credentials.
        if (soapObject != null) {
            onLoginSuccess(soapObject);
        } else {
            progressDialog.dismiss();
            Toast.makeText(context, "Invalid Credentials, Please Try Again", Toast.LENGTH_LONG).show();
        }
    }
}
