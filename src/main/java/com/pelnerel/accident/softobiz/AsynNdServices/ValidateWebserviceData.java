/*
 * Runs the company login check off the UI thread and, on success, stores the web service settings
 * that later SOAP calls depend on. onPreExecute shows a spinner that cannot be dismissed.
 * doInBackground builds the company's login URL, calls CheckUserWithCompany through SoapHandler
 * and Base64-decodes the reply. onPostExecute parses that XML: a true Status saves URLs,
 * credentials and supervisor details to default preferences, then passes the same spinner to
 * GetPersonsData. Any other status records a login status and hides the spinner. Errors caught in
 * the background are kept in fields and shown as a toast afterwards.
 */
package com.pelnerel.accident.softobiz.AsynNdServices;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.pelnerel.accident.MainActivity;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;
import com.pelnerel.accident.softobiz.utilities.PreferenceConnector;

import java.io.IOException;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.serialization.PropertyInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class ValidateWebserviceData extends AsyncTask<Void, Void, String> {

	/**
	 * Root element of the parsed reply. It is set only when parsing succeeds and is read only in
	 * the success branch.
	 */
	private Element WebSiteDetail;
	private Context context;
	private ProgressDialog mProgressDialog;
	private Dialog dialog;
	private String company;
	private SharedPreferences mPreferences;
	private String userId,password;
	private String exceptionMsg;
	/**
	 * Set together with exceptionMsg in doInBackground's catch blocks. The toast appears only when
	 * this is non-null, so an empty reply without an exception just hides the spinner.
	 */
	private Exception mErrorException = null;


	public ValidateWebserviceData(Context context, String company, Dialog dialog,String password,String userId){
		this.company = company;
		this.dialog = dialog;
		this.context = context;
		this.password = password;
		this.userId = userId;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Sends username, password and companyName as plain properties. The raw reply is Base64 text,
	 * which doInBackground decodes.
	 */
	private String checkUserWithCompany(String url, String username, String password, String company) throws IOException, XmlPullParserException {
		List<PropertyInfo> propertyArray = new ArrayList<>();
		PropertyInfo userNameProperty = new PropertyInfo();
		userNameProperty.setName("username");
		userNameProperty.setValue(username);
		propertyArray.add(userNameProperty);

		PropertyInfo passwordProperty = new PropertyInfo();
		passwordProperty.setName("password");
		passwordProperty.setValue(password);
		propertyArray.add(passwordProperty);

		PropertyInfo companyNameProperty = new PropertyInfo();
		companyNameProperty.setName("companyName");
		companyNameProperty.setValue(company);
		propertyArray.add(companyNameProperty);
		SoapHandler soapHandler = new SoapHandler(context);
		String response = soapHandler.callWebServiceMethod(url,SoapHandler.NAMESPACE+"CheckUserWithCompany","CheckUserWithCompany", propertyArray);
        // The response carries web service credentials, so only its size is logged
        Log.e("Response==", "received " + response.length() + " chars");
		return  response.toString();
	}

	/**
	 * Returns null for null input or for any parser failure, and parser failures are posted, so
	 * callers must check the result.
	 */
	private static Document convertToDocument(String xml) {
		Document doc = null;
		try {
			if(xml != null){
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				doc = builder.parse(new InputSource(new StringReader(xml)));
			}else
				System.out.println("XML String null");
		} catch (ParserConfigurationException| SAXException | IOException exception) {
			FirebasePostException.POSTEXCEPTION(exception);
		}
		return doc;
	}

	/**
	 * Runs on the UI thread before doInBackground. Neither back nor an outside touch closes the
	 * dialog, so it stays until onPostExecute hides it or passes it to GetPersonsData.
	 */
	@Override
	protected void onPreExecute() {

		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage("Validating Data...");
		mProgressDialog.setCancelable(false);

        mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... params) {
		String decoded = "";
		String response = "";
		try {
			String wsdlLoginUrl = System.getProperty("accident.portal.url", "https://www.portal.example/") + company + "/Website/LoginCheckService/LoginInterface.asmx";
			Log.e("WebserVice URL",wsdlLoginUrl);
			response = checkUserWithCompany(wsdlLoginUrl, userId,password, company.trim());
		}catch (UnknownHostException | SocketTimeoutException socketTimeoutException) {
			exceptionMsg = "Unable to connect Example Portal. Please check your internet connection!!";
			mErrorException = socketTimeoutException;
			response = "";
		}catch (IOException exception){
			exceptionMsg = "Unable to connect Example Portal. Please ensure Company Name is correct!!";
			FirebasePostException.POSTEXCEPTION(exception);

			mErrorException = exception;
			response ="";

		} catch (XmlPullParserException e) {
			exceptionMsg = "Parsing Exception. Please try again later!!";
			FirebasePostException.POSTEXCEPTION(e);
			mErrorException = e;
			response ="";
		}

		// Every catch sets response to "", which decodes to an empty string, so onPostExecute
		// takes its error branch.
		if(response != null){
			byte[] data = Base64.decode(response, Base64.DEFAULT);
			decoded = new String(data);

			return decoded;
		}
		else
			return response;

	}


	@Override
	protected void onPostExecute(String response) {
		super.onPostExecute(response);
		if (response != null && !response.isEmpty()) {
			SharedPreferences.Editor editor = mPreferences.edit();
			String status = "" ;

			// If parsing fails, status stays "" and the final else branch runs.
			Document document = convertToDocument(response);
			if(document != null){
				WebSiteDetail = document.getDocumentElement();
				status = ((Element) WebSiteDetail.getElementsByTagName("Status").item(0)).getTextContent();
			}

			if (status.equalsIgnoreCase("true")) {

				Element PersonName = (Element) WebSiteDetail.getElementsByTagName("PersonName").item(0);
				Element WebAppUrl = (Element) WebSiteDetail.getElementsByTagName("WebAppUrl").item(0);
				Element WebServiceUrl = (Element) WebSiteDetail.getElementsByTagName("WebServiceUrl").item(0);
				Element WebServiceUsername = (Element) WebSiteDetail.getElementsByTagName("Username").item(0);
				Element WebServicePassword = (Element) WebSiteDetail.getElementsByTagName("Password").item(0);

				// old_companyName is written only when an earlier WebSiteURL is non-blank, so a
				// first login leaves it unchanged.
				if(mPreferences.getString("WebSiteURL","").trim().length() != 0)
				PreferenceConnector.writeString(context,"old_companyName",mPreferences.getString("WebSiteURL",""));
				editor.putString("WebSiteURL", WebAppUrl.getTextContent());
                editor.putString("WebServiceURL", WebServiceUrl.getTextContent());
				editor.putString("WebServiceUsername", WebServiceUsername.getTextContent());
				editor.putString("WebServicePassword", WebServicePassword.getTextContent());
				PreferenceConnector.writeString(context,"new_companyName",WebAppUrl.getTextContent());

				// PersonName holds the name and then the id, separated by a comma. For example,
				// "Name,17" gives supervisorName Name and supervisorId 17.
				String[] loginDetail = PersonName.getTextContent().split(",");
				editor.putBoolean("login", true);
				editor.putString("supervisorId", loginDetail[1]);
				editor.putString("supervisorName", loginDetail[0]);
				// Uses a 12-hour clock with an AM/PM marker in the US locale.
				editor.putString("loginTime", new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaa", Locale.US).format(new Date()));
				// apply updates the in-memory preferences immediately, so reads made after this
				// line, including during menu invalidation, already see the new values. context
				// must be a MainActivity for the cast below.
				editor.apply();
				((MainActivity)context).invalidateOptionsMenu();
				Toast.makeText(context, "Welcome " + loginDetail[0], Toast.LENGTH_SHORT).show();
				dialog.dismiss();
				// The spinner is not hidden here; it is passed to GetPersonsData along with the
				// login dialog.
				new GetPersonsData(context,userId, mProgressDialog, dialog, CameFrom.Manually).execute();

			} else if(status.equalsIgnoreCase("false")){
				// Only a literal false is recorded under vigilManagerLogin; any other status
				// clears that key.
				editor.putString("vigilManagerLogin", status);
				editor.apply();
				Toast.makeText(context, "Credentials are not valid. Please try again!", Toast.LENGTH_SHORT).show();
				mProgressDialog.hide();
			}else {
				editor.putString("vigilManagerLogin","");
				editor.apply();
				mProgressDialog.hide();
			}

		} else {
			if (mErrorException != null) {
				Toast.makeText(context,exceptionMsg,Toast.LENGTH_LONG).show();
			}
			mProgressDialog.hide();
		}
	}
}
