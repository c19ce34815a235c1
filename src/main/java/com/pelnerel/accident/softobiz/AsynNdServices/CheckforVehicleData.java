/*
 * Fetches the vehicle list over SOAP on a background thread and turns each row into a
 * VehicleDataModel. It then hands the list to the nested InsertToDb task for the database write.
 * InsertToDb records VehicleUpdateTime, then either starts GetRoutes or stamps
 * KEY_LAST_UPDATE_TIME and closes the progress dialog. The progress dialog is shared along the
 * chain: onPreExecute here shows it, and later steps retitle or dismiss it. mCameFrom decides
 * whether routes follow unconditionally (Manually) or through a one-day gate and a flag (Login).
 */
package com.pelnerel.accident.softobiz.AsynNdServices;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import app.storage.AppDatabase;

import com.pelnerel.accident.softobiz.model.VehicleDataModel;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.ksoap2.serialization.SoapObject;

public class CheckforVehicleData extends AsyncTask {

    private Context context;
    /**
     * Read by the nested InsertToDb to choose between an unconditional route fetch (Manually) and
     * the daily gate (Login).
     */
    CameFrom mCameFrom;
    /**
     * Filled by doInBackground and handed to InsertToDb; it starts empty, so a reply with no rows
     * still yields an empty list, not null.
     */
    private ArrayList<VehicleDataModel> vehicle_details;
    /**
     * Passed through InsertToDb to GetRoutes, whose insert step dismisses it after routes are
     * stored.
     */
    private Dialog login_dialog;
    private ProgressDialog progressDialog;

    public CheckforVehicleData(Context context, ProgressDialog progressDialog, Dialog login_dialog, CameFrom mCameFrom) {
        this.context = context;
        this.progressDialog = progressDialog;
        this.login_dialog = login_dialog;
        this.mCameFrom = mCameFrom;
        vehicle_details = new ArrayList<>();
    }

    // Builds a URL-encoded query string from the given name/value pairs.
    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (NameValuePair pair : params) {
            // The first pair gets no separator, so the pairs (a, "x y") then (b, "1") yield
            // a=x+y&b=1, and an empty list yields an empty string.
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.setTitle("Fetching Vehicle Data");
        progressDialog.setMessage("Now Fetching Vehicle Details...");
        // Non-cancelable, so the user cannot close it between the chained tasks.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            // The call passes no parameters; the reply's first child is taken as the container of
            // vehicle rows, and each of its children becomes one VehicleDataModel.
            SoapObject response = (SoapObject) new SoapHandler(context).callSoapMethod1("http://soapservice.example/GetVehicle", "GetVehicle", null);

            SoapObject vehicleRows = (SoapObject) response.getProperty(0);
            for (int i = 0; i < vehicleRows.getPropertyCount(); i++) {
                Object row = vehicleRows.getProperty(i);

                // Children that are not SoapObject are skipped, so they never add an entry.
                if (row instanceof SoapObject) {

                    SoapObject soapObject = (SoapObject) row;


                    VehicleDataModel vehicleDataModel = new VehicleDataModel();
                    // A row without Id or Name leaves that field of the model unset rather than
                    // failing.
                    if(soapObject.hasProperty("Id")) {
                        String vehicleId = soapObject.getProperty("Id").toString();
                        vehicleDataModel.setVehicleUNIQUEID(vehicleId);

                    }

                    if(soapObject.hasProperty("Name")) {
                        String vehicleName = soapObject.getProperty("Name").toString();
                        vehicleDataModel.setVehicleName(vehicleName);
                    }

                    // A missing Type or DivisionName falls back to an empty string, so the checks
                    // below never see null.
                    String vehicleType = soapObject.hasProperty("Type")? soapObject.getProperty("Type").toString() : "";

                    String vehicleDivisionName = soapObject.hasProperty("DivisionName")?soapObject.getProperty("DivisionName").toString():"";

                    // ksoap2 renders an empty element as the text anyType{}; an empty Type element
                    // therefore stores "" instead of that literal.
                    if (!vehicleType.equalsIgnoreCase("anyType{}"))
                        vehicleDataModel.setVehicleType(vehicleType);
                    else
                        vehicleDataModel.setVehicleType("");

                    if (!vehicleDivisionName.equalsIgnoreCase("anyType{}"))
                        vehicleDataModel.setVehicleDivision(vehicleDivisionName);
                    else
                        vehicleDataModel.setVehicleDivision("");

                    vehicle_details.add(vehicleDataModel);
                }
            }


        } catch (Exception e) {
            // A failed call (callSoapMethod1 returns null) or an unreadable reply lands here too.
            FirebasePostException.POSTEXCEPTION(e);
            progressDialog.dismiss();
            return null;
        }

        // Returned non-null even when empty, so onPostExecute still runs the database step with an
        // empty list.
        return vehicle_details;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // A failed fetch returns null; the stored vehicles and update times stay as they are.
        if (o == null)
            return;

        progressDialog.setTitle("Vehicle Data fetched successfully");
        progressDialog.setMessage("Updating Database");

        // Passes the field, not the parameter. Both refer to the same list.
        new InsertToDb(context,vehicle_details,progressDialog,login_dialog).execute();


    }

    /**
     * Writes the fetched vehicles off the UI thread, then on the UI thread records the fetch time
     * and decides whether the route fetch follows.
     */
    public class InsertToDb extends AsyncTask<String,Integer,Integer> {
        Context mContext;
        ArrayList<VehicleDataModel> vehicleDetails;
        ProgressDialog progressDialog;
        Dialog dialog;

        public InsertToDb(Context context, ArrayList<VehicleDataModel> vehicleDetails, ProgressDialog progressDialog,Dialog dialog){
            this.mContext = context;
            this.vehicleDetails = vehicleDetails;
            this.progressDialog = progressDialog;
            this.dialog = dialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setMessage("Inserting to database");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Integer doInBackground(String... params) {

            // Runs on a background thread; the returned null carries nothing, and onPostExecute
            // does not read it.
            AppDatabase.getInstance().getDao().replaceVehicles(vehicleDetails);
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Uses the outer task's context, the same object stored in mContext.
            SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);

            SharedPreferences.Editor editor=prefs.edit();
            // hh is a 12-hour clock and aaa adds the AM/PM marker; Locale.US keeps the marker and
            // digits in English. GetPersonsData later passes this string to
            // checkUpdateVehicleSession.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaa", Locale.US);
            String currentDateTimeString=sdf.format(new Date());
            editor.putString("VehicleUpdateTime",currentDateTimeString);
            editor.apply();
            // A manual run fetches routes regardless of elapsed time or flags.
            if (mCameFrom == CameFrom.Manually) {
                GetRoutes getRoutes = new GetRoutes(context, progressDialog, dialog, mCameFrom);
                getRoutes.execute();
            } else {
                long       then = prefs.getLong("KEY_LAST_UPDATE_TIME", 0);
                // Example: a then of 25 hours ago exceeds DAY_IN_MILLIS (86,400,000 ms), so routes
                // load if the flag is false, while 23 hours ago falls to the else branch.
                long       now     = System.currentTimeMillis();
                boolean isServiceUpdated = prefs.getBoolean("KEY_SERVICE_ROUTE_UPDATE",false);
                // Routes are fetched only when a
                // full day has passed and KEY_SERVICE_ROUTE_UPDATE is false.
                if (((now - then > DateUtils.DAY_IN_MILLIS) && !isServiceUpdated)){
                    GetRoutes getRoutes = new GetRoutes(context, progressDialog, dialog,mCameFrom);
                    getRoutes.execute();
                }else{
                    // When routes are skipped, stamping the time starts a new 24-hour window, and
                    // the progress dialog closes.
                    prefs.edit().putLong("KEY_LAST_UPDATE_TIME", System.currentTimeMillis()).apply();
                    progressDialog.dismiss();
                }
            }

        }
    }

}
