/*
 * Fetches the user's details by assessor id and refreshes the manager groups in the background,
 * keeping the parsed PersonDetails in a field for onPostExecute. The nested InsertToDb then
 * replaces the stored persons. It reads VehicleUpdateTime, mCameFrom and the stored timestamp and
 * flags, then starts CheckforVehicleData or GetRoutes or closes the dialog. The progress dialog,
 * login dialog and mCameFrom passed in travel unchanged to whichever task comes next. A failed
 * user fetch ends the chain before any person is written.
 */
package com.pelnerel.accident.softobiz.AsynNdServices;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.text.format.DateUtils;

import app.storage.AppDatabase;

import com.pelnerel.accident.softobiz.model.ManagerGroups;
import com.pelnerel.accident.softobiz.model.Person;
import com.pelnerel.accident.softobiz.model.PersonDetails;
import com.pelnerel.accident.softobiz.utilities.CommonClass;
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

public class GetPersonsData extends AsyncTask<Object, Void, Object> {
    private final Context context;
    /**
     * Read by InsertToDb to choose the next task.
     */
    CameFrom mCameFrom;
    private final ProgressDialog progressDialog;
    private final Dialog login_dialog;
    /**
     * Hand-off to onPostExecute; set only when the XML reply parses.
     */
    private PersonDetails personDetails;
    private final String userId;
    /**
     * Provides checkUpdateVehicleSession, which InsertToDb applies to the stored
     * VehicleUpdateTime.
     */
    private final CommonClass commonClass;

    public GetPersonsData(Context context, String userId, ProgressDialog mProgressDialog, Dialog login_dialog, CameFrom mCameFrom) {
        this.context = context;
        this.userId = userId;
        this.progressDialog = mProgressDialog;
        this.login_dialog = login_dialog;
        this.mCameFrom = mCameFrom;
        commonClass = new CommonClass(context);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        String response = null;
        List<PropertyInfo> list = new ArrayList<>();

        PropertyInfo userNamePropertyInfo = new PropertyInfo();
        userNamePropertyInfo.setName("assessorid");
        userNamePropertyInfo.setValue(userId);
        // The same list, holding only assessorid, is sent to both SOAP calls.
        list.add(userNamePropertyInfo);

        try {
            response = new SoapHandler(context).callSoapMethod("http://soapservice.example/GetUserDetailsForAccident", "GetUserDetailsForAccident", list);
            Log.d("Person response", "" + response);
        } catch (IOException | XmlPullParserException e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        try {
            if (response != null) {

                Serializer serializer = new Persister();
                // strict false lets Simple XML skip elements that PersonDetails does not map.
                personDetails = serializer.read(PersonDetails.class, new StringReader(response), false);

                // personDetails is already set, so an exception from here on is logged below, but
                // the persons are still inserted in onPostExecute.
                SoapObject managerObj = (SoapObject) new SoapHandler(context).callSoapMethod1("http://soapservice.example/GetAppEmailManagerGroups", "GetAppEmailManagerGroups", list);
                // Cleared before the null check, so a null reply leaves the table empty.
                AppDatabase.getInstance().getDao().clearTable(ManagerGroups.class);
                if (managerObj != null) {
                    SoapObject managerGroupObj = (SoapObject) managerObj.getProperty("RecommendationsManagerGroups");
                    for (int i = 0; i < managerGroupObj.getPropertyCount(); i++) {
                        Object rowProperty = managerGroupObj.getProperty(i);
                        if (rowProperty instanceof SoapObject) {
                            SoapObject rowObj = (SoapObject) rowProperty;
                            // Every SoapObject row is saved as is, including rows whose fields
                            // read anyType{} because their elements were empty.
                            ManagerGroups managerGroups = new ManagerGroups();
                            managerGroups.setGroupId(rowObj.getPropertyAsString("groupid"));
                            managerGroups.setGroupName(rowObj.getPropertyAsString("groupname"));
                            AppDatabase.getInstance().getDao().saveManagerGroups(managerGroups);
                        }
                    }
                }


            } else {
                System.out.println("Response >>> Null");
            }
        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        // This stays null when the response is null or parsing fails. onPostExecute reads the
        // field, not this return value, and a null field ends the chain there.
        return personDetails;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Only retitles the dialog it was given; nothing here calls show.
        progressDialog.setTitle("Login Successful");
        progressDialog.setMessage("Now Fetching User Details...");
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // No persons are written and no later task starts.
        if (personDetails == null) {
            progressDialog.dismiss();
            return;
        }

        progressDialog.setTitle("User Data fetched successfully");
        progressDialog.setMessage("Updating Database");


        //add persons list to arraylist
        ArrayList<Person> personArrayList = (ArrayList<Person>) personDetails.getPersonList();

        //Call DB Insertion

        new InsertToDb(context,personArrayList,progressDialog,login_dialog).execute();
    }

    /**
     * Replaces stored persons off the UI thread. Then, on the UI thread, it picks the next step
     * from VehicleUpdateTime, mCameFrom and the stored time and flags.
     */
    public class InsertToDb extends AsyncTask<String,Integer,Integer>{

        Context mContext;
        ArrayList<Person> userData;
        ProgressDialog progressDialog;
        Dialog dialog;

        private InsertToDb(Context context, ArrayList<Person> userData, ProgressDialog progressDialog, Dialog dialog) {
            this.mContext = context;
            this.userData = userData;
            this.progressDialog = progressDialog;
            this.dialog = dialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Inserting into database");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Integer doInBackground(String... params) {

            AppDatabase.getInstance().getDao().replacePersons(userData);
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Uses the outer context, the same object as mContext.
            SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
            String vehicleUpdatedTime=prefs.getString("VehicleUpdateTime","");
            // A missing VehicleUpdateTime reads as "", which goes straight to CheckforVehicleData
            // in the else branch for either mCameFrom.
            if (!vehicleUpdatedTime.isEmpty()){
                // When the check returns false, Manually always fetches vehicles. Login fetches
                // them only if a day has passed and KEY_SERVICE_VEHICLE_UPDATE is false. Otherwise
                // the chain stops here and the progress dialog closes.
                if (!commonClass.checkUpdateVehicleSession(vehicleUpdatedTime)){
                    if (mCameFrom == CameFrom.Manually) {
                        CheckforVehicleData checkforVehicleData = new CheckforVehicleData(context, progressDialog, dialog,mCameFrom);
                        checkforVehicleData.execute();
                    }else {
                        long       then = prefs.getLong("KEY_LAST_UPDATE_TIME", 0);
                        long       now     = System.currentTimeMillis();
                        // Only the vehicle flag gates this branch; KEY_SERVICE_ROUTE_UPDATE is not
                        // read here.
                        boolean isServiceUpdated = prefs.getBoolean("KEY_SERVICE_VEHICLE_UPDATE",false);
                        // A missing KEY_LAST_UPDATE_TIME defaults to 0,
                        // which always counts as past the window.
                        if (((now - then > DateUtils.DAY_IN_MILLIS) && !isServiceUpdated)){
                            CheckforVehicleData checkforVehicleData = new CheckforVehicleData(context, progressDialog, dialog,mCameFrom);
                            checkforVehicleData.execute();
                        } else progressDialog.dismiss();
                    }
                }
                else {
                    // Here checkUpdateVehicleSession returned true, so a manual run skips vehicles
                    // and goes to routes.
                    System.out.println("Vehicle Updated Time has not passed");
                    if (mCameFrom == CameFrom.Manually) {
                        GetRoutes getRoutes = new GetRoutes(context, progressDialog, dialog, mCameFrom);
                        getRoutes.execute();
                    }else{
                        // Login cascade: vehicles come first if a day has passed and the vehicle
                        // flag is false, else routes if a day has passed and the route flag is
                        // false. Example: with 30 hours elapsed, the vehicle flag true and the
                        // route flag false, GetRoutes starts.
                        long    then = prefs.getLong("KEY_LAST_UPDATE_TIME", 0);
                        long    now     = System.currentTimeMillis();
                        boolean isServiceUpdated = prefs.getBoolean("KEY_SERVICE_VEHICLE_UPDATE",false);
                        boolean isRouteServiceUpdated = prefs.getBoolean("KEY_SERVICE_ROUTE_UPDATE",false);
                        if (((now - then > DateUtils.DAY_IN_MILLIS) && !isServiceUpdated)){
                            CheckforVehicleData checkforVehicleData = new CheckforVehicleData(context, progressDialog, dialog,mCameFrom);
                            checkforVehicleData.execute();
                        }else if (((now - then > DateUtils.DAY_IN_MILLIS) && !isRouteServiceUpdated)){
                            GetRoutes getRoutes = new GetRoutes(context, progressDialog, dialog, mCameFrom);
                            getRoutes.execute();
                        }else{
                            // Stamping now starts a new 24-hour window for both fetches.
                            prefs.edit().putLong("KEY_LAST_UPDATE_TIME", System.currentTimeMillis()).apply();
                            progressDialog.dismiss();
                        }
                    }
                }
            }
            else {
                // No vehicle fetch has been recorded yet, so vehicles are fetched without checking
                // time or flags.
                CheckforVehicleData checkforVehicleData = new CheckforVehicleData(context, progressDialog, dialog,mCameFrom);
                checkforVehicleData.execute();
            }
        }
    }

}
