/*
 * Shows a login dialog that the user cannot cancel by tapping outside it, collects a company name,
 * username and, when asked for, a password or first and last name, and starts LoginTask once the
 * fields pass checks and a network is present. LoginTask picks one of two portal base URLs from
 * the company name, calls an EmployeeLogin SOAP service in the background, Base64-decodes the
 * reply and parses it as XML. On a True status it saves the user, service URLs and credentials to
 * default shared preferences, tags Crashlytics, writes company, location and login records to
 * Firebase and refreshes the MainActivity host. On a False status it reveals the password or name
 * fields so the next attempt can send them, using the outer fragment's views and preferences.
 */
package app.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DatabaseReference;
import com.pelnerel.accident.ApplicationClass;
import com.pelnerel.accident.LiveTracking.CompanyModel;
import com.pelnerel.accident.LiveTracking.UserDataModel;
import com.pelnerel.accident.MainActivity;
import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.AsynNdServices.CameFrom;
import com.pelnerel.accident.softobiz.AsynNdServices.GetPersonsData;
import com.pelnerel.accident.softobiz.AsynNdServices.SoapHandler;
import com.pelnerel.accident.softobiz.utilities.AsyncCallback;
import com.pelnerel.accident.softobiz.utilities.CommonClass;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;
import com.pelnerel.accident.softobiz.utilities.PreferenceConnector;

import java.io.IOException;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import app.ui.ObjectUtils;

/**
 * Its views are bound in onCreateView and later shown or read by the inner LoginTask, so the task
 * must only run while this fragment's view exists.
 */
public class LoginDialogFragment extends DialogFragment {

    EditText password;
    EditText username;
    EditText firstNameField;
    EditText lastNameField;
    EditText companyNameField;
    /**
     * These three layouts start hidden or shown as the layout defines; the checks in both submit
     * handlers only demand a field when its layout is VISIBLE.
     */
    LinearLayout passwordLayout;
    LinearLayout firstNameLayout;
    LinearLayout lastNameLayout;
    TextView companyLabel;
    /**
     * Default shared preferences, read here for a saved company name and written by LoginTask with
     * the login result, service URLs and user details.
     */
    SharedPreferences preferences;

    /**
     * Called by LoginTask when the service reports that no password is set for the account, so the
     * next submit also sends first and last name.
     */
    public void showNameFields(){
        firstNameLayout.setVisibility(View.VISIBLE);
        lastNameLayout.setVisibility(View.VISIBLE);
        firstNameField.requestFocus();

    }

    /**
     * Called by LoginTask when the account has a password but none was sent, so the next submit
     * must include it.
     */
    public void showPasswordField(){
        passwordLayout.setVisibility(View.VISIBLE);
        password.requestFocus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before onCreateView, which reads the saved company name from it right away.
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The dialog already exists here because a DialogFragment builds it before creating its
        // view.
        getDialog().setTitle("Enter Login Information");
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.portal_company_login, container, false);
        username = view.findViewById(R.id.username);
        password = view.findViewById(R.id.password);
        firstNameField = view.findViewById(R.id.firstName);
        lastNameField = view.findViewById(R.id.lastName);
        companyNameField = view.findViewById(R.id.et_company);
        companyLabel = view.findViewById(R.id.tv_companyhint);

        Button loginBtn = view.findViewById(R.id.login);
        Button cancelBtn = view.findViewById(R.id.btn_cancel);
        passwordLayout = view.findViewById(R.id.lyt_password);
        firstNameLayout = view.findViewById(R.id.lyt_FName);
        lastNameLayout = view.findViewById(R.id.lyt_LName);

        companyLabel.setText(Html.fromHtml(getString(R.string.companyLabel)));
        // A company name saved by an earlier successful login is filled in and locked, so later
        // logins always use the same company.
        if (!preferences.getString("companyName", "").isEmpty()) {
            companyNameField.setText(preferences.getString("companyName", ""));
            companyNameField.setEnabled(false);
            username.requestFocus();
        }


        // Lets the keyboard's Go action submit the form with the same checks as the login button,
        // except that the first and last name fields are not checked on this path.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    if (companyNameField.getText().toString().trim().isEmpty()) {
                        Toast.makeText(getActivity(), "Company Name is Required", Toast.LENGTH_SHORT).show();
                    } else if (username.getText().toString().trim().isEmpty()) {
                        Toast.makeText(getContext(), "Username is required", Toast.LENGTH_SHORT).show();
                    } else if (passwordLayout.getVisibility() == View.VISIBLE && password.getText().toString().trim().isEmpty()) {
                        Toast.makeText(getContext(), "Password is required", Toast.LENGTH_SHORT).show();
                    } else if (CommonClass.checkInternet(getContext())) {
                        // All values are trimmed; the password and name fields are passed even
                        // when hidden, so their current text, often empty, is sent to the service.
                        new LoginTask(getContext(),
                                companyNameField.getText().toString().trim(),
                                getDialog(),
                                password.getText().toString().trim(),
                                username.getText().toString().trim(),
                                firstNameField.getText().toString().trim(),
                                lastNameField.getText().toString().trim()
                        ).execute();
                    } else {
                        Toast.makeText(getContext(), "Please check internet connection", Toast.LENGTH_SHORT).show();
                    }

                }
                // Returning true consumes every editor action on the password field, not only
                // IME_ACTION_GO.
                return true;
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks run in a fixed order and stop at the first failure, so only one toast is
                // shown per tap.
                if (companyNameField.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getActivity(), "Company Name is Required", Toast.LENGTH_SHORT).show();
                } else if (username.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getContext(), "Username is required", Toast.LENGTH_SHORT).show();
                } else if (passwordLayout.getVisibility() == View.VISIBLE && password.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getContext(), "Password is required", Toast.LENGTH_SHORT).show();
                } else if (firstNameLayout.getVisibility() == View.VISIBLE && firstNameField.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getContext(), "First Name is required", Toast.LENGTH_SHORT).show();
                } else if (lastNameLayout.getVisibility() == View.VISIBLE && lastNameField.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getContext(), "Last Name is required", Toast.LENGTH_SHORT).show();
                } else if (CommonClass.checkInternet(getContext())) {
                    new LoginTask(getContext(),
                            companyNameField.getText().toString().trim(),
                            getDialog(),
                            password.getText().toString().trim(),
                            username.getText().toString().trim(),
                            firstNameField.getText().toString().trim(),
                            lastNameField.getText().toString().trim()
                    ).execute();
                } else {
                    Toast.makeText(getContext(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return view;
    }

    /**
     * Inner, non-static task so it can use the outer preferences and call showPasswordField and
     * showNameFields; onPreExecute and onPostExecute run on the UI thread, doInBackground does
     * not.
     */
    class LoginTask extends AsyncTask<Void, Void, String> {


        /**
         * Must be the hosting MainActivity, since onPostExecute casts it to call fetchAwsKey,
         * invalidateOptionsMenu and refreshUserInfo.
         */
        private Context context;
        private String companyName;
        /**
         * Holds the typed username; it is sent to the service as Pno and becomes pNo and the saved
         * supervisorId after a successful login.
         */
        private String supervisorId;
        private String loginPassword;
        private String firstName;
        private String lastName;
        /**
         * Set only in doInBackground's catch blocks; onPostExecute shows errorMessage as a toast
         * only when this is non-null.
         */
        private Exception exception = null;
        private ProgressDialog progressDialog;
        private Dialog dialog;
        /**
         * Set in onPostExecute once the reply parses, then read by both the True and False
         * branches of that same call.
         */
        private Element rootElement;
        private String errorMessage;
        /**
         * Company names that, matched without regard to case, switch doInBackground to the second
         * portal base URL.
         */
        private final String[] prefixes = {"ets", "bc", "bctpart", "firstca"};
        DatabaseReference databaseReference = null;
        /**
         * The fields from companyId to userName start empty and are filled in onPostExecute before
         * initFirebase, which reads them to build Firebase paths and records.
         */
        private String companyId = "";
        private String pNo = "";
        private String userName = "";
        private String companyWebsite = "";
        /**
         * Filled at the end of writeFirebaseRecords and read by writeUserLogin, so the two must
         * run in that order.
         */
        private String usersPath = "";
        /**
         * Stay empty unless the reply's Person element has text in the matching child node.
         */
        private String userEmail = "";
        private String userPhone = "";

        public LoginTask(Context context, String company, Dialog dialog, String password, String username, String firstName, String lastName) {
            this.companyName = company;
            this.dialog = dialog;
            this.context = context;
            this.loginPassword = password;
            this.supervisorId = username;
            this.firstName = firstName;
            this.lastName = lastName;
        }

        /**
         * Sends four named parameters, Pno, Password, FirstName and LastName, in that order,
         * through SoapHandler and returns the raw reply, which doInBackground treats as Base64
         * text.
         */
        private String callLoginService(String url, String pno, String password, String cName, String firstName, String lastName) throws IOException, XmlPullParserException {
            String SOAP_ACTION = "http://service.example/EmployeeLogin";
            String methodName = "EmployeeLogin";
            List<PropertyInfo> paramList = new ArrayList<PropertyInfo>();
            PropertyInfo propertyInfo = new PropertyInfo();
            propertyInfo.setName("Pno");
            propertyInfo.setValue(pno);
            paramList.add(propertyInfo);
            PropertyInfo passwordInfo = new PropertyInfo();
            passwordInfo.setName("Password");
            passwordInfo.setValue(password);
            paramList.add(passwordInfo);
            PropertyInfo firstNameInfo = new PropertyInfo();
            firstNameInfo.setName("FirstName");
            // Names are passed through ObjectUtils.firstNonNull with an empty string as the second
            // argument before being sent.
            firstNameInfo.setValue(ObjectUtils.firstNonNull(firstName, ""));
            paramList.add(firstNameInfo);
            PropertyInfo lastNameInfo = new PropertyInfo();
            lastNameInfo.setName("LastName");
            lastNameInfo.setValue(ObjectUtils.firstNonNull(lastName, ""));
            paramList.add(lastNameInfo);
            SoapHandler soapHandler = new SoapHandler(context);
            String response = soapHandler.callWebServiceMethod(url, SOAP_ACTION, methodName, paramList);
            // The response carries web service credentials, so only its length is logged
            Log.e("Response==", "" + (response == null ? 0 : response.length()));


            return response;
        }

        /**
         * Returns null when the input is null or fails to parse; onPostExecute then leaves the
         * status empty and falls into its last branch, which marks the user logged out.
         */
        private Document parseXml(String xml) {
            DocumentBuilderFactory factory;
            DocumentBuilder builder;
            InputSource is;
            Document document = null;
            try {
                if (xml != null) {
                    factory = DocumentBuilderFactory.newInstance();
                    builder = factory.newDocumentBuilder();
                    is = new InputSource(new StringReader(xml));
                    document = builder.parse(is);
                } else {
                    System.out.println("XML String null");
                }
            } catch (ParserConfigurationException | SAXException | IOException e) {
                // Parse errors are only reported, never rethrown, so the caller sees a null
                // document.
                FirebasePostException.POSTEXCEPTION(e);
            }


            return document;
        }


        private void initFirebase() {

            // When no user is signed in, a token login runs first and the Firebase writes wait for
            // its callback; the callback calls syncFirebase whatever the result.
            if (!ApplicationClass.isUserLoggedIn()) {
                new ApplicationClass.TokenLoginTask(context, new AsyncCallback() {
                    @Override
                    public void getFirebaseResult(Boolean result) {
                        syncFirebase();
                    }
                }).execute();
            } else {
                syncFirebase();
            }

        }

        private void writeFirebaseRecords() {
            // Every record sits under the configured firebase_path plus companyId, so companyId
            // must already be set by onPostExecute.
            String dbUrl = context.getString(R.string.firebase_path) + "/" + companyId;
            // The company node is only updated when the shared database instance exists; the later
            // writes in this method run inside try blocks whose failures are only reported.
            if (ApplicationClass.database != null) {
                DatabaseReference companyReference = ApplicationClass.database.getReference(dbUrl);
                //company data
                CompanyModel companyModel = new CompanyModel();
                companyModel.setCompanyId(companyId);
                companyModel.setCompanyWebsite(companyWebsite);
                //Update company data
                companyReference.updateChildren(companyModel.updateModel(companyModel));
            }

            //Person / User Location data
            try {
                // User records are written only when both pNo and userName are non-empty, which
                // onPostExecute ensures on a successful login with a non-empty username.
                if (pNo.length() > 0 && userName.length() > 0) {
                    //Read app version and Android OS level
                    int version = 929;
                    int osVersion = 0;
                    try {
                        PackageManager manager = context.getPackageManager();
                        PackageInfo info = manager.getPackageInfo(
                                context.getPackageName(), 0);
                        version = info.versionCode;
                        osVersion = Build.VERSION.SDK_INT;
                    } catch (Exception e) {
                        FirebasePostException.POSTEXCEPTION(e);
                    }
                    try {
                        // Both the user-locations node and the all-users node are keyed by pNo and
                        // receive the same map, so the two copies hold the same fields after this
                        // call.
                        String allUserPath = dbUrl + "/" + context.getString(R.string.all_user_table) + "/" + pNo;
                        String locationPath = dbUrl + "/" + context.getString(R.string.user_locations_table) + "/" + pNo;
                        Map<String, Object> locationData = new HashMap<>();
                        locationData.put("p_No", pNo);
                        locationData.put("userName", userName);
                        locationData.put("version", version);
                        // Stored as a string so the two writes and writeUserLogin use the same
                        // form, for example SDK_INT 33 becomes "33".
                        locationData.put("AndroidOS", osVersion == 0 ? "0" : String.valueOf(osVersion));
                        //Update location
                        ApplicationClass.database.getReference(locationPath).updateChildren(locationData);
                        //Update user
                        ApplicationClass.database.getReference(allUserPath).updateChildren(locationData);
                    } catch (Exception e) {
                        FirebasePostException.POSTEXCEPTION(e);
                    }
                }
            } catch (Exception e) {
                FirebasePostException.POSTEXCEPTION(e);
            }
            // Set even when the user records above were skipped; the login node is keyed by the
            // device's ANDROID_ID under companyUsers, so one user on two devices gets two entries.
            usersPath = dbUrl + "/companyUsers/" + getDeviceId();
        }

        private void syncFirebase() {
            // Order matters: writeFirebaseRecords fills usersPath, which writeUserLogin reads.
            writeFirebaseRecords();
            writeUserLogin();
        }

        /**
         * Writes the login record for this device and relies on ApplicationClass.database having
         * been created by the time syncFirebase runs.
         */
        private void writeUserLogin() {
            //Write login data
            databaseReference = null;
            databaseReference = ApplicationClass.database.getReference(usersPath);
            // Asks the Firebase client to keep a local copy of this node synced while the app
            // runs.
            databaseReference.keepSynced(true);
            boolean isLoggedIn = true;
            databaseReference.limitToLast(10);
            int osVersion = 0;
            int version = 929;
            try {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(
                        context.getPackageName(), 0);
                version = info.versionCode;
                osVersion = Build.VERSION.SDK_INT;
            } catch (Exception e) {
                FirebasePostException.POSTEXCEPTION(e);
            }
            // Carries the same user name, pNo, device id, OS level and app version as the location
            // record, with login set to true.
            UserDataModel userData = new UserDataModel();
            userData.setUserName(userName);
            userData.setP_No(pNo);
            userData.setLogin(isLoggedIn);
            userData.setDeviceId(getDeviceId());
            userData.setAndroidOs(osVersion == 0 ? "0" : String.valueOf(osVersion));
            userData.setAppVersion(version + "");
            databaseReference.updateChildren(userData.updateModel(userData));
            Log.e("end", "data end");
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Base URL can be overridden through a system property; the second portal URL is
                // used instead when companyName matches one of prefixes.
                String preUrl = System.getProperty("accident.fleetportal.url", "https://www.fleetportal.example/");
                for (String item : prefixes
                ) {
                    if (item.equalsIgnoreCase(companyName)) {
                        preUrl = System.getProperty("accident.fleetportal2.url", "https://www.fleetportal2.example/");
                        break;
                    }
                }
                // The company name is inserted as typed after trimming by the caller; for example
                // a company "ETS" matches the prefix "ets", so the URL becomes the second portal
                // base followed by "ETS/Website/LoginCheckService/FleetLoginInterface.asmx".
                String url = preUrl + companyName + "/Website/LoginCheckService/FleetLoginInterface.asmx";
                Log.e("Webservice URL", url);

                // The first and last name arrive trimmed from the UI handlers; trimming again here
                // has no further effect on them.
                String encodedResponse = callLoginService(url, supervisorId, loginPassword, companyName.trim(), firstName.trim(), lastName.trim());
                // The service returns Base64 text; the decoded bytes become a string using the
                // platform default charset and are parsed as XML in onPostExecute.
                return new String(Base64.decode(encodedResponse, Base64.DEFAULT));
            } catch (UnknownHostException e) {
                this.exception = e;
                errorMessage = "Unable to connect Fleet Portal. Please check your internet connection!!";
                return "";
            } catch (SocketTimeoutException e) {
                this.exception = e;
                errorMessage = "Unable to connect Fleet Portal. Please check your internet connection!!";
                return "";

            } catch (IOException e) {
                this.exception = e;
                errorMessage = "Unable to connect Fleet Portal. Please ensure Company Name is correct!!";
                FirebasePostException.POSTEXCEPTION(e);
                return "";
            } catch (XmlPullParserException e) {
                this.exception = e;
                errorMessage = "Parsing Exception. Please try again later!!";
                FirebasePostException.POSTEXCEPTION(e);
                return "";
            }
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // A non-empty reply means the call itself succeeded; whether the login did is decided
            // by the Status element, and an empty status from a parse failure reaches the last
            // else branch.
            if (response != null && !response.isEmpty()) {

                String isStatus = "";
                SharedPreferences.Editor editor = preferences.edit();
                Document doc = parseXml(response);
                if (doc != null) {
                    rootElement = doc.getDocumentElement();
                    // Only the first Status element is read; its text is compared without regard
                    // to case against True and false below.
                    NodeList nodeList = rootElement.getElementsByTagName("Status");
                    Element elm = (Element) nodeList.item(0);
                    isStatus = elm.getTextContent();
                }

                if (isStatus.equalsIgnoreCase("True")) {
                    Element elm;
                    String fName;
                    String lName;

                    ///Getting Department, Email and Phone Number of the Login User
                    elm = (Element) rootElement.getElementsByTagName("Person").item(0).getChildNodes().item(6);
                    if (elm != null) {
                        preferences.edit().putString("departments", elm.getTextContent()).apply();
                    }

                    // Email and phone are read only when their node has a child, otherwise the
                    // empty defaults stay in userEmail and userPhone.
                    if (rootElement.getElementsByTagName("Person").item(0).getChildNodes().item(4).getChildNodes().getLength() > 0) {
                        userEmail = rootElement.getElementsByTagName("Person").item(0).getChildNodes().item(4).getChildNodes().item(0).getTextContent();
                    }
                    if (rootElement.getElementsByTagName("Person").item(0).getChildNodes().item(5).getChildNodes().getLength() > 0) {
                        userPhone = rootElement.getElementsByTagName("Person").item(0).getChildNodes().item(5).getChildNodes().item(0).getTextContent();
                    }

                    // Each of these tags is taken as its first occurrence anywhere in the
                    // document; the Username and Password here are web service credentials,
                    // separate from the ones the user typed.
                    Element assessorElement = (Element) rootElement.getElementsByTagName("IsAssessor").item(0);
                    Element webAppUrlElement = (Element) rootElement.getElementsByTagName("WebAppUrl").item(0);
                    Element serviceUrlElement = (Element) rootElement.getElementsByTagName("WebServiceUrl").item(0);
                    Element serviceUsernameElement = (Element) rootElement.getElementsByTagName("Username").item(0);
                    Element servicePasswordElement = (Element) rootElement.getElementsByTagName("Password").item(0);

                    // The previous web app URL is copied to old_companyName before being
                    // overwritten, while new_companyName gets the new one, so other code can
                    // compare the two.
                    if (preferences.getString("WebSiteURL", "").trim().length() != 0) {
                        PreferenceConnector.writeString(context,"old_companyName",preferences.getString("WebSiteURL", ""));
                    }
                    editor.putString("WebSiteURL", webAppUrlElement.getTextContent());
                    editor.putString("WebServiceURL", serviceUrlElement.getTextContent());
                    editor.putString("WebServiceUsername", serviceUsernameElement.getTextContent());
                    editor.putString("WebServicePassword", servicePasswordElement.getTextContent());
                    // Cleared on every successful login, whatever it held before.
                    editor.putString("last_User_Login", "");
                    PreferenceConnector.writeString(context,"new_companyName",webAppUrlElement.getTextContent());
                    String personId = rootElement.getElementsByTagName("Person").item(0).getChildNodes().item(0).getTextContent();
                    fName = rootElement.getElementsByTagName("Person").item(0).getChildNodes().item(2).getTextContent();
                    lName = rootElement.getElementsByTagName("Person").item(0).getChildNodes().item(3).getTextContent();
                    editor.putBoolean("login", true);
                    editor.putString("supervisorId", supervisorId);
                    editor.putString("supervisorName", fName + " " + lName);
                    // Formatted with a 12-hour clock and an AM/PM marker in the US locale.
                    editor.putString("loginTime", new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaa", Locale.US).format(new Date()));
                    editor.putString("userEmail", userEmail);
                    editor.putString("userPhone", userPhone);
                    // Saving companyName here is what makes onCreateView prefill and lock the
                    // company field next time.
                    editor.putString("companyName", companyName);
                    editor.putString("isAssessor", assessorElement.getTextContent());
                    editor.putString("newLoggedPId", personId);
                    editor.apply();
                    /*Report the logged in user to Crashlytics*/
                    try {
                        pNo = supervisorId;
                        userName = fName + " " + lName;
                        companyWebsite = webAppUrlElement.getTextContent();
                        String[] paths = companyWebsite.split("/");
                        // companyId is the second-to-last piece of the web app URL; a value ending
                        // in /acme/Website/ splits with the trailing empty piece dropped, so the
                        // last piece is Website and companyId is acme.
                        companyId = paths[paths.length - 2];
                        if (companyId != null && pNo != null && userName != null && companyWebsite != null) {
                            // From here companyWebsite holds the web service URL, not the web app
                            // URL, and that is the value later stored in the Firebase company
                            // record.
                            companyWebsite = preferences.getString("WebServiceURL", "");
                            String message = "companyName->" + companyId + "userID->" + pNo + "mUsername->" + userName + "webURL->" + companyWebsite;
                            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                            firebaseCrashlytics.setCustomKey("companyName", companyId);
                            firebaseCrashlytics.setCustomKey("mUserId", pNo);
                            firebaseCrashlytics.setCustomKey("mUserName", userName);
                            firebaseCrashlytics.setCustomKey("mAppWebURL", companyWebsite);
                            firebaseCrashlytics.log(message);
                        }
                    } catch (Exception e) {
                        FirebasePostException.POSTEXCEPTION(e);
                    }

                    // Runs after pNo, userName, companyId and companyWebsite are set above, since
                    // the Firebase writes build their paths and records from them.
                    initFirebase();
                    // The AWS key is fetched only when none is stored yet.
                    if (preferences.getString("awsKey", "").trim().length() == 0) {
                        ((MainActivity) context).fetchAwsKey();
                    }
                    ((MainActivity) context).invalidateOptionsMenu();
                    ((MainActivity) context).refreshUserInfo();
                    Toast.makeText(context, "Welcome " + userName, Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    // Persons data is downloaded again only if the last update is over a day old
                    // or was never recorded, since the default of 0 makes the difference larger
                    // than a day.
                    if (System.currentTimeMillis() - preferences.getLong("KEY_LAST_UPDATE_TIME", 0) > DateUtils.DAY_IN_MILLIS) {
                        // The progress dialog is handed to GetPersonsData on this path; on the
                        // other path it is dismissed here.
                        GetPersonsData getPersons = new GetPersonsData(context, supervisorId, progressDialog, dialog, CameFrom.Login);
                        getPersons.execute();
                    } else {
                        progressDialog.dismiss();
                    }

                } else if (isStatus.equalsIgnoreCase("false")) {
                    // A missing IsPasswordSet element means the account was not found or not
                    // accepted, so only a toast is shown.
                    if (rootElement.getElementsByTagName("IsPasswordSet").item(0) != null) {
                        if (rootElement.getElementsByTagName("IsPasswordSet").item(0).getChildNodes().item(0).getTextContent().equals("True")) {
                            // An empty password on an account that has one means the user has not
                            // been asked yet, so the password field is revealed instead of
                            // reporting bad credentials.
                            if (loginPassword.isEmpty()) {
                                showPasswordField();


                            } else {
                                Toast.makeText(context, "Credentials are not valid. Please try again!", Toast.LENGTH_SHORT).show();
                            }
                        } else if (rootElement.getElementsByTagName("IsPasswordSet").item(0).getChildNodes().item(0).getTextContent().equals("False")) {
                            // No password set means the service needs first and last name, so
                            // those fields are revealed for the next submit.
                            showNameFields();

                        }
                    } else {
                        Toast.makeText(context, "Credentials are not valid. Please try again!", Toast.LENGTH_SHORT).show();
                    }
                    // Every non-True outcome stores login as false, so a failed attempt also
                    // clears an earlier logged-in flag.
                    editor.putBoolean("login", false);
                    editor.apply();
                    progressDialog.hide();

                } else {
                    editor.putBoolean("login", false);
                    editor.apply();
                    progressDialog.hide();
                }

            } else {
                // An empty reply without a recorded exception shows no message and only hides the
                // spinner.
                if (exception != null) {
                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                }
                progressDialog.hide();
            }
        }

        @Override
        protected void onPreExecute() {
            // A spinner the user cannot cancel, created on the UI thread before doInBackground
            // starts; onPostExecute hides or dismisses it on every path.
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Authenticating User...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            super.onPreExecute();
        }

        /**
         * Returns the platform ANDROID_ID, used both as the key of the companyUsers node and as
         * the record's deviceId field.
         */
        public String getDeviceId() {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }
}
