/*
 * Fetches the route list over SOAP, parses the XML reply into Routes and hands the list to the
 * nested InsertToDb, which writes it on a background thread. After the write it closes the
 * progress dialog and any login dialog. It then stamps KEY_LAST_UPDATE_TIME for a Login run and
 * calls updateForms on the context cast to MainActivity. An exception recorded in mException, or a
 * reply that yields no Routes, ends the chain by closing only the progress dialog.
 */
package com.pelnerel.accident.softobiz.AsynNdServices;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelnerel.accident.MainActivity;
import com.pelnerel.accident.softobiz.model.Route;
import com.pelnerel.accident.softobiz.model.Routes;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;

import java.io.StringReader;
import java.util.ArrayList;

import app.storage.AppDatabase;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class GetRoutes extends AsyncTask<Void, Void, Void> {

    private final Context context;
    private final ProgressDialog progressDialog;
    private Routes routes;
    private final Dialog login_dialog;
    CameFrom mCameFrom;
    /**
     * Read once in the constructor and used by InsertToDb to stamp KEY_LAST_UPDATE_TIME.
     */
    SharedPreferences mSharedPreferences;
    /**
     * An empty string means no exception. The catch below overwrites it with the exception's
     * class and message, which is never empty.
     */
    private String mException = "";

    public GetRoutes(Context context, ProgressDialog progressDialog, Dialog login_dialog, CameFrom mCameFrom) {
        this.mCameFrom = mCameFrom;
        this.context = context;
        this.progressDialog = progressDialog;
        this.login_dialog = login_dialog;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog.setMessage("Now Fetching Routes Data...");
        progressDialog.setCancelable(false);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        final String methodName = "GetRoutesForAccident";
        String response;
        try {
            // The routes method takes no parameters.
            response = new SoapHandler(context).callSoapMethod("http://soapservice.example/GetRoutesForAccident", methodName, null);
            Log.d("Routes response", response);

            if (response != null) {
                Serializer serializer = new Persister();
                // strict false lets Simple XML skip elements that Routes does not map; a null
                // response leaves routes null, which onPostExecute treats as failure.
                routes = serializer.read(Routes.class, new StringReader(response), false);
            } else {
                System.out.println("Response >>> Null");
            }
        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);
            mException = e.toString();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Both failure paths close the progress dialog and end the chain without calling
        // updateForms.
        if (mException.isEmpty()) {

                // No exception was recorded, but no routes were parsed; the chain ends without
                // storing anything.
                if (routes != null) {
                    progressDialog.setTitle("Routes fetched successfully");
                    progressDialog.setMessage("Updating Database");


                    //add route list to arraylist
                    ArrayList<Route> routeList = (ArrayList<Route>) routes.getRouteList();

                    // The login dialog travels on to InsertToDb, which closes it once routes are
                    // stored.
                    new InsertToDb(context, routeList, progressDialog, login_dialog).execute();
                } else {
                    Log.e("Routes ", "Exception occured");
                    progressDialog.dismiss();
                }

        } else {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Log.e("Exception", mException);
        }
    }

    /**
     * Replaces stored routes off the UI thread, then finishes the chain on the UI thread.
     */
    public class InsertToDb extends AsyncTask<String,Integer,Integer>{

        Context mContext;
        ArrayList<Route> routeData;
        ProgressDialog progressDialog;
        Dialog dialog;

        private InsertToDb(Context context, ArrayList<Route> routeData, ProgressDialog progressDialog, Dialog dialog) {
            this.mContext = context;
            this.routeData = routeData;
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

            AppDatabase.getInstance().getDao().replaceRoutes(routeData);
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            progressDialog.dismiss();
            // Only a Login run restarts the 24-hour window; a manual run leaves
            // KEY_LAST_UPDATE_TIME as it was.
            if(mCameFrom == CameFrom.Login){
                mSharedPreferences.edit().putLong("KEY_LAST_UPDATE_TIME", System.currentTimeMillis()).apply();
            }
            if(dialog!=null){
                dialog.dismiss();
            }

            ((MainActivity) context).updateForms();
        }
    }
}
