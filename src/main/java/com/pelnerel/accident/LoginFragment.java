/*
 * Runs a login dialog that takes an employee number and, when needed, a password, names and
 * company, then signs the user in through SOAP calls to a portal server. A login click starts a
 * chain: CredentialCheckTask checks the stored web service details, DateCheckTask compares the
 * device date with the server date, and then one login task is chosen from the visible fields and
 * stored preferences. LoginTask decodes the Base64 XML reply and stores the session in the default
 * SharedPreferences. It then writes company, user and device records to Firebase and may start a
 * refresh of cached person, vehicle or route data. The shared preferences are loaded in onCreate
 * and are read and written by every task.
 */
package com.pelnerel.accident;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DatabaseReference;
import com.pelnerel.accident.LiveTracking.CompanyModel;
import com.pelnerel.accident.LiveTracking.UserDataModel;
import com.pelnerel.accident.softobiz.AsynNdServices.CameFrom;
import com.pelnerel.accident.softobiz.AsynNdServices.CheckforVehicleData;
import com.pelnerel.accident.softobiz.AsynNdServices.GetPersonsData;
import com.pelnerel.accident.softobiz.AsynNdServices.GetRoutes;
import com.pelnerel.accident.softobiz.AsynNdServices.LoginAuthentication;
import com.pelnerel.accident.softobiz.AsynNdServices.LoginWithCompanyTask;
import com.pelnerel.accident.softobiz.AsynNdServices.SoapHandler;
import com.pelnerel.accident.softobiz.utilities.AsyncCallback;
import com.pelnerel.accident.softobiz.utilities.CommonClass;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;
import com.pelnerel.accident.softobiz.utilities.PreferenceConnector;

import java.io.IOException;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.serialization.PropertyInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import app.ui.ObjectUtils;

import app.login.LoginDialogFragment;

/**
 * Non-cancelable dialog whose views are read by the tasks after it is shown. The field references
 * are assigned in onCreateView, so the tasks must only run after it has been shown.
 */
public class LoginFragment extends DialogFragment {
    /**
     * Default shared preferences, assigned in onCreate; onCreateView and the tasks rely on them
     * being set first.
     */
    SharedPreferences preferences;
    /**
     * Host activity cast in onAttach and cleared in onDetach; nothing else here calls it.
     */
    private FragmentInteractionListener listener;
    private CommonClass commonClass;
    /**
     * Read from the "param1" argument in onCreate; not used elsewhere here.
     */
    private String argument1;
    /**
     * Read from the "param2" argument in onCreate; not used elsewhere here.
     */
    private String argument2;
    EditText firstNameField, passwordField, usernameField, lastNameField, companyField;
    LinearLayout firstNameLayout, lastNameLayout, passwordLayout, companyLayout;
    /**
     * Company names whose service lives on the secondary portal host, matched without regard to
     * case; LoginTask keeps the same list in hostNames.
     */
    private final String[] secondaryHostNames = {"ets", "bc", "bctpart", "firstca"};
    TextView companyHintText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog can only be closed by the cancel button or by a task dismissing it, never by
        // back or an outside tap.
        getDialog().setTitle("Enter Login Information");
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.portal_company_login, container, false);
        usernameField = view.findViewById(R.id.username);
        passwordField = view.findViewById(R.id.password);
        firstNameField = view.findViewById(R.id.firstName);
        lastNameField = view.findViewById(R.id.lastName);
        companyField = view.findViewById(R.id.et_company);
        companyHintText = view.findViewById(R.id.tv_companyhint);
        companyLayout = view.findViewById(R.id.lyt_company);
        passwordLayout = view.findViewById(R.id.lyt_password);
        firstNameLayout = view.findViewById(R.id.lyt_FName);
        lastNameLayout = view.findViewById(R.id.lyt_LName);
        final Button loginButton = view.findViewById(R.id.login);
        final Button cancelButton = view.findViewById(R.id.btn_cancel);

        // The label string is treated as HTML, so its markup is rendered rather than shown as
        // text.
        companyHintText.setText(Html.fromHtml(getString(R.string.companyLabel)));

        // A company is already remembered from an earlier login, so the company row is hidden and
        // focus goes to the username; DateCheckTask then takes the LoginTask branch with the
        // stored name.
        if (!preferences.getString("companyName", "").isEmpty()) {
            companyLayout.setVisibility(View.GONE);
            usernameField.requestFocus();
        }

        // The keyboard action on the password field and the login button run the same check, so
        // pressing the IME action submits the form.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionID, KeyEvent event) {
                // Returning true consumes the editor action for every actionID, not only "done".
                if (commonClass.checkInternetConnection()) attemptLogin();
                else commonClass.showSettingsAlert();
                return true;
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a network connection no task is started; showSettingsAlert is shown
                // instead.
                if (commonClass.checkInternetConnection()) attemptLogin();
                else commonClass.showSettingsAlert();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;

    }

    /**
     * Contract the host activity must implement; onAttach throws if it does not.
     */
    public interface FragmentInteractionListener {

    }

    /**
     * Checks that a username was entered, then validates the stored web service details.
     */
    private void attemptLogin() {
        // A username made only of whitespace counts as empty, so no request is sent; the other
        // fields are checked later in the chain.
        if (usernameField.getText().toString().trim().length() != 0) {
            new CredentialCheckTask(getContext()).execute();
        } else Toast.makeText(getContext(), "Username required", Toast.LENGTH_SHORT).show();
    }

    /**
     * Logs the employee in, stores the login details and registers the user in Firebase.
     */
    class LoginTask extends AsyncTask<Void, Void, String> {
        private Dialog dialog;
        private Context context;
        private String username, password, firstName, lastName;
        private String companyName;
        private String errorMessage;
        private ProgressDialog progressDialog;
        /**
         * Set only when a network or parse exception occurred; onPostExecute shows errorMessage
         * only when this is non-null.
         */
        private Exception lastException = null;
        /**
         * Same secondary-host list as secondaryHostNames in the outer class, used to pick the
         * server prefix in doInBackground.
         */
        private final String[] hostNames = {"ets", "bc", "bctpart", "firstca"};
        /**
         * Kept as a field so the status branches in onPostExecute can read further elements after
         * the status check.
         */
        private Element rootElement;

        public LoginTask(Context context, String companyName, Dialog dialog, String password, String username, String firstName, String lastName) {
            this.companyName = companyName;
            this.dialog = dialog;
            this.context = context;
            this.username = username;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
        }

        /**
         * Builds the four SOAP parameters Pno, Password, FirstName and LastName in that order.
         * Null names are sent as empty strings. The raw reply is returned; doInBackground
         * Base64-decodes it.
         */
        private String callLoginService(String webServiceUrl, String username, String password, String firstName, String lastName) throws IOException, XmlPullParserException {
            List<PropertyInfo> request = new ArrayList<>();
            PropertyInfo pInfo_pno = new PropertyInfo();
            pInfo_pno.setName("Pno");
            pInfo_pno.setValue(username);
            request.add(pInfo_pno);

            PropertyInfo pinfo_password = new PropertyInfo();
            pinfo_password.setName("Password");
            pinfo_password.setValue(password);
            request.add(pinfo_password);

            PropertyInfo pinfo_firstname = new PropertyInfo();
            pinfo_firstname.setName("FirstName");
            pinfo_firstname.setValue(ObjectUtils.firstNonNull(firstName, ""));
            request.add(pinfo_firstname);

            PropertyInfo pinfo_lastname = new PropertyInfo();
            pinfo_lastname.setName("LastName");
            pinfo_lastname.setValue(ObjectUtils.firstNonNull(lastName, ""));
            request.add(pinfo_lastname);

            String response = new SoapHandler(context).callWebServiceMethod(webServiceUrl, "http://service.example/EmployeeLogin", "EmployeeLogin", request);
            // Only the reply length is logged, not its content.
            Log.e("Response==", response == null ? "null" : "received " + response.length() + " chars");
            return response;
        }

        private DatabaseReference dbReference = null;
        /**
         * Empty until onPostExecute fills them from the reply; the Firebase writers read them
         * afterwards. The paths stay incomplete if they are still empty.
         */
        private String companyCode = "", userId = "", userName = "", webUrl = "", firebasePath = "", userEmail = "", userPhone = "";

        /**
         * Returns null when the input is null or parsing fails; the failure is reported to
         * FirebasePostException. Callers must check for null before reading the root element.
         */
        private Document parseDocument(final String xml) {
            Document doc = null;
            try {
                if (xml != null) {
                    DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    InputSource is = new InputSource();
                    is.setCharacterStream(new StringReader(xml));
                    doc = db.parse(is);
                } else {
                    System.out.println("XML String null");
                }
            } catch (ParserConfigurationException | SAXException | IOException e) {
                FirebasePostException.POSTEXCEPTION(e);
            }
            return doc;
        }

        /**
         * The Firebase records are written only after a Firebase user exists. If nobody is signed
         * in, the token login runs first and saveSession runs in its callback. The callback
         * ignores the status value, so the writes are attempted even when that sign-in fails.
         */
        private void ensureFirebaseReady() {
            if (ApplicationClass.isUserLoggedIn()) {
                saveSession();
            } else {
                ApplicationClass.TokenLoginTask tokenTask = new ApplicationClass.TokenLoginTask(context, new AsyncCallback() {
                    @Override
                    public void getFirebaseResult(Boolean status) {
                        saveSession();
                    }
                });
                tokenTask.execute();
            }
        }

        /**
         * Order matters: writeCompanyAndUserData sets firebasePath, which writeUserModel then
         * opens.
         */
        private void saveSession() {
            writeCompanyAndUserData();
            writeUserModel();
        }

        /**
         * Writes the company node under firebase_path/companyCode, then the same user map under
         * the all-users and locations tables keyed by userId. Finally it sets firebasePath to the
         * device node under companyUsers.
         */
        private void writeCompanyAndUserData() {
            String userTablePath = context.getString(R.string.firebase_path) + "/" + companyCode;
            // Only the company write is skipped when there is no database; the user writes below
            // sit inside try blocks that report any exception.
            if (ApplicationClass.database != null) {
                DatabaseReference newUserRef = ApplicationClass.database.getReference(userTablePath);
                CompanyModel companyModel = new CompanyModel();
                companyModel.setCompanyId(companyCode);
                companyModel.setCompanyWebsite(webUrl);
                newUserRef.updateChildren(companyModel.updateModel(companyModel));
            }
            try {
                // Both an id and a display name are needed before any user record is written;
                // otherwise only the company node and firebasePath are produced.
                if (userId.length() > 0 && userName.length() > 0) {
                    // Fallback values: if the package lookup throws, version stays 929. osVersion
                    // stays 0, because it is assigned after the lookup, and is sent as "0".
                    int version = 929;
                    int osVersion = 0;
                    try {
                        version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                        osVersion = Build.VERSION.SDK_INT;
                    } catch (Exception e) {
                        FirebasePostException.POSTEXCEPTION(e);
                    }
                    try {
                        String userTablePathNew = userTablePath + "/" + context.getString(R.string.all_user_table) + "/" + userId;
                        String userTablePathLocation = userTablePath + "/" + context.getString(R.string.user_locations_table) + "/" + userId;
                        Map<String, Object> updateMap = new HashMap<>();
                        updateMap.put("p_No", userId);
                        updateMap.put("userName", userName);
                        updateMap.put("version", version);
                        updateMap.put("AndroidOS", osVersion == 0 ? "0" : "" + osVersion);
                        // The same map goes to both the locations and all-users nodes, so both
                        // hold matching p_No, userName, version and AndroidOS values.
                        ApplicationClass.database.getReference(userTablePathLocation).updateChildren(updateMap);
                        ApplicationClass.database.getReference(userTablePathNew).updateChildren(updateMap);
                    } catch (Exception e) {
                        FirebasePostException.POSTEXCEPTION(e);
                    }
                }
            } catch (Exception e) {
                FirebasePostException.POSTEXCEPTION(e);
            }
            // For companyCode "acme" the path becomes firebase_path + "/acme/companyUsers/" + the
            // ANDROID_ID. It is set even when the user writes were skipped.
            firebasePath = userTablePath + "/companyUsers/" + getDeviceId();
        }

        /**
         * Writes the device's user record, marked logged in, to firebasePath. It uses the same 929
         * and "0" fallbacks as the user map.
         */
        private void writeUserModel() {
            int version = 929;
            int osVersion = 0;
            dbReference = null;
            dbReference = ApplicationClass.database.getReference(firebasePath);
            // Keeps this node synced locally. The limitToLast call returns a new query that is not
            // kept, so it does not change dbReference.
            dbReference.keepSynced(true);
            dbReference.limitToLast(10);
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                osVersion = Build.VERSION.SDK_INT;
            } catch (Exception e) {
                FirebasePostException.POSTEXCEPTION(e);
            }
            UserDataModel userModel = new UserDataModel();
            userModel.setUserName(userName);
            userModel.setP_No(userId);
            userModel.setLogin(true);
            userModel.setDeviceId(getDeviceId());
            userModel.setAndroidOs(osVersion == 0 ? "0" : "" + osVersion);
            userModel.setAppVersion("" + version);
            dbReference.updateChildren(userModel.updateModel(userModel));
            Log.e("end", "data end");
        }

        @Override
        protected String doInBackground(Void... params) {
            // Stays empty when an exception is caught, and decoding an empty string yields an
            // empty result. onPostExecute then takes the failure branch and shows errorMessage.
            String encodedResponse = "";
            String serviceURLPrefix = "";
            try {
                // some companies are hosted on the secondary server
                for (String host : hostNames) {
                    if (host.equalsIgnoreCase(companyName)) {
                        // Both hosts can be overridden by system properties; the literals are only
                        // defaults.
                        serviceURLPrefix = System.getProperty("accident.portal2.url", "https://www.portal2.example/");
                        break;
                    } else serviceURLPrefix = System.getProperty("accident.portal.url", "https://www.portal.example/");
                }

                // Company "acme" on the primary default gives the portal URL followed by
                // acme/Website/LoginCheckService/PortalLoginInterface.asmx.
                String serviceUrl = serviceURLPrefix + companyName + "/Website/LoginCheckService/PortalLoginInterface.asmx";
                Log.e("Webservice URL", serviceUrl);
                // Names are trimmed here but username and password are sent as given;
                // DateCheckTask trims them before building this task.
                encodedResponse = callLoginService(serviceUrl, username, password, firstName.trim(), lastName.trim());
            } catch (UnknownHostException | SocketTimeoutException ex) {
                errorMessage = "Unable to connect Portal Server. Please check your internet connection!!";
                lastException = ex;
            } catch (IOException ex) {
                errorMessage = "Unable to connect Portal Server. Please ensure Company Name is correct!!";
                FirebasePostException.POSTEXCEPTION(ex);
                lastException = ex;
            } catch (XmlPullParserException ex) {
                errorMessage = "Parsing Exception. Please try again later!!";
                FirebasePostException.POSTEXCEPTION(ex);
                lastException = ex;
            }
            // The reply is expected to be Base64 text; a null reply gives a null result, and the
            // decoded bytes become a String using the platform charset.
            return encodedResponse == null ? null : new String(Base64.decode(encodedResponse, Base64.DEFAULT));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // An empty or null result means the call failed, and goes to the final else branch.
            if (result != null && !result.isEmpty()) {
                String status = "";
                SharedPreferences.Editor editor = preferences.edit();
                Document doc = parseDocument(result);
                if (doc != null) {
                    rootElement = doc.getDocumentElement();
                    // The Status element is read as the first Status tag anywhere in the document.
                    // If the document failed to parse, status stays "" and the last else branch
                    // runs.
                    Element statusElement = (Element) rootElement.getElementsByTagName("Status").item(0);
                    status = statusElement.getTextContent();
                }
                if (status.equalsIgnoreCase("True")) {
                    // Person child nodes are read by position: 0 is the id, 2 and 3 the first and
                    // last name, 4 the email, 5 the phone and 6 the departments. The element order
                    // in the reply must match this.
                    Element departmentElement = (Element) rootElement.getElementsByTagName("Person").item(0).getChildNodes().item(6);
                    if (departmentElement != null) {
                        preferences.edit().putString("departments", departmentElement.getTextContent()).apply();
                    }
                    // Email and phone are read only when their node has a child, so an empty
                    // element leaves the earlier value, "" by default.
                    if (rootElement.getElementsByTagName("Person").item(0).getChildNodes().item(4).getChildNodes().getLength() > 0) {
                        userEmail = rootElement.getElementsByTagName("Person").item(0).getChildNodes().item(4).getChildNodes().item(0).getTextContent();
                    }
                    if (rootElement.getElementsByTagName("Person").item(0).getChildNodes().item(5).getChildNodes().getLength() > 0) {
                        userPhone = rootElement.getElementsByTagName("Person").item(0).getChildNodes().item(5).getChildNodes().item(0).getTextContent();
                    }

                    Element assessorElement = (Element) rootElement.getElementsByTagName("IsAssessor").item(0);
                    Element endUrlElement = (Element) rootElement.getElementsByTagName("WebAppUrl").item(0);
                    Element serviceUrlElement = (Element) rootElement.getElementsByTagName("WebServiceUrl").item(0);
                    Element serviceUsernameElement = (Element) rootElement.getElementsByTagName("Username").item(0);
                    Element servicePasswordElement = (Element) rootElement.getElementsByTagName("Password").item(0);

                    // The previous WebSiteURL is saved as old_companyName before being replaced.
                    // The editor has not been applied yet, so the read still sees the old value.
                    if (preferences.getString("WebSiteURL", "").trim().length() != 0) {
                        PreferenceConnector.writeString(context, "old_companyName", preferences.getString("WebSiteURL", ""));
                    }
                    editor.putString("WebSiteURL", endUrlElement.getTextContent());
                    editor.putString("WebServiceURL", serviceUrlElement.getTextContent());
                    editor.putString("WebServiceUsername", serviceUsernameElement.getTextContent());
                    editor.putString("WebServicePassword", servicePasswordElement.getTextContent());
                    // Cleared on every successful login.
                    editor.putString("last_User_Login", "");
                    PreferenceConnector.writeString(context, "new_companyName", endUrlElement.getTextContent());
                    String loggingInUserId = rootElement.getElementsByTagName("Person").item(0).getChildNodes().item(0).getTextContent();
                    String loggingInUserName = rootElement.getElementsByTagName("Person").item(0).getChildNodes().item(2).getTextContent() + " " +
                            rootElement.getElementsByTagName("Person").item(0).getChildNodes().item(3).getTextContent();

                    editor.putBoolean("login", true);
                    editor.putString("supervisorId", username);
                    editor.putString("supervisorName", loggingInUserName);
                    // Uses the 12-hour clock with an AM/PM marker in US locale, so it must be
                    // parsed with the same pattern.
                    editor.putString("loginTime", new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaa", Locale.US).format(new Date()));
                    editor.putString("userEmail", userEmail);
                    editor.putString("userPhone", userPhone);
                    editor.putString("companyName", companyName);
                    editor.putString("isAssessor", assessorElement.getTextContent());
                    editor.putString("newLoggedPId", loggingInUserId);
                    // Once apply runs, the in-memory preferences already hold these values, so the
                    // WebServiceURL read below returns the value just stored.
                    editor.apply();// End of storing login details in preferences

                    try {
                        userId = username;
                        userName = loggingInUserName;
                        webUrl = endUrlElement.getTextContent();
                        String[] data = webUrl.split("/");
                        companyCode = data[data.length - 2];
                        if (companyCode != null && userId != null && userName != null && webUrl != null) {
                            // Up to here webUrl held the web app URL; from here on it holds the
                            // web service URL, which is what the Firebase company node stores as
                            // its website.
                            webUrl = preferences.getString("WebServiceURL", "");
                            String userDesc = "companyName->" + companyCode + "userID->" + userId + "mUsername->" + userName + "webURL->" + webUrl;
                            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                            crashlytics.setCustomKey("companyName", companyCode);
                            crashlytics.setCustomKey("mUserId", userId);
                            crashlytics.setCustomKey("mUserName", userName);
                            crashlytics.setCustomKey("mAppWebURL", webUrl);
                            crashlytics.log(userDesc);
                        }
                    } catch (Exception e) {
                        FirebasePostException.POSTEXCEPTION(e);
                    }

                    // Starts the Firebase writes, which finish asynchronously. The UI is updated
                    // right away without waiting for them.
                    ensureFirebaseReady();
                    // The context must be a MainActivity; another host would throw
                    // ClassCastException here.
                    MainActivity mainActivity = (MainActivity) context;
                    mainActivity.invalidateOptionsMenu();
                    mainActivity.refreshUserInfo();
                    Toast.makeText(context, "Welcome " + userName, Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    // refresh the cached service data when the last update is more than a day old
                    if (System.currentTimeMillis() - preferences.getLong("KEY_LAST_UPDATE_TIME", 0L) > DateUtils.DAY_IN_MILLIS) {
                        boolean usersUpdated = preferences.getBoolean("KEY_SERVICE_USER_UPDATE", false);
                        boolean routesUpdated = preferences.getBoolean("KEY_SERVICE_ROUTE_UPDATE", false);
                        boolean vehiclesUpdated = preferences.getBoolean("KEY_SERVICE_VEHICLE_UPDATE", false);
                        if (!usersUpdated) {
                            // The progress dialog and login dialog are passed on, so the started
                            // task is the one left to handle them.
                            new GetPersonsData(context, username, progressDialog, dialog, CameFrom.Login).execute();
                        } else if (!vehiclesUpdated) {
                            new CheckforVehicleData(context, progressDialog, dialog, CameFrom.Login).execute();
                        } else if (!routesUpdated) {
                            new GetRoutes(context, progressDialog, dialog, CameFrom.Login).execute();
                        } else {
                            openMainScreen();
                        }
                    } else {
                        // No refresh is due, so the spinner is closed here; openMainScreen does
                        // the same when every flag is already set.
                        progressDialog.dismiss();
                    }
                } else if (status.equalsIgnoreCase("false")) {
                    // A false status with IsPasswordSet decides the next step. "True" with no
                    // password typed shows the password field. "True" with a password shows the
                    // invalid-credentials toast. "False" shows the name fields so names are sent
                    // on the next attempt.
                    if (rootElement.getElementsByTagName("IsPasswordSet").item(0) != null) {
                        if (rootElement.getElementsByTagName("IsPasswordSet").item(0).getChildNodes().item(0).getTextContent().equals("True")) {
                            if (password.isEmpty())
                                showPasswordField();
                            else
                                Toast.makeText(context, "Credentials are not valid. Please try again!", Toast.LENGTH_SHORT).show();
                        } else if (rootElement.getElementsByTagName("IsPasswordSet").item(0).getChildNodes().item(0).getTextContent().equals("False"))
                            showNameFields();
                    } else {
                        Toast.makeText(context, "Credentials are not valid. Please try again!", Toast.LENGTH_SHORT).show();
                    }
                    // Every failed reply clears the login flag, even one that was earlier set to
                    // true.
                    editor.putBoolean("login", false);
                    editor.apply();
                    progressDialog.hide();
                } else {
                    editor.putBoolean("login", false);
                    editor.apply();
                    progressDialog.hide();
                }
            } else {
                // A null or empty reply without an exception only hides the spinner, with no
                // message.
                if (lastException != null) {
                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                }
                progressDialog.hide();
            }
        }

        /**
         * Used when no refresh is needed. It closes the spinner and reloads the menu, forms and
         * user info in MainActivity.
         */
        void openMainScreen() {
            progressDialog.dismiss();
            ((MainActivity) context).invalidateOptionsMenu();
            ((MainActivity) context).updateForms();
            ((MainActivity) context).refreshUserInfo();
        }


        @Override
        protected void onPreExecute() {
            // The dialog is created here rather than in the constructor and is shared with
            // onPostExecute and the refresh tasks, so it must not be shown before execute.
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Authenticating User...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            super.onPreExecute();
        }

        /**
         * ANDROID_ID keys the device node under companyUsers and fills the user model's deviceId.
         */
        public String getDeviceId() {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    /**
     * Compares the device date with the server date before logging in.
     */

    private class DateCheckTask extends AsyncTask<Void, Void, String> {

        private Exception lastException = null;
        ProgressDialog progressDialog;
        SharedPreferences prefs;
        Context context;
        SimpleDateFormat dateFormat;
        /**
         * errorMessage starts empty and is set together with lastException, so a toast is shown
         * only when a call failed.
         */
        String serverDate, errorMessage = "";
        String serverDay, dateParts[];
        final String soapUrl = "http://service.example/GetDate";
        final String soapMethod = "GetDate";

        private DateCheckTask(Context context) {
            // The day is compared in "dd-MMM-yyyy" with US month abbreviations; the server's first
            // date token must use that format.
            dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
            this.context = context;
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                SoapHandler soapHandler = new SoapHandler(context);
                // No parameters are sent. The returned text is kept as is, with no Base64
                // decoding, unlike the login calls.
                serverDate = soapHandler.callSoapMethod(soapUrl, soapMethod, null);
            } catch (UnknownHostException | SocketTimeoutException ex) {
                errorMessage = "Unable to connect Portal Server. Please check your internet connection!!";
                lastException = ex;
            } catch (IOException ex) {
                errorMessage = "Unable to connect Portal Server. Please ensure Company Name is correct!!";
                lastException = ex;
                FirebasePostException.POSTEXCEPTION(ex);
            } catch (XmlPullParserException ex) {
                errorMessage = "Parsing Exception. Please try again later!!";
                FirebasePostException.POSTEXCEPTION(ex);
                lastException = ex;
            }
            // Null when an exception was caught; onPostExecute then takes the error branch because
            // lastException is set.
            return serverDate;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            if (lastException == null) {
                // Only the part before the first space is used, so any time portion of the server
                // value is dropped.
                dateParts = result.split(" ");
                serverDay = dateParts[0];
                Calendar calendar = Calendar.getInstance();
                String currentDate = dateFormat.format(calendar.getTime());
                try {
                    // Formatting the device date and parsing it back removes the time of day, so
                    // the two Date values are equal only on the same calendar day.
                    if (dateFormat.parse(currentDate).equals(dateFormat.parse(serverDay))) {
                        // Branch order matters. A stored company always uses LoginTask. Without
                        // one, a visible password field with an empty company uses
                        // LoginAuthentication, and a visible password field with a company uses
                        // LoginWithCompanyTask. Otherwise the password field is revealed first and
                        // no request is sent.
                        if (!preferences.getString("companyName", "").isEmpty())
                            new LoginTask(getContext(), preferences.getString("companyName", ""), getDialog(), passwordField.getText().toString().trim(), usernameField.getText().toString().trim(), firstNameField.getText().toString().trim(), lastNameField.getText().toString().trim()).execute();
                        else if (passwordLayout.getVisibility() == View.VISIBLE && companyField.getText().toString().trim().isEmpty())
                            new LoginAuthentication(getContext(), usernameField.getText().toString().trim(), passwordField.getText().toString().trim(), getDialog()).execute();
                        else if (passwordLayout.getVisibility() == View.VISIBLE)
                            new LoginWithCompanyTask(getContext(), companyField.getText().toString().trim(), getDialog(), passwordField.getText().toString().trim(), usernameField.getText().toString().trim()).execute();
                        else showPasswordField();
                    } else {
                        // The date settings are opened with request code 0 so the user can correct
                        // the clock and then try again.
                        Toast.makeText(context, "Please reset your device date and then try for form updates!", Toast.LENGTH_LONG).show();
                        ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
                    }
                } catch (ParseException e) {
                    // An unparsable server date is reported, and nothing happens for the user.
                    FirebasePostException.POSTEXCEPTION(e);
                }
            } else
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();

        }

        @Override
        protected void onPreExecute() {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Please wait...checking your device date");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // Assigned here, but onPostExecute reads the outer preferences field.
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }


    /**
     * Checks the stored web service details on the portal server; when they are valid, runs
     * DateCheckTask.
     */
    private class CredentialCheckTask extends AsyncTask<Void, Void, String> {
        private Exception lastException = null;
        private Element rootElement;
        Element statusElement;
        ProgressDialog progressDialog;
        SharedPreferences prefs;
        Context context;
        /**
         * errorMessage is set only when lastException is set, so onPostExecute reads it only after
         * checking the exception.
         */
        String errorMessage, status;

        private CredentialCheckTask(Context context) {
            this.context = context;
            progressDialog = new ProgressDialog(context);
        }

        /**
         * Starts at the primary host each run and is switched to the secondary host only when the
         * derived company is in secondaryHostNames.
         */
        String baseUrl;

        @Override
        protected String doInBackground(Void... params) {
            String encodedResponse = "";
            baseUrl = System.getProperty("accident.portal.url", "https://www.portal.example/");
            try {
                // prefs is assigned in onPreExecute, which AsyncTask always runs on the main
                // thread before this method.
                String prefix = prefs.getString("WebSiteURL", "");
                String companyName = "";
                if (prefix.length() > 0) {
                    if (prefix.toLowerCase().endsWith("/website")) {
                        companyName = prefix.substring(prefix.lastIndexOf("/", prefix.toLowerCase().indexOf("/website") - 1) + 1, prefix.toLowerCase().indexOf("/website"));
                    }
                }
                for (String host : secondaryHostNames) {
                    if (host.equalsIgnoreCase(companyName)) {
                        baseUrl = System.getProperty("accident.portal2.url", "https://www.portal2.example/");
                        break;
                    }
                }
                String serviceUrl = baseUrl + companyName + "/Website/LoginCheckService/PortalLoginInterface.asmx";
                Log.e("WebserVice URL", serviceUrl);
                List<PropertyInfo> request = new ArrayList<>();
                PropertyInfo pInfo_WeburlValue = new PropertyInfo();
                pInfo_WeburlValue.setName("webAppUrl");
                pInfo_WeburlValue.setValue(prefs.getString("WebSiteURL", "").trim());

                request.add(pInfo_WeburlValue);

                PropertyInfo pInfo_webServiceURlValue = new PropertyInfo();
                pInfo_webServiceURlValue.setName("webServiceUrl");
                pInfo_webServiceURlValue.setValue(prefs.getString("WebServiceURL", "").trim());

                request.add(pInfo_webServiceURlValue);

                PropertyInfo pInfo_webServiceUsernameValue = new PropertyInfo();
                pInfo_webServiceUsernameValue.setName("webServiceUsername");
                pInfo_webServiceUsernameValue.setValue(prefs.getString("WebServiceUsername", "").trim());

                request.add(pInfo_webServiceUsernameValue);

                PropertyInfo pInfo_webServicePasswordValue = new PropertyInfo();
                pInfo_webServicePasswordValue.setName("webServicePassword");
                pInfo_webServicePasswordValue.setValue(prefs.getString("WebServicePassword", "").trim());

                request.add(pInfo_webServicePasswordValue);
                // Empty strings are sent for any value never stored, and the server's answer
                // decides the outcome.
                encodedResponse = new SoapHandler(context).callWebServiceMethod(serviceUrl, "http://service.example/CredentialIsValid", "CredentialIsValid", request);

            } catch (UnknownHostException ex) {
                errorMessage = "UnknownHostException: Failed to connect Portal Server. Please check your internet connection!!";
                lastException = ex;
                FirebasePostException.POSTEXCEPTION(ex);
            } catch (SocketTimeoutException ex) {
                errorMessage = "TimeOutException: Failed to connect Portal Server. Please check your internet connection!!";
                lastException = ex;
                FirebasePostException.POSTEXCEPTION(ex);
            } catch (IOException ex) {
                errorMessage = "IOException: Invalid WebServices details, Please re-login with Company Name";
                FirebasePostException.POSTEXCEPTION(ex);
                lastException = ex;
            } catch (XmlPullParserException ex) {
                errorMessage = "Parsing Exception. Please try again";
                FirebasePostException.POSTEXCEPTION(ex);
                lastException = ex;
            }
            // After an exception the reply is still "" and decodes to an empty string, so
            // onPostExecute goes to the lastException branch.
            if (encodedResponse != null) {
                return new String(Base64.decode(encodedResponse, Base64.DEFAULT));
            } else return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The spinner is closed before any branch, so the next task shows its own dialog.
            progressDialog.dismiss();

            if (result != null && !result.isEmpty()) {
                Document doc = parseXml(result);

                if (doc != null) {
                    rootElement = doc.getDocumentElement();
                    // The status is the text of the root's first child node, not a named tag. A
                    // reply that fails to parse counts as a non-true status.
                    statusElement = (Element) rootElement.getFirstChild();
                    status = statusElement.getTextContent();
                } else {
                    status = "";
                }
                Log.e("Webservice Data Status ", status);
                if (status.equalsIgnoreCase("true")) {
                    // DateCheckTask runs with the activity as its context, which it later casts to
                    // Activity to open the date settings.
                    new DateCheckTask(getActivity()).execute();
                } else {
                    Toast.makeText(getActivity(), "Invalid Web services details, Please re-login with Company Name", Toast.LENGTH_LONG).show();
                    // Any reply other than a true status replaces this dialog with the company
                    // login dialog, because the stored service details are not accepted.
                    LoginDialogFragment defaultDialog = new LoginDialogFragment();
                    defaultDialog.show(getActivity().getSupportFragmentManager(), "firstDialog");
                    dismiss();
                }
            } else if (lastException != null) {
                // Only the IOException message contains "Company". That failure clears the stored
                // company so the next login asks for it, and swaps in the company dialog;
                // connection failures just show the toast.
                if (errorMessage.contains("Company")) {
                    LoginDialogFragment defaultDialog = new LoginDialogFragment();
                    defaultDialog.show(getActivity().getSupportFragmentManager(), "firstDialog");
                    prefs.edit().putString("companyName", "").apply();
                    dismiss();
                }
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Validating Data...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

    }

    /**
     * Same parsing as LoginTask.parseDocument: null input or a parse error gives null, and the
     * error is reported.
     */
    Document parseXml(final String xml) {
        Document doc = null;
        try {
            if (xml != null) {
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(xml));
                doc = db.parse(is);
            } else {
                System.out.println("XML String null");
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        return doc;
    }

    /**
     * Shown when the server says no password is set, so the next LoginTask call sends FirstName
     * and LastName from these fields.
     */
    public void showNameFields() {
        firstNameLayout.setVisibility(View.VISIBLE);
        lastNameLayout.setVisibility(View.VISIBLE);
        firstNameField.requestFocus();
    }

    /**
     * Shown once the password field is needed. Its visibility then sends later attempts to
     * LoginAuthentication or LoginWithCompanyTask when no company is stored.
     */
    public void showPasswordField() {
        passwordLayout.setVisibility(View.VISIBLE);
        passwordField.requestFocus();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement FragmentInteractionListener; otherwise attaching fails with
            // a ClassCastException carrying the activity name.
            this.listener = (FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.argument1 = getArguments().getString("param1");
            this.argument2 = getArguments().getString("param2");
        }
        // Both helpers are created here because onCreateView and the click handlers use them;
        // onCreate runs before onCreateView.
        commonClass = new CommonClass(getActivity());
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the activity after detaching.
        this.listener = null;
    }
}
