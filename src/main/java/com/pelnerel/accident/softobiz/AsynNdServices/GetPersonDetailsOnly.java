/*
 * Refreshes the user's stored details without starting any further fetch. It shows its own
 * progress dialog, calls GetUserDetailsForAccident with the assessor id, parses the XML reply into
 * PersonDetails with Simple XML and replaces the stored persons. It then calls
 * GetAppEmailManagerGroups with the same parameters, clears the ManagerGroups table and saves each
 * group row that is not fully empty. doInBackground returns true unless the response is null or an
 * exception is thrown, and onPostExecute closes the dialog in both cases.
 */
package com.pelnerel.accident.softobiz.AsynNdServices;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.storage.AppDatabase;

import com.pelnerel.accident.softobiz.model.ManagerGroups;
import com.pelnerel.accident.softobiz.model.Person;
import com.pelnerel.accident.softobiz.model.PersonDetails;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.xmlpull.v1.XmlPullParserException;

public class GetPersonDetailsOnly extends AsyncTask<Object, Void, Boolean> {

    private Context context;
    private ProgressDialog progressDialog;
    private PersonDetails personDetails;
    /**
     * Sent as the assessorid parameter to both SOAP calls.
     */
    private String userId;

    public GetPersonDetailsOnly(Context context, String user) {
        this.context = context;
        this.userId = user;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Created here rather than passed in, so this task owns the dialog and closes it itself in
        // onPostExecute.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Updating User Data");
        progressDialog.setMessage("fetching details...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Object[] params) {

        String response = null;
        List<PropertyInfo> list = new ArrayList<>();

        PropertyInfo userNamePropertyInfo = new PropertyInfo();
        userNamePropertyInfo.setName("assessorid");
        userNamePropertyInfo.setValue(userId);
        list.add(userNamePropertyInfo);

        // An IO or XML pull failure is logged and leaves response null, which makes the next block
        // return false.
        try {
            response = new SoapHandler(context).callSoapMethod("http://soapservice.example/GetUserDetailsForAccident", "GetUserDetailsForAccident", list);
            Log.d("Person response", "" + response);
        } catch (IOException | XmlPullParserException e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        try {
            if (response != null) {

                Serializer serializer = new Persister();
                // With strict set to false, Simple XML ignores elements and attributes that
                // PersonDetails does not map.
                personDetails = serializer.read(PersonDetails.class, new StringReader(response), false);
                // Persons are replaced before the manager groups are fetched, so a later failure
                // returns false with the new persons already stored.
                AppDatabase.getInstance().getDao().replacePersons((ArrayList<Person>) personDetails.getPersonList());


                SoapObject managerObj = (SoapObject) new SoapHandler(context).callSoapMethod1("http://soapservice.example/GetAppEmailManagerGroups", "GetAppEmailManagerGroups", list);
                // The table is cleared before the null check, so a null manager reply leaves no
                // groups stored.
                AppDatabase.getInstance().getDao().clearTable(ManagerGroups.class);
                if (managerObj != null) {
                    SoapObject managerGroupObj = (SoapObject) managerObj.getProperty("RecommendationsManagerGroups");
                    for (int i = 0; i < managerGroupObj.getPropertyCount(); i++) {
                        Object rowProperty = managerGroupObj.getProperty(i);
                        if (rowProperty instanceof SoapObject) {
                            SoapObject rowObj = (SoapObject) rowProperty;

                            // A row is skipped only when both groupid and groupname are exactly
                            // "anyType{}", the text ksoap2 gives an empty element.
                            if (!(rowObj.getPropertyAsString("groupid").equals("anyType{}") && rowObj.getPropertyAsString("groupname").equals("anyType{}"))) {
                                ManagerGroups managerGroups = new ManagerGroups();
                                managerGroups.setGroupId(rowObj.getPropertyAsString("groupid"));
                                managerGroups.setGroupName(rowObj.getPropertyAsString("groupname"));
                                AppDatabase.getInstance().getDao().saveManagerGroups(managerGroups);
                            }


                        }
                    }
                }


            } else {
                System.err.println("Response >>> Null");
                return false;
            }
        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // Both outcomes close the dialog; the title differs only for the moment before dismiss.
        if (progressDialog != null && progressDialog.isShowing()) {
            if(aBoolean) {
                progressDialog.setTitle("User Data fetched successfully");
                progressDialog.dismiss();
            }
            else {
                progressDialog.setTitle("Some error occurred");
                progressDialog.dismiss();
            }
        }

    }
}
