/*
 * Asks a SOAP service for the assessor's privileges on the current session's form, then shows a
 * submission dialog that fits them. onPreExecute shows a blocking spinner, and doInBackground
 * loads the form and makes the call. onPostExecute dismisses the spinner, splits the reply into
 * trainer and reporter flags and calls generateDialog. The form loaded in the background is kept
 * in a field that the dialog later reads for its video flag.
 */
package com.pelnerel.accident.softobiz.AsynNdServices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.CheckBox;

import com.pelnerel.accident.MainActivity;
import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.model.AccidentAssessmentForm;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;

import app.storage.AppDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.PropertyInfo;
import org.xmlpull.v1.XmlPullParserException;

public class checkPrivilegesAsyncTaskClass extends AsyncTask<Void, Void, String> {


    private ProgressDialog mProgressDialog;
    private Context context;
    AccidentAssessmentForm assessmentForm;
    /**
     * Stays null when the SOAP call throws an I/O or XML error; doInBackground then returns null,
     * so no split is done.
     */
    private String response = null;
    /**
     * Empty defaults send the dialog choice to its last branch unless onPostExecute finds a comma.
     */
    private String reporter_privilege = "", trainer_privilege = "";
    CheckBoxListener mOnClickListener;
    SharedPreferences mPreferences;
    Activity mActivity;

    /**
     * The context is cast to Activity, so passing any other Context throws ClassCastException
     * here; the Activity supplies the inflater, window and resources used for the dialog and
     * checkboxes.
     */
    public checkPrivilegesAsyncTaskClass(Context context,SharedPreferences mPreferences, CheckBoxListener listener) {
        this.context = context;
        mProgressDialog = new ProgressDialog(this.context);
        this.mOnClickListener = listener;
        mActivity= (Activity) context;
        this.mPreferences=mPreferences;
    }

    /**
     * Picks one of four dialogs from the two privilege strings, compared case-insensitively with
     * "true" and "false". Any other value falls through to the last branch, including the empty
     * defaults left when the response had no comma. Every button hands its click to the listener
     * passed to the constructor.
     */
    private void generateDialog() {

        // Becomes true only when the video checkbox is shown, and together with isChecked decides
        // whether the checkbox view is attached.
        boolean selected=false;

        if (reporter_privilege.equalsIgnoreCase("true") && trainer_privilege.equalsIgnoreCase("true")) {
            new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_DARK)
                    .setMessage(R.string.confirmation)
                    .setTitle("Confirmation...")
                    .setCancelable(true)
                    .setPositiveButton(R.string.submit_and_Edit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mOnClickListener.onClick(dialogInterface, i);
                        }
                    })
                    .setNeutralButton(R.string.submit_for_approval, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mOnClickListener.onClick(dialogInterface, i);
                        }
                    })
                    .setNegativeButton(R.string.direct_submission, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mOnClickListener.onClick(dialogInterface, i);
                        }
                    })
                    .show();
        } else if (reporter_privilege.equalsIgnoreCase("true") && trainer_privilege.equalsIgnoreCase("false")) {
            // Uses the device default dialog theme, unlike the other branches, and its negative
            // button carries submit_for_approval, while in the first branch the negative button
            // means direct submission.
            new AlertDialog.Builder(context,android.R.style.Theme_DeviceDefault_Dialog)
                    .setMessage(R.string.confirmation)
                    .setTitle("Confirmation...")
                    .setCancelable(true)
                    .setPositiveButton(R.string.submit_and_Edit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mOnClickListener.onClick(dialogInterface, i);
                        }
                    })
                    .setNegativeButton(R.string.submit_for_approval, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mOnClickListener.onClick(dialogInterface, i);
                        }
                    })
                    .show();
        } else if (reporter_privilege.equalsIgnoreCase("false") && trainer_privilege.equalsIgnoreCase("true")) {
            new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_DARK)
                    .setMessage(R.string.confirmation)
                    .setTitle("Confirmation...")
                    .setCancelable(true)
                    .setPositiveButton(R.string.submit_and_Edit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mOnClickListener.onClick(dialogInterface, i);
                        }
                    })
                    .setNegativeButton(R.string.direct_submission, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mOnClickListener.onClick(dialogInterface, i);
                        }
                    })
                    .show();
        } else {

            // This preference decides whether the email-report checkbox is shown at all.
            boolean isChecked =mPreferences.getBoolean("EmailToUserGroups",false);
            AlertDialog.Builder dialog= new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_DARK)
                    .setMessage(R.string.confirmation)
                    .setTitle("Confirmation...")
                    .setCancelable(true)
                    .setNeutralButton(R.string.submit_and_Edit, mOnClickListener);

            View content = mActivity.getLayoutInflater().inflate(R.layout.item_user_email,null);
            CheckBox emailReportCheckBox = content.findViewById(R.id.reportSendCheckBox);
            CheckBox videoReqCheckBox = content.findViewById(R.id.videoReqCheckBox);

            if(isChecked) {
                emailReportCheckBox.setVisibility(View.VISIBLE);
            } else {
                emailReportCheckBox.setVisibility(View.GONE);
            }
            // Both boxes start unchecked each time this dialog is built.
            videoReqCheckBox.setChecked(false);
            emailReportCheckBox.setChecked(false);
            setTextSizeOverDimen(emailReportCheckBox, false);

            // The form (missing when it could not be read) and its video flag may be null. Only
            // the text "True", in any case, shows the video checkbox.
            if(assessmentForm!=null && assessmentForm.getmVideoRequested()!=null
                    && assessmentForm.getmVideoRequested().equalsIgnoreCase("True"))
            {
                selected=true;
                videoReqCheckBox.setVisibility(View.VISIBLE);
                setTextSizeOverDimen(videoReqCheckBox, true);
                mOnClickListener.getVideoReqCheckBox(videoReqCheckBox);
            }
            // The listener always receives the report checkbox, even when it is hidden, but
            // receives the video checkbox only when it is shown, in both cases before the dialog
            // appears.
            mOnClickListener.getReportCheckBox(emailReportCheckBox);
            // With neither checkbox visible the dialog shows only its message.
            if(isChecked || selected)
            {
                dialog.setView(content);
            }
            dialog.show();
        }
    }


    @Override
    protected void onPreExecute() {
        // The spinner cannot be dismissed by back or an outside touch, and stays up until
        // onPostExecute dismisses it.
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Please wait...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    /**
     * Sets the checkbox text and white color, then picks a text size from screen density: 160 dpi
     * gets font_medium_small, 240 and 320 get font_DialogBox, and any other density keeps the
     * layout's size. dpWidth is only logged.
     */
    public void setTextSizeOverDimen(CheckBox checkBox, boolean isVideo) {
        DisplayMetrics displayMetrics=new DisplayMetrics();
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);

        float scaleFactor = mActivity.getResources().getDisplayMetrics().density;
        float dpWidth  = displayMetrics.widthPixels / scaleFactor;
        Log.e("Density-->",displayMetrics.densityDpi+" dpWidth-->"+dpWidth);
        checkBox.setTextColor(mActivity.getResources().getColor(R.color.white));

        if(!isVideo) {
            checkBox.setText(mActivity.getString(R.string.emailReportText));
        }else {
            checkBox.setText(mActivity.getString(R.string.videoRequest));
        }
        switch (displayMetrics.densityDpi) {
            case 160:
                checkBox.setTextSize(mActivity.getResources().getDimensionPixelSize(R.dimen.font_medium_small));
                break;
            case 240:
            case 320:
                checkBox.setTextSize(mActivity.getResources().getDimensionPixelSize(R.dimen.font_DialogBox));
                break;
        }
    }

    /**
     * Sends assessorId from the session's supervisor and assessmentFormID from the form stored in
     * the database. A failed form lookup or other exception before the call is reported and yields
     * an empty string, which onPostExecute treats as no privileges; a failed call itself yields
     * null.
     */
    @Override
    protected String doInBackground(Void... voids) {
        try {
            List<PropertyInfo> request = new ArrayList<>();

            PropertyInfo assessorProperty = new PropertyInfo();
            assessorProperty.setName("assessorId");
            assessorProperty.setValue(MainActivity.currentSession.getSupervisor_id());
            request.add(assessorProperty);


            PropertyInfo formProperty = new PropertyInfo();
            formProperty.setName("assessmentFormID");

            // Stored in the field rather than a local so generateDialog, on the UI thread, can
            // read the video flag after this returns.
            assessmentForm = AppDatabase.getInstance().getDao().findFormById(MainActivity.currentSession.getFormId());

            formProperty.setValue(assessmentForm.getAssessmentFormID());
            request.add(formProperty);
            try {
                response = new SoapHandler(context).callSoapMethod("http://service.example/GetAssessorPrivilages", "GetAssessorPrivilages", request);
            } catch (IOException | XmlPullParserException e) {
                FirebasePostException.POSTEXCEPTION(e);
            }
            return response;
        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        return "";
    }


    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        if (result != null) {
            // The part before the first comma is the trainer flag and the rest is the reporter
            // flag: "false,true" gives trainer false and reporter true, the reporter-only dialog;
            // "true,true,x" gives reporter "true,x", which matches neither word and falls to the
            // last branch.
            if (result.contains(",")) {
                reporter_privilege = result.substring(result.indexOf(",") + 1);
                trainer_privilege = result.substring(0, result.indexOf(","));
            }
        }
        generateDialog();
    }

    /**
     * Combines the dialog click callback with two hooks that receive the report and video
     * checkboxes while the last dialog is built.
     */
    public interface CheckBoxListener extends DialogInterface.OnClickListener {
        void getReportCheckBox(CheckBox reportChBox);
        void getVideoReqCheckBox(CheckBox videoReqChBox);
    }
}
