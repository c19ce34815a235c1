/*
 * Logs a user in against a company account and records the session. Off the UI thread it picks one
 * of two portal base URLs by company name, calls the CheckUserWithCompany SOAP method and
 * Base64-decodes the reply. On the UI thread it parses that reply as XML and, when Status is true,
 * stores the service endpoint, service credentials and person details in the default
 * SharedPreferences. It then writes company and user records to Firebase and refreshes the
 * MainActivity. Errors from the background step are kept in fields and shown in onPostExecute, and
 * the progress dialog opened in onPreExecute is either closed here or handed to GetPersonsData.
 */
package com.pelnerel.accident.softobiz.AsynNdServices;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DatabaseReference;
import com.pelnerel.accident.ApplicationClass;
import com.pelnerel.accident.LiveTracking.CompanyModel;
import com.pelnerel.accident.LiveTracking.UserDataModel;
import com.pelnerel.accident.MainActivity;
import com.pelnerel.accident.R;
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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The context passed in must be a MainActivity, because onPostExecute casts it to one after a
 * successful login.
 */
public class LoginWithCompanyTask extends AsyncTask<Void, Void, String> {

    /**
     * This dialog is not cancelable, so it stays up until onPostExecute hides or dismisses it or
     * passes it on to GetPersonsData.
     */
    private ProgressDialog mProgressDialog;
    private String companyName;
    private String password;
    private String userId;
    private Context context;
    private Dialog dialog;
    private SharedPreferences mPreferences;
    /**
     * The root element of the decoded reply, assigned only when parsing succeeds; it is read only
     * on the Status true branch.
     */
    private Element WebSiteDetail;

    /**
     * exceptionMsg and mErrorException are set together in doInBackground; onPostExecute shows the
     * message only when the response is empty and an exception was stored.
     */
    private String exceptionMsg;
    private Exception mErrorException = null;

    /**
     * Company names in this list, compared ignoring case, are sent to the second portal; every
     * other name goes to the first.
     */
    private String[] pelnerelManager2_Sites = {"ets", "bc", "bctpart", "firstca"};

    DatabaseReference ref = null;

    /**
     * These are filled in onPostExecute before loginToFirebase runs, and setFirebaseData reads
     * them, possibly later from the token-login callback.
     */
    private String mAppClientName = "";
    private String mUserId = "";
    private String mUserName = "";
    private String mAppWebURL = "";
    private String mUserDatabasePath = "";

    /**
     * Email and phone keep their empty defaults when the matching Person child has no children.
     */
    private String userEmail = "";
    private String userPhone = "";

    public LoginWithCompanyTask(Context context, String companyName,
                                Dialog dialog, String password, String userId) {
        this.companyName = companyName;
        this.dialog = dialog;
        this.context = context;
        this.password = password;
        this.userId = userId;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Sends the three arguments as SOAP properties named username, password and companyName, in
     * that order. The raw reply goes back to doInBackground, which Base64-decodes it. Network
     * failures surface as IOException and bad SOAP envelopes as XmlPullParserException, both of
     * which doInBackground handles.
     */
    private String checkUserWithCompany(String soapAddress, String userId,
                                        String password, String compName)
            throws IOException, XmlPullParserException {
        List<PropertyInfo> propertyInfos = new ArrayList<PropertyInfo>();
        PropertyInfo userNameProperty = new PropertyInfo();
        userNameProperty.setName("username");
        userNameProperty.setValue(userId);
        propertyInfos.add(userNameProperty);

        PropertyInfo passwordProperty = new PropertyInfo();
        passwordProperty.setName("password");
        passwordProperty.setValue(password);
        propertyInfos.add(passwordProperty);

        PropertyInfo companyNameProperty = new PropertyInfo();
        companyNameProperty.setName("companyName");
        companyNameProperty.setValue(compName);
        propertyInfos.add(companyNameProperty);

        SoapHandler soapHandler = new SoapHandler(context);
        String methodName = "CheckUserWithCompany";
        String NAMESPACE = "http://login-service.example/";
        // The SOAP action is the namespace followed directly by the method name with nothing added
        // in between, so the namespace has to end in a slash.
        String response = soapHandler.callWebServiceMethod(
                soapAddress, NAMESPACE + methodName, methodName,
                propertyInfos);
        // the response carries web service credentials, so only its size is logged
        Log.e("Response==", "received " + response.length() + " chars");
        return response.toString();
    }

    /**
     * Returns null both for null input and for a parse failure; the failure is reported through
     * FirebasePostException. onPostExecute treats a null document as an unknown status.
     */
    private Document convertToDocument(String xml) {
        Document doc = null;
        try {
            if (xml != null) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory
                        .newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource text = new InputSource(new StringReader(xml));
                doc = db.parse(text);
            } else {
                System.out.println("XML String null");
            }

        } catch (ParserConfigurationException | SAXException | IOException e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        return doc;
    }

    /**
     * Makes sure a Firebase user is signed in before any database writes. When none is,
     * setFirebaseData runs from the TokenLoginTask callback, which may be after onPostExecute has
     * returned, and the callback runs it whatever isSuccess is.
     */
    private void loginToFirebase(){
        if (!ApplicationClass.isUserLoggedIn()) {
            ApplicationClass.TokenLoginTask asyncTask = new ApplicationClass.TokenLoginTask(context,
                    isSuccess -> setFirebaseData());
            asyncTask.execute();
        }else
            setFirebaseData();
    }

    /**
     * Writes up to three kinds of nodes under firebase_path/clientName: the company record, the
     * location and all-user records keyed by user id, and a companyUsers entry keyed by the
     * device's ANDROID_ID.
     */
    private void setFirebaseData(){

        // setting company info in firebase database
        String companyPath = context.getString(R.string.firebase_path)+"/"+mAppClientName;
        if (ApplicationClass.database != null) {
            DatabaseReference ref = ApplicationClass.database.getReference(companyPath);
            CompanyModel model = new CompanyModel();
            model.setCompanyId(mAppClientName);
            model.setCompanyWebsite(mAppWebURL);
            ref.updateChildren(model.updateModel(model));
        }

        try {
            // The location and all-user records are skipped when either the user id or the user
            // name is empty.
            if (mUserId.length() > 0 && mUserName.length() > 0) {
                int versionCode = 929;
                int androidOS = 0;

                try {
                    // If the package lookup throws, versionCode keeps its initial value and
                    // androidOS stays 0, which is stored as the string "0".
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    versionCode = pInfo.versionCode;
                    androidOS = Build.VERSION.SDK_INT;
                }catch (Exception e){
                    FirebasePostException.POSTEXCEPTION(e);
                }

                String userPath = companyPath+"/"+context.getString(R.string.all_user_table)+"/"+mUserId;
                String locationPath = companyPath+"/"+context.getString(R.string.user_locations_table)+"/"+mUserId;

                Map<String,Object> locationMap = new HashMap<>();
                locationMap.put("p_No",mUserId);
                locationMap.put("userName",mUserName);
                locationMap.put("version",versionCode);
                locationMap.put("AndroidOS",androidOS == 0 ? "0" : ""+androidOS);

                // The same map goes to both paths, and updateChildren only replaces the keys it
                // names, so other children under these nodes are kept.
                ApplicationClass.database.getReference(locationPath).updateChildren(locationMap);
                ApplicationClass.database.getReference(userPath).updateChildren(locationMap);
            }
        }catch (Exception e){
            FirebasePostException.POSTEXCEPTION(e);
        }

        // For example, a client named clientX gives firebase_path/clientX/companyUsers/ followed
        // by the ANDROID_ID, so each device of the company gets one entry.
        mUserDatabasePath = companyPath+"/companyUsers/"+getDeviceId();

        ref = null;
        ref = ApplicationClass.database.getReference(mUserDatabasePath);
        // keepSynced keeps this node cached locally and in sync with the server.
        ref.keepSynced(true);
        ref.limitToLast(10);

        int versionCode = 929;
        int androidOS = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
            androidOS = Build.VERSION.SDK_INT;
        }catch (Exception e){
            FirebasePostException.POSTEXCEPTION(e);
        }
        // add users
        UserDataModel model = new UserDataModel();
        model.setUserName(mUserName);
        model.setP_No(mUserId);
        model.setLogin(true);
        model.setDeviceId(getDeviceId());
        model.setAndroidOs(androidOS == 0 ? "0" : ""+androidOS);
        model.setAppVersion(""+versionCode);
        // The login flag set to true marks this device as signed in within its companyUsers entry.
        ref.updateChildren(model.updateModel(model));

        Log.e("end","data end");
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Authenticating User...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... arg0) {
        // soapAddress is built as base URL + company name + "/" + servicePath.
        String soapAddress = "";
        String servicePath = "Website/LoginCheckService/LoginInterface.asmx";
        boolean onPortalTwo = false;
        String response = "";
        try {
            // The match uses companyName without trimming, and so does the URL; only the SOAP
            // companyName argument is trimmed.
            for (String site : pelnerelManager2_Sites) {
                if (site.equalsIgnoreCase((companyName))) {
                    // The base URL can be overridden with a system property, and it must end in a
                    // slash because the company name is appended directly. For example, "BC" gives
                    // the portal-two base followed by
                    // BC/Website/LoginCheckService/LoginInterface.asmx.
                    soapAddress = System.getProperty("accident.portal-two.url", "https://www.portal-two.example/");
                    onPortalTwo = true;
                    break;
                }
            }

            if (!onPortalTwo) {
                soapAddress = System.getProperty("accident.portal-one.url", "https://www.portal-one.example/");
            }

            soapAddress = soapAddress + companyName + "/" + servicePath;
            Log.e("Webservice URL", soapAddress);
            StringBuilder returnString = new StringBuilder();
            returnString.append(checkUserWithCompany(soapAddress, userId,
                    password, companyName.trim()));
            response = returnString.toString();

        } catch (UnknownHostException | SocketTimeoutException e) {
            exceptionMsg = "Unable to connect Report Server. Please check your internet connection!!";
            mErrorException = e;
        } catch (IOException e) {
            exceptionMsg = "Unable to connect Report Server. Please ensure Company Name is correct!!";
            FirebasePostException.POSTEXCEPTION(e);
            mErrorException = e;
        } catch (XmlPullParserException e) {
            exceptionMsg = "Parsing Exception. Please try again later!!";
            FirebasePostException.POSTEXCEPTION(e);
            mErrorException = e;
        }
        // The service returns its XML Base64-encoded, so it is decoded here before onPostExecute
        // parses it.
        return new String(Base64.decode(response, Base64.DEFAULT));
    }

    @Override
    protected void onPostExecute(String response) {

        super.onPostExecute(response);
        // An empty or null result means the call failed. In that case the stored message is shown
        // only if an exception was recorded, and the dialog is hidden.
        if (!(response == null || response.isEmpty())) {
            SharedPreferences.Editor editor = mPreferences.edit();
            Document doc = convertToDocument(response);
            String status = "";
            if (doc != null) {
                WebSiteDetail = doc.getDocumentElement();
                Element check = (Element) WebSiteDetail.getElementsByTagName(
                        "Status").item(0);
                status = check.getTextContent();
            }
            // Status comes from the first Status element. When no document was parsed, status
            // stays empty and falls through to the last branch, which clears the login flag
            // without showing a toast.
            if (status.equalsIgnoreCase("true")) {

                /* setting departments to sharedpreference */
                Element departmentsEl = (Element) WebSiteDetail
                        .getElementsByTagName("Departments").item(0);
                // The departments are saved through a separate editor and applied immediately,
                // apart from the main batch below.
                if (departmentsEl != null)
                    mPreferences.edit().putString("departments",
                            departmentsEl.getTextContent()).apply();


                // Email and phone are read by position, as child nodes 4 and 5 of the first Person
                // element, so they depend on the order of those children. Text is taken from the
                // first grandchild only when one exists.
                if (WebSiteDetail.getElementsByTagName("Person").item(0)
                        .getChildNodes().item(4).getChildNodes().getLength() > 0) {
                    userEmail = WebSiteDetail.getElementsByTagName("Person").item(0)
                            .getChildNodes().item(4).getChildNodes().item(0).getTextContent();
                }

                if (WebSiteDetail.getElementsByTagName("Person").item(0)
                        .getChildNodes().item(5).getChildNodes().getLength() > 0) {
                    userPhone = WebSiteDetail.getElementsByTagName("Person").item(0)
                            .getChildNodes().item(5).getChildNodes().item(0).getTextContent();
                }


                Element PersonName = (Element) WebSiteDetail
                        .getElementsByTagName("PersonName").item(0);
                Element WebAppUrl = (Element) WebSiteDetail
                        .getElementsByTagName("WebAppUrl").item(0);
                Element WebServiceUrl = (Element) WebSiteDetail
                        .getElementsByTagName("WebServiceUrl").item(0);
                Element Username = (Element) WebSiteDetail
                        .getElementsByTagName("Username").item(0);
                Element Password = (Element) WebSiteDetail
                        .getElementsByTagName("Password").item(0);


                //saving old session
                if (mPreferences.getString("WebSiteURL", "").trim().length() != 0) {
                    PreferenceConnector.writeString(context, "old_companyName",
                            mPreferences.getString("WebSiteURL", ""));
                }
                editor.putString("WebSiteURL", WebAppUrl.getTextContent());
                editor.putString("WebServiceURL", WebServiceUrl.getTextContent());
                editor.putString("WebServiceUsername",
                        Username.getTextContent());
                editor.putString("WebServicePassword",
                        Password.getTextContent());
                editor.putString("last_User_Login", "");

                PreferenceConnector.writeString(context, "new_companyName",
                        WebAppUrl.getTextContent());
                // PersonName is expected to be "name,id". For example, "Name,42" gives
                // supervisorName "Name" and newLoggedPId "42".
                String[] personName = PersonName.getTextContent().split(",");

                String newLoggedPId = personName[1];

                editor.putBoolean("login", true);
                editor.putString("supervisorId", userId);
                editor.putString("supervisorName", personName[0]);

                // This is a 12-hour clock with an AM/PM marker, and the US locale keeps that
                // marker as AM or PM.
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd hh:mm:ss aaa", Locale.US);
                editor.putString("loginTime", sdf.format(new Date()));
                editor.putString("userEmail", userEmail);
                editor.putString("userPhone", userPhone);

                editor.putString("companyName", companyName);
                editor.putString("newLoggedPId", newLoggedPId);
                // apply() updates the in-memory preferences at once, so the read of WebServiceURL
                // further down already sees the new value.
                editor.apply();

                /*
                 * after successfull login with company name and username and
                 * password store info in firebase
                 */

                try {
                    mUserId = userId;
                    mUserName = personName[0];
                    mAppWebURL = WebAppUrl.getTextContent();
                    // The client name is the second-to-last "/" segment. For example, a URL ending
                    // in host/clientX/app splits into [https:, "", host, clientX, app] and gives
                    // clientX. String.split drops trailing empty strings, so a URL ending in
                    // host/clientX/ gives host instead.
                    String[] parts = mAppWebURL.split("/");
                    mAppClientName = parts[parts.length - 2]; // use it in firebase databse after update
                    if(mAppClientName!= null && mUserId != null && mUserName != null && mAppWebURL != null && mPreferences != null) {
                        // From here on mAppWebURL holds the WebServiceURL, and that value is what
                        // setFirebaseData stores as the company website.
                        mAppWebURL = mPreferences.getString("WebServiceURL", "");
                        String companyInfo = "companyName->" + mAppClientName + "userID->" + mUserId + "mUsername->" + mUserName + "webURL->" + mAppWebURL;

                        // Custom keys and the log line are attached to later Crashlytics reports
                        // from this session.
                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                        crashlytics.setCustomKey("companyName",mAppClientName);
                        crashlytics.setCustomKey("mUserId",mUserId);
                        crashlytics.setCustomKey("mUserName",mUserName);
                        crashlytics.setCustomKey("mAppWebURL",mAppWebURL);
                        crashlytics.log(companyInfo);
                    }
                }catch (Exception e) {
                    FirebasePostException.POSTEXCEPTION(e);
                }

                // This call must follow the assignments above, because setFirebaseData reads
                // mUserId, mUserName, mAppWebURL and mAppClientName.
                loginToFirebase();

                MainActivity mainActivity = (MainActivity) context;
                mainActivity.invalidateOptionsMenu();
                mainActivity.refreshUserInfo();

                Toast.makeText(context, "Welcome " + mUserName,
                        Toast.LENGTH_SHORT).show();
                dialog.dismiss();

                // This is the time in milliseconds since KEY_LAST_UPDATE_TIME. A missing key
                // counts as 0, so the elapsed time exceeds a day and GetPersonsData runs, taking
                // over the progress dialog; otherwise the dialog is dismissed here.
                long lastVisit = System.currentTimeMillis() - mPreferences.getLong("KEY_LAST_UPDATE_TIME", 0);
                if (lastVisit > DateUtils.DAY_IN_MILLIS)
                    new GetPersonsData(context, userId, mProgressDialog, dialog, CameFrom.Login).execute();
                else
                    mProgressDialog.dismiss();

            } else if (status.equalsIgnoreCase("false")) {
                // Rejected credentials clear the login flag and show a toast, and the dialog is
                // hidden rather than dismissed.
                editor.putBoolean("login", false);
                editor.apply();
                Toast.makeText(context, "Credentials are not valid. Please try again!",
                        Toast.LENGTH_SHORT).show();
                mProgressDialog.hide();
            } else {
                editor.putBoolean("login", false);
                editor.apply();
                mProgressDialog.hide();
            }
        } else {
            if (mErrorException != null) {
                Toast.makeText(context, exceptionMsg, Toast.LENGTH_LONG).show();
            }

            mProgressDialog.hide();
        }
    }

    /**
     * This ANDROID_ID is the key of the device's companyUsers entry in Firebase.
     */
    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

}
