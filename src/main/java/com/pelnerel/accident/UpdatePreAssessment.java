/*
 * Builds an editable form for the supervisor details of the current assessment session
 * (MainActivity.currentSession) and saves it back. onCreate starts LoadDetailsTask, which copies
 * the field definitions from CategoryStore into the static supervisorDetailsData on a background
 * thread. Back on the main thread, the task may prefill a GPS position and then calls buildForm,
 * which adds one labelled row per definition to the container. Each input view carries its
 * SupervisorDetails as its tag, and the signature and map screens report back through
 * onActivityResult, which writes into those tags. The save button checks operator, vehicle and
 * route against the local database; saveAssessment then reads every tagged view back into the
 * session and stores the session before the activity finishes.
 */
package com.pelnerel.accident;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.pelnerel.accident.softobiz.model.Location;
import com.pelnerel.accident.softobiz.model.Person;
import com.pelnerel.accident.softobiz.model.SupervisorDetails;
import com.pelnerel.accident.softobiz.utilities.CommonClass;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;
import com.pelnerel.accident.softobiz.utilities.SaveAssessmentObjectToMemory;

import app.assessment.ui.LabelItem;
import ui.UpdateChoiceArrayAdapter;

import app.storage.AppDatabase;
import app.storage.CategoryStore;

import app.ui.DatePickerFragment;
import app.ui.TimePickerFragment;

import autocomplete.UpdatePersonWatcher;
import autocomplete.UpdateRouteWatcher;
import autocomplete.UpdateVehicleWatcher;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import view.generator.CustomCompleteView;

/*
* This class is for Filling up fields in Preassessment
* */
public class UpdatePreAssessment extends Activity {

    /**
     * Root layout that buildForm fills and that findViewByType and saveAssessment search; it holds
     * no rows until LoadDetailsTask has finished.
     */
    private LinearLayout container = null;
    /**
     * The driver_map text view. buildForm sets it, the last-location callback fills it only while
     * it is empty, and requestLocation's offline fallback overwrites it. With several driver_map
     * rows it refers to the last one built.
     */
    private TextView locationView;
    /*Request Id variable for identifying */
    public final int inkRequestCode = 7;
    /**
     * These request codes tell results apart in onActivityResult: inkRequestCode marks
     * InkInputActivity signatures and mapRequestCode marks MapDragActivity positions.
     */
    public final int mapRequestCode = 8;

    /**
     * Static, so it outlives a single instance of this activity. LoadDetailsTask replaces it with
     * a new list from the store. onActivityResult indexes it with the row index returned by the
     * signature screen, and its entries are the objects buildForm sets as view tags.
     */
    private static List<SupervisorDetails> supervisorDetailsData;

    /**
     * Shared date pattern (day, three-letter month in US English, four-digit year); parseCalendar
     * reads dates back with the same object, so displayed dates must keep this form.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);

    /**
     * Each autocomplete field in buildForm reassigns this, so after building it holds the adapter
     * of the last such field.
     */
    public ArrayAdapter<LabelItem> adapter;
    /**
     * Image bytes of the most recently loaded or returned signature; the click handler sends them
     * as "value" so the signature screen can show the current drawing.
     */
    private byte[] signature = null;
    /**
     * saveAssessment uses this to decide whether the ink field's image is stored or cleared. It
     * becomes true when the session already holds an image or a non-empty signature comes back,
     * and false when an empty one comes back.
     */
    public boolean signed = false;

    //Auto Complete View Fields
    public CustomCompleteView operatorView;
    /**
     * These autocomplete views stay null until buildForm creates a row of their type, which is why
     * the operators_name click handler checks operatorView before using it.
     */
    public CustomCompleteView lineView;
    /**
     * operatorField, vehicleField and routeField are looked up by detail type when save is
     * pressed. vehicleField and routeField are null when the form has no such row, and that skips
     * their checks.
     */
    private EditText operatorField;
    private EditText vehicleField;
    private EditText routeField;
    public CustomCompleteView vehicleView;
    public CustomCompleteView operatorNameView;

    /**
     * Set in onCreate and again by the driver_map click handler; requestLocation reads it for the
     * last known GPS fix when offline.
     */
    private LocationManager locationManager;

    /**
     * Set by buildForm to the phone_no field, which gets a phone keyboard.
     */
    public EditText phoneField;

    /**
     * Empty array over which every autocomplete adapter is created; the text watchers get the view
     * itself.
     */
    private LabelItem[] items = new LabelItem[]{};

    /**
     * Default preferences. They supply "isAssessor" as text, compared ignoring case with "True",
     * plus supervisorId and supervisorName for prefilling; a missing isAssessor counts as not an
     * assessor.
     */
    private SharedPreferences prefs;
    /**
     * Used once, in LoadDetailsTask, to ask for the last known position.
     */
    private FusedLocationProviderClient locationClient;
    private ProgressDialog progressDialog = null;

    /**
     * This method will flatten the view and child views
     *
     * @return List<View> : List of view
     */
    private ArrayList<View> flattenViews(View v) {

        // A leaf view yields a one-element list containing just itself.
        if (!(v instanceof ViewGroup)) {

            ArrayList<View> viewArrayList = new ArrayList<>();

            viewArrayList.add(v);

            return viewArrayList;
        }

        // For a group, each child adds the group itself followed by that child's own flattened
        // list. For example, a group G with leaf children A and B gives [G, A, G, B], and a group
        // with no children gives an empty list.
        ArrayList<View> result = new ArrayList<>();

        ViewGroup vg = (ViewGroup) v;


        if (vg != null) {

            for (int i = 0; i < vg.getChildCount(); i++) {

                View child = vg.getChildAt(i);

                ArrayList<View> viewArrayList = new ArrayList<>();

                viewArrayList.add(v);
                viewArrayList.addAll(flattenViews(child));

                result.addAll(viewArrayList);
            }
        }
        return result;
    }

    /**
     * This method will find View by Input Type
     *
     * @param layout    : View Against which find implemented
     * @param inputName : View Input Type
     * @return : Input view
     */

    private View findViewByType(ViewGroup layout, String inputName) {

        // Every view in the flattened list is flattened again, and the tag of each resulting view
        // is read as a SupervisorDetails; untagged views are skipped.
        List<View> viewList = flattenViews(layout);

        View v = null;

        for (int x = 0; x < viewList.size(); x++) {

            ArrayList<View> viewArrayList = flattenViews(viewList.get(x));

            for (int y = 0; y < viewArrayList.size(); y++) {

                SupervisorDetails details = (SupervisorDetails) viewArrayList.get(y).getTag();

                if (details != null) {

                    Log.e("details", details.getType());

                    // There is no break: the last view whose tag type matches inputName, ignoring
                    // case, is returned, or null when nothing matches.
                    if (details.getType().equalsIgnoreCase(inputName)) {

                        v = viewArrayList.get(y);

                    }
                }
            }
        }

        return v;
    }

    /**
     * This method will save the Assessment Object to local memory and to the application level static variable
     */
    private void saveAssessment() {

        ArrayList<SupervisorDetails> collectedDetails = new ArrayList<>();

        // The first element of the container's flattened list is the container itself when it has
        // children, so flattening it again walks the whole generated form.
        ArrayList<View> viewArrayList = flattenViews(flattenViews(container).get(0));

        for (int x = 0; x < viewArrayList.size(); x++) {

            // EditText is tested before TextView because EditText, and the autocomplete views
            // derived from it, are TextViews too; with the order reversed their values would go
            // through the TextView branch. Each EditText is expected to carry a tag, since
            // buildForm tags every input it creates.
            if (viewArrayList.get(x) instanceof EditText) {

                SupervisorDetails details = (SupervisorDetails) viewArrayList.get(x).getTag();

                details.setValue(((EditText) viewArrayList.get(x)).getText().toString());

                collectedDetails.add(details);

            } else if (viewArrayList.get(x) instanceof TextView) {

                SupervisorDetails details = (SupervisorDetails) viewArrayList.get(x).getTag();

                if (details != null) {

                    details.setValue(((TextView) viewArrayList.get(x)).getText().toString());

                    // A location row that has not had a map result in this screen takes the
                    // Location stored on the session's driver_map entry, so saving again keeps an
                    // earlier position; if several stored entries match, the last one wins.
                    if (details.getInput().equalsIgnoreCase("driver_map") && details.getLocation() == null) {

                        List<SupervisorDetails> storedDetails = MainActivity.currentSession.getSupervisorDetails();

                        for (SupervisorDetails detail : storedDetails) {

                            if (detail.getInput().equalsIgnoreCase("driver_map")) {

                                details.setLocation(detail.getLocation());

                            }
                        }
                    }

                    collectedDetails.add(details);

                }

            } else if (viewArrayList.get(x) instanceof ImageView) {

                SupervisorDetails details = (SupervisorDetails) viewArrayList.get(x).getTag();

                // The drawable is read as a bitmap and encoded as PNG, for which the quality value
                // has no effect. The bytes are kept only when signed is true; otherwise the
                // entry's image is set to null.
                Bitmap bitmap = ((BitmapDrawable) ((ImageView) viewArrayList.get(x)).getDrawable()).getBitmap();

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);

                Log.e("signDone", "" + signed);

                if (signed) {

                    details.setImage(outputStream.toByteArray());

                } else {

                    details.setImage(null);
                }

                collectedDetails.add(details);

            } else if (viewArrayList.get(x) instanceof Spinner) {

                SupervisorDetails details = (SupervisorDetails) viewArrayList.get(x).getTag();

                // Spinners store the text of the selected choice as the value.
                details.setValue(((Spinner) viewArrayList.get(x)).getSelectedItem().toString());

                collectedDetails.add(details);
            }
        }

        Log.e("detailsValueData>>", "" + collectedDetails.size());

        // The collected list replaces the session's details entirely, in the order the views were
        // walked.
        MainActivity.currentSession.setSupervisorDetails(collectedDetails);

        // saveData receives the session and its current object path; the path it returns is stored
        // on the session for the next save.
        String path = SaveAssessmentObjectToMemory.saveData(UpdatePreAssessment.this, MainActivity.currentSession, MainActivity.currentSession.getObject_path(), true);

        MainActivity.currentSession.setObject_path(path);

    }

    /**
     * This will return boolean : true if name is valid else false
     *
     * @param operator kind of entry (Operator, Vehicle or Route)
     * @param name     Field value
     * @return : True if name is valid else false
     */

    private boolean isValidEntry(String operator, String name) {

        // Any kind other than the three listed returns false; for these three the result is
        // whatever the database lookup reports for the exact text, including empty text.
        boolean validNameFlag = false;

        switch (operator) {

            case "Operator":

                validNameFlag = AppDatabase.getInstance().getDao().personExists(name);

                break;

            case "Vehicle":

                validNameFlag = AppDatabase.getInstance().getDao().vehicleExists(name);
                break;

            case "Route":

                validNameFlag = AppDatabase.getInstance().getDao().routeExists(name);
                break;
        }

        return validNameFlag;
    }

    /**
     * This method will populate field data in created Layout
     *
     * @param layout               : Container
     * @param supervisorDetailsData : List<SupervisorDetails>
     */

    private void buildForm(LinearLayout layout, final List<SupervisorDetails> supervisorDetailsData) {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // rowParams and halfParams split each row into a label half and a field half of equal
        // weight; the same LayoutParams objects are shared by every row.
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f);

        LinearLayout.LayoutParams halfParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams params_text = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams params_edit_text = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Larger screens get wider margins; MainActivity.isSmallScreen also chooses the
        // orientation in onCreate.
        if (!MainActivity.isSmallScreen) {

            rowParams.setMargins(30, 10, 30, 0);

            params_text.setMargins(20, 0, 0, 0);

            params_edit_text.setMargins(10, 0, 20, 0);

        } else {

            rowParams.setMargins(15, 10, 15, 0);

            params_text.setMargins(10, 0, 0, 0);

            params_edit_text.setMargins(10, 0, 10, 0);
        }

        // Saved values are read from the session by the same index i. When the session list is not
        // empty, it is expected to follow the order of supervisorDetailsData and to be at least as
        // long.
        for (int i = 0; i < supervisorDetailsData.size(); i++) {

            LinearLayout row = new LinearLayout(UpdatePreAssessment.this);

            row.setOrientation(LinearLayout.HORIZONTAL);

            row.setGravity(Gravity.CENTER_VERTICAL);

            row.setLayoutParams(rowParams);

            LinearLayout layout_label = new LinearLayout(UpdatePreAssessment.this);

            LinearLayout layout_field = new LinearLayout(UpdatePreAssessment.this);

            layout_label.setLayoutParams(halfParams);

            layout_field.setLayoutParams(halfParams);

            TextView textView = new TextView(this);

            textView.setTextSize(20);

            textView.setLayoutParams(params_text);

            textView.setText(supervisorDetailsData.get(i).getLabel());

            textView.setPadding(50, 20, 20, 20);

            layout_label.addView(textView);

            row.addView(layout_label);

            View v = null;

            // The input kind chooses the widget. A kind not handled here leaves v null, and that
            // definition gets no row.
            switch (supervisorDetailsData.get(i).getInput()) {

                case "text":

                // text and number share one branch. The EditText inflated here serves the id,
                // name, phone and plain-text cases, while the autocomplete cases build their own
                // view instead.
                case "number":
                    @SuppressLint("InflateParams") EditText et = (EditText) inflater.inflate(R.layout.edittext, null);

                    et.setTag(supervisorDetailsData.get(i));

                    et.setEms(10);

                    et.setLayoutParams(params_edit_text);

                    et.setGravity(Gravity.LEFT);

                    // Assessors see their own supervisor id, locked. Anyone else gets the PORTAL
                    // person, with field and label hidden. In both cases the person's id is
                    // written to the tag as pid, so findPersonByPno has to find a person for that
                    // number.
                    if (supervisorDetailsData.get(i).getType().equalsIgnoreCase("supervisor_id")) {

                        String isAssessor = prefs.getString("isAssessor", "false");

                        if (isAssessor.equalsIgnoreCase("True")) {

                            et.setText(prefs.getString("supervisorId", ""));

                            // The stored supervisorId, defaulting to empty text, is both shown and
                            // used to look up the person whose id goes into the tag.
                            Person person = AppDatabase.getInstance().getDao().findPersonByPno(prefs.getString("supervisorId", ""));

                            SupervisorDetails details = (SupervisorDetails) et.getTag();

                            details.setPid(person.getPerson_id());

                            et.setTag(details);

                            et.setEnabled(false);

                        } else {

                            et.setText("PORTAL");

                            Person person = AppDatabase.getInstance().getDao().findPersonByPno("PORTAL");

                            SupervisorDetails details = (SupervisorDetails) et.getTag();

                            details.setPid(person.getPerson_id());

                            et.setTag(details);
                            et.setVisibility(View.GONE);
                            layout_label.setVisibility(View.GONE);

                        }

                        v = et;

                    } else if (supervisorDetailsData.get(i).getType().equalsIgnoreCase("supervisor_name")) {

                        // Assessors get their stored name, locked, and no pid is set here. Others
                        // get the PORTAL person's first and last name joined by a space, together
                        // with its pid, and the row is hidden.
                        String isAssessor = prefs.getString("isAssessor", "false");

                        if (isAssessor.equalsIgnoreCase("True")) {

                            et.setText(prefs.getString("supervisorName", ""));

                            et.setEnabled(false);

                        } else {

                            Person person = AppDatabase.getInstance().getDao().findPersonByPno("PORTAL");
                            SupervisorDetails details = (SupervisorDetails) et.getTag();
                            details.setPid(person.getPerson_id());
                            et.setTag(details);
                            et.setText(person.getFirstName() + " " + person.getLastName());
                            et.setVisibility(View.GONE);
                            layout_label.setVisibility(View.GONE);

                        }

                        v = et;

                    } else if (supervisorDetailsData.get(i).getType().equalsIgnoreCase("operator_id")) {

                        operatorView = (CustomCompleteView) inflater.inflate(R.layout.auto_input_field, null);

                        operatorView.setTag(supervisorDetailsData.get(i));

                        operatorView.setLayoutParams(params_edit_text);

                        operatorView.setGravity(Gravity.LEFT);

                        // Restores the saved text and, unlike the other fields, replaces the tag
                        // with the session's own detail object, so saveAssessment updates that
                        // object.
                        if (!MainActivity.currentSession.getSupervisorDetails().isEmpty()) {

                            if (MainActivity.currentSession.getSupervisorDetails().get(i).getValue() != null) {

                                operatorView.setText(MainActivity.currentSession.getSupervisorDetails().get(i).getValue());

                                operatorView.setTag(MainActivity.currentSession.getSupervisorDetails().get(i));
                            }
                        }
                        String isAssessor = prefs.getString("isAssessor", "false");

                        // Only assessors may change the operator. For anyone else the field is
                        // disabled and gets no watcher or adapter.
                        if (!isAssessor.equalsIgnoreCase("True")) {

                            operatorView.setEnabled(false);

                        } else {

                            // Choosing a suggestion copies its displayed text into the field.
                            operatorView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                    TextView textView = (TextView) view;

                                    operatorView.setText(textView.getText().toString());

                                }
                            });

                            // UpdatePersonWatcher receives this view as its field; the adapter
                            // starts over the empty items array.
                            operatorView.addTextChangedListener(new UpdatePersonWatcher(UpdatePreAssessment.this, operatorView));

                            adapter = new UpdateChoiceArrayAdapter(UpdatePreAssessment.this, R.layout.custom_text_view, items);

                            operatorView.setAdapter(adapter);

                        }

                        v = operatorView;

                    } else if (supervisorDetailsData.get(i).getType().equalsIgnoreCase("operators_name")) {

                        // Built like operator_id, but the saved value is only shown as text and
                        // the tag stays the definition object.
                        operatorNameView = (CustomCompleteView) inflater.inflate(R.layout.auto_input_field, null);

                        operatorNameView.setTag(supervisorDetailsData.get(i));

                        operatorNameView.setLayoutParams(params_edit_text);

                        operatorNameView.setGravity(Gravity.LEFT);

                        if (!MainActivity.currentSession.getSupervisorDetails().isEmpty()) {

                            if (MainActivity.currentSession.getSupervisorDetails().get(i).getValue() != null) {

                                operatorNameView.setText(MainActivity.currentSession.getSupervisorDetails().get(i).getValue());

                            }
                        }
                        String isAssessor = prefs.getString("isAssessor", "false");

                        if (!isAssessor.equalsIgnoreCase("True")) {

                            operatorNameView.setEnabled(false);

                        } else {

                            operatorNameView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                    // A suggestion picked here goes into the operator_id field
                                    // when that row exists; this field gets the text only when
                                    // there is no operator row.
                                    TextView textView = (TextView) view;

                                    if (operatorView != null)

                                        operatorView.setText(textView.getText().toString());
                                    else
                                        operatorNameView.setText(textView.getText().toString());

                                }
                            });
                            operatorNameView.addTextChangedListener(new UpdatePersonWatcher(UpdatePreAssessment.this, operatorNameView));

                            adapter = new UpdateChoiceArrayAdapter(UpdatePreAssessment.this, R.layout.custom_text_view, items);

                            operatorNameView.setAdapter(adapter);

                        }

                        v = operatorNameView;

                    } else if (supervisorDetailsData.get(i).getType().equalsIgnoreCase("line")) {

                        // Unlike the operator fields, the route field is editable for everyone; it
                        // is checked against known routes on save.
                        lineView = (CustomCompleteView) inflater.inflate(R.layout.auto_input_field, null);

                        lineView.setTag(supervisorDetailsData.get(i));

                        lineView.setLayoutParams(params_edit_text);

                        lineView.setGravity(Gravity.LEFT);

                        if (!MainActivity.currentSession.getSupervisorDetails().isEmpty()) {

                            if (MainActivity.currentSession.getSupervisorDetails().get(i).getValue() != null) {

                                lineView.setText(MainActivity.currentSession.getSupervisorDetails().get(i).getValue());
                            }
                        }

                        lineView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                TextView textView = (TextView) view;

                                lineView.setText(textView.getText().toString());

                            }
                        });

                        lineView.addTextChangedListener(new UpdateRouteWatcher(UpdatePreAssessment.this, lineView));
                        adapter = new UpdateChoiceArrayAdapter(UpdatePreAssessment.this, R.layout.custom_text_view, items);

                        lineView.setAdapter(adapter);

                        v = lineView;

                    } else if (supervisorDetailsData.get(i).getType().equalsIgnoreCase("vehicle_name")) {

                        // Vehicle field, also editable for everyone, with UpdateVehicleWatcher
                        // handling typing.
                        vehicleView = (CustomCompleteView) inflater.inflate(R.layout.auto_input_field, null);

                        vehicleView.setTag(supervisorDetailsData.get(i));

                        vehicleView.setLayoutParams(params_edit_text);

                        vehicleView.setGravity(Gravity.LEFT);

                        if (!MainActivity.currentSession.getSupervisorDetails().isEmpty()) {

                            if (MainActivity.currentSession.getSupervisorDetails().get(i).getValue() != null) {

                                vehicleView.setText(MainActivity.currentSession.getSupervisorDetails().get(i).getValue());
                            }
                        }

                        vehicleView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                TextView textView = (TextView) view;

                                // Suggestions may carry extra text after a comma. Only the part
                                // before the first comma goes into the field, so "V12,Blue"
                                // becomes "V12".
                                if (textView.getText().toString().contains(",")) {

                                    String[] str_arr = textView.getText().toString().split(",");

                                    vehicleView.setText(str_arr[0]);


                                } else {

                                    vehicleView.setText(textView.getText().toString());

                                }


                            }
                        });


                        vehicleView.addTextChangedListener(new UpdateVehicleWatcher(UpdatePreAssessment.this, vehicleView));

                        adapter = new UpdateChoiceArrayAdapter(UpdatePreAssessment.this, R.layout.custom_text_view, items);

                        vehicleView.setAdapter(adapter);

                        v = vehicleView;

                    } else if (supervisorDetailsData.get(i).getType().equalsIgnoreCase("phone_no")) {

                        // Phone keyboard; the saved value is restored and the field is kept in
                        // phoneField.
                        et.setInputType(InputType.TYPE_CLASS_PHONE);

                        if (!MainActivity.currentSession.getSupervisorDetails().isEmpty()) {

                            if (MainActivity.currentSession.getSupervisorDetails().get(i).getValue() != null) {

                                et.setText(MainActivity.currentSession.getSupervisorDetails().get(i).getValue());

                            }
                        }

                        phoneField = et;

                        v = et;

                    } else

                    {

                        // Any other type becomes a spinner when fieldValues lists choices
                        // separated by commas, and a plain text field otherwise.
                        if (!supervisorDetailsData.get(i).getFieldValues().isEmpty()) {

                            Spinner spinner = (Spinner) inflater.inflate(R.layout.input_type_spinner, null);

                            spinner.setTag(supervisorDetailsData.get(i));

                            // Choices are split on commas without trimming, so "Yes, No" gives
                            // "Yes" and " No".
                            String[] strings = supervisorDetailsData.get(i).getFieldValues().split(",");

                            List<String> list = new ArrayList<>();

                            Collections.addAll(list, strings);

                            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(UpdatePreAssessment.this, R.layout.spinner_row, list);

                            spinner.setAdapter(spinnerAdapter);

                            // indexOf compares the saved value with each choice exactly and gives
                            // -1 when it is not among them.
                            int pos = list.indexOf(MainActivity.currentSession.getSupervisorDetails().get(i).getValue());

                            spinner.setSelection(pos);

                            v = spinner;

                        } else {

                            // This branch reads the session entry at i without first checking that
                            // the session list is non-empty.
                            if (MainActivity.currentSession.getSupervisorDetails().get(i).getValue() != null) {
                                et.setText(MainActivity.currentSession.getSupervisorDetails().get(i).getValue());
                            }

                            v = et;
                        }
                    }

                    break;

                case "ink":

                    // Signature field. The definition's image is shown first and is replaced by
                    // the session's image when that exists.
                    ImageView imageView = (ImageView) inflater.inflate(R.layout.image_view_field, null);

                    imageView.setLayoutParams(params_edit_text);

                    imageView.setTag(supervisorDetailsData.get(i));

                    if (supervisorDetailsData.get(i).getImage() != null) {

                        if (supervisorDetailsData.get(i).getImage().length != 0) {

                            signature = supervisorDetailsData.get(i).getImage();

                            CommonClass.setInkFieldBitmap(signature, imageView);
                        }
                    }


                    // Only a session image sets signed, so an image that exists only on the
                    // definition is cleared on save unless a new signature is drawn.
                    if (!MainActivity.currentSession.getSupervisorDetails().isEmpty()) {

                        if (MainActivity.currentSession.getSupervisorDetails().get(i).getImage() != null) {

                            signature = MainActivity.currentSession.getSupervisorDetails().get(i).getImage();

                            CommonClass.setInkFieldBitmap(signature, imageView);

                            signed = true;
                        }
                    }

                    // The row index is captured for the click handler; the signature screen sends
                    // it back as "tag", and onActivityResult uses it to find the entry in
                    // supervisorDetailsData.
                    final int inkIndex = i;

                    imageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // The signature screen gets the row index, the current signature bytes
                            // and the detail type; the type comes back as "detailType" so the
                            // right view can be redrawn.
                            Intent sign = new Intent(UpdatePreAssessment.this, InkInputActivity.class);

                            SupervisorDetails details = supervisorDetailsData.get(inkIndex);

                            sign.putExtra("tag", inkIndex);

                            sign.putExtra("value", signature);

                            sign.putExtra("detailType", details.getType());

                            startActivityForResult(sign, inkRequestCode);
                        }
                    });

                    v = imageView;

                    break;

                case "date":

                    // Date field, starting at today's date in dateFormat and replaced by the saved
                    // value when present.
                    final TextView dateView = (TextView) inflater.inflate(R.layout.details_text_view, null);

                    dateView.setLayoutParams(params_edit_text);

                    dateView.setTag(supervisorDetailsData.get(i));

                    dateView.setEms(10);

                    dateView.setText(dateFormat.format(new Date()));

                    if (!MainActivity.currentSession.getSupervisorDetails().isEmpty()) {

                        if (MainActivity.currentSession.getSupervisorDetails().get(i).getValue() != null) {

                            dateView.setText(MainActivity.currentSession.getSupervisorDetails().get(i).getValue());

                        }
                    }

                    dateView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            // The picker opens on the date shown; text that cannot be parsed falls
                            // back to the current date.
                            Calendar calendar = parseCalendar(dateView.getText().toString());

                            new DatePickerFragment(calendar, new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {

                                    // The deprecated Date constructor counts years from 1900 and
                                    // months from zero. The picker also gives a zero-based month,
                                    // so only the year needs year - 1900.
                                    String date = dateFormat.format(new Date(year - 1900, month, dayOfMonth));

                                    dateView.setText(date);
                                }
                            }).show(getFragmentManager(), "preAssessmentDatePicker");
                        }
                    });

                    v = dateView;

                    break;

                case "time":

                    final TextView timeView = (TextView) inflater.inflate(R.layout.textview_with_clock, null);

                    timeView.setLayoutParams(params_edit_text);

                    timeView.setTag(supervisorDetailsData.get(i));

                    timeView.setEms(10);

                    if (!MainActivity.currentSession.getSupervisorDetails().isEmpty()) {

                        if (MainActivity.currentSession.getSupervisorDetails().get(i).getValue() != null) {

                            timeView.setText(MainActivity.currentSession.getSupervisorDetails().get(i).getValue());

                        }
                    }

                    // Default to the current time when nothing was saved
                    if (timeView.getText().toString().isEmpty()) {

                        // "hh:mm a" is a 12-hour time with an AM/PM marker in the device locale;
                        // the date field, by contrast, always formats in US English.
                        timeView.setText(new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date()));
                    }

                    timeView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            new TimePickerFragment(new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {

                                    CommonClass.setTimeonView(timeView, hourOfDay, minute);
                                }
                            }).show(getFragmentManager(), "timePicker");
                        }
                    });

                    v = timeView;

                    break;

                case "driver_map":

                    // For this field the position is kept only as the view's text; applyLocation
                    // puts a Location object on a tag when the map screen returns.
                    locationView = (TextView) inflater.inflate(R.layout.textview_with_location, null);

                    locationView.setEms(10);

                    locationView.setLayoutParams(params_edit_text);

                    locationView.setGravity(Gravity.LEFT);

                    locationView.setTag(supervisorDetailsData.get(i));

                    v = locationView;

                    if (!MainActivity.currentSession.getSupervisorDetails().isEmpty()) {

                        if (MainActivity.currentSession.getSupervisorDetails().get(i).getValue() != null) {

                            locationView.setText(MainActivity.currentSession.getSupervisorDetails().get(i).getValue());

                        }
                    }

                    final int mapIndex = i;

                    // Each tap checks GPS first. With GPS off the user is sent to location
                    // settings and the map is not opened.
                    v.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                            if (!locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {

                                Toast.makeText(UpdatePreAssessment.this, "Please enable GPS  in your device", Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                                startActivity(intent);
                            } else {

                                requestLocation(mapIndex);

                            }

                        }
                    });
                    break;

            }

            // A row is attached only when a widget was built, so unhandled input kinds leave no
            // orphan label.
            if (v != null) {
                layout_field.addView(v);
                row.addView(layout_field);
                layout.addView(row);
            }
        }

        // The save button comes after all rows and runs the checks below.
        Button btnSave=new Button(this);

        buttonParams.setMargins(0,50,50,0);

        btnSave.setLayoutParams(buttonParams);

        btnSave.setText(R.string.updateAssessment);

        btnSave.setPadding(20,15,20,15);

        btnSave.setBackgroundResource(R.drawable.button_drawable);

        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The three fields are looked up by detail type when the button is tapped. A
                // missing vehicle or route row gives null and skips that check, but an operator_id
                // row has to exist, because its text is read without a null check.
                operatorField = (AutoCompleteTextView) findViewByType(container, "operator_id");

                vehicleField = (AutoCompleteTextView) findViewByType(container, "vehicle_name");

                routeField = (AutoCompleteTextView) findViewByType(container, "line");


                // Checks run in order: operator present, operator known, vehicle known, route
                // known. The first failure focuses that field, shows an error and stops; the form
                // is saved and closed only when all checks pass.
                if (operatorField.getText().toString().isEmpty()) {

                    operatorField.requestFocus();

                    operatorField.setError("Field Required");

                } else {

                    boolean operatorAvbl = isValidEntry("Operator", operatorField.getText().toString());


                    if (!operatorAvbl) {

                        operatorField.requestFocus();

                        operatorField.setError("Invalid Operator");

                    } else {

                        // An empty vehicle or route is still looked up, so it passes only when the
                        // database lookup accepts empty text.
                        if (vehicleField != null) {

                            boolean vehicleAvbl = isValidEntry("Vehicle", vehicleField.getText().toString());

                            if (!vehicleAvbl) {
                                vehicleField.requestFocus();
                                vehicleField.setError("Invalid Vehicle");
                                return;
                            }
                        }

                        if (routeField != null) {
                            boolean routeAvbl = isValidEntry("Route", routeField.getText().toString());
                            if (!routeAvbl) {
                                routeField.requestFocus();
                                routeField.setError("Invalid Route");
                                return;
                            }
                        }

                            // saveAssessment writes the session before finish closes the screen.
                            saveAssessment();

                            finish();
                        }
                    }
            }
        });
        layout.addView(btnSave);
    }


    /**
     * Returns a calendar on the date in dateText, keeping the current time of day. Null or empty
     * text, or text not in dd-MMM-yyyy, gives the current date and time, and a parse failure is
     * reported through FirebasePostException.
     */
    private Calendar parseCalendar(String dateText) {

        Calendar cal = Calendar.getInstance();

        if (dateText != null && !dateText.isEmpty()) {

            try {
                Date date = dateFormat.parse(dateText);

                // getYear counts from 1900, so 1900 is added back; getMonth is zero-based, like
                // Calendar's month field.
                cal.set(date.getYear() + 1900, date.getMonth(), date.getDate());

                return cal;

            } catch (ParseException e) {

                FirebasePostException.POSTEXCEPTION(e);
            }
        }
        return cal;
    }

    /**
     * This will open MapDragActivity.class to locate driver location
     *
     * @param i : tag id
     */

    @SuppressLint("MissingPermission")
    private void requestLocation(int i) {

        // An exception thrown during this check is reported, and the method then goes on to the
        // GPS check as if online.
        try {

            // Without internet the map screen is not opened. The last known GPS fix, when there is
            // one, is written into locationView as "latitude,longitude", and the method returns.
            if (!CommonClass.checkInternet(UpdatePreAssessment.this)) {

                Toast.makeText(UpdatePreAssessment.this, "Please Check Internet Connection", Toast.LENGTH_LONG).show();

                if (locationManager != null && locationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER) != null) {

                    locationView.setText(locationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER).getLatitude() + "," + locationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER).getLongitude());

                }

                return;
            }

        } catch (Exception e) {

            FirebasePostException.POSTEXCEPTION(e);

        }

        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // With GPS off the user is sent to location settings. Otherwise MapDragActivity opens with
        // the row index as "tag", and its result arrives in onActivityResult under mapRequestCode.
        if (!manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {

            Toast.makeText(UpdatePreAssessment.this, "Please enable GPS  in your device", Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

            startActivity(intent);

        } else {

            Intent map = new Intent(UpdatePreAssessment.this, MapDragActivity.class);

            map.putExtra("tag", i);

            startActivityForResult(map, mapRequestCode);
        }
    }

    /**
     * This method will save other SupervisorDetails lat,long and set view text
     *
     * @param requestCode: requestCode
     * @param resultCode   : resultCode
     * @param data         : Intent Data
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result changes nothing, and among the other result codes only RESULT_OK is
        // handled.
        if (resultCode == RESULT_CANCELED)
            return;

        switch (resultCode) {

            case (RESULT_OK):

                View dstView = null;

                // A map result needs its Intent; a missing "tag" extra reads as 0.
                if (requestCode == mapRequestCode && data != null) {

                    String address = data.getStringExtra("address");
                    String lat = data.getStringExtra("latitude");
                    String lng = data.getStringExtra("longitude");
                    int position = data.getIntExtra("tag", 0);

                    applyLocation(position, address, lat, lng);

                } else if (requestCode == inkRequestCode) {

                    // The signature screen returns the image bytes and the row index; a missing
                    // index reads as -1 and fails the range check.
                    byte[] byteImage = data.getByteArrayExtra("signature");

                    int tag = data.getIntExtra("tag", -1);

                    // Only a non-empty image whose index lies inside supervisorDetailsData is
                    // stored, redrawn and marks the form as signed.
                    if (byteImage.length != 0 && (tag >= 0 && tag < supervisorDetailsData.size())) {

                        // This entry is the same object as the ink view's tag. The view of the
                        // returned detail type is redrawn.
                        supervisorDetailsData.get(tag).setImage(byteImage);
                        signature = byteImage;

                        // The view is found by the detail type the signature screen echoes back,
                        // which has to match the ink row's tag type.
                        dstView = findViewByType(container, data.getStringExtra("detailType"));

                        signed = true;

                    } else {

                        Toast.makeText(UpdatePreAssessment.this, "No Sign Image", Toast.LENGTH_SHORT).show();

                        // Otherwise the entry's image becomes the returned bytes and signed is
                        // cleared, so saveAssessment stores no image for it.
                        supervisorDetailsData.get(tag).setImage(byteImage);

                        signed = false;

                    }

                    CommonClass.setInkFieldBitmap(byteImage, dstView);
                }
        }
    }

    /**
     * This method create Layout of Preassessment
     *
     * @param savedInstanceState : saved state
     */
    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {

        // Views, services and preferences are set up before LoadDetailsTask starts, because its
        // onPostExecute uses container, locationClient, locationManager and prefs.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preassessment_activity);

        locationClient = LocationServices.getFusedLocationProviderClient(UpdatePreAssessment.this);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        container = findViewById(R.id.lyt_container);

        TextView textViewAssessmentFormName=findViewById(R.id.textViewAssessmentFormName);

        // The title is the form name taken from the session.
        textViewAssessmentFormName.setText(MainActivity.currentSession.getFormName());

        // The form is built asynchronously, and until onPostExecute runs the container has no
        // rows.
        new LoadDetailsTask().execute();

        // Orientation follows screen size: landscape for larger screens and portrait for small
        // ones, to match the margins chosen in buildForm.
        if (!MainActivity.isSmallScreen) {

            // in landscape
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        } else {

            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 0 is handled. Granting the first permission opens AssessmentActivity
        // and closes this screen; denial only shows a toast.
        switch (requestCode) {
            case 0: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent assessment=new Intent(UpdatePreAssessment.this, AssessmentActivity.class);
                    startActivity(assessment);
                    finish();
                }else {
                    // permission denied
                    Toast.makeText(UpdatePreAssessment.this, "Map will not work!!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * This method will find location tag view and set the lat & long
     *
     * @param position : tag passed back by the map screen
     * @param address  : Address of Location
     * @param lat      : Latitude
     * @param lng      : Longitude
     */
    public void applyLocation(int position, String address, String lat, String lng) {

        TextView locationField;

        // The row is found by the type "driver_loc" and has to exist, because its text and tag are
        // written without a null check.
        locationField = (TextView) findViewByType(container, "driver_loc");

        Location location = new Location();

        // Coordinates are stored as given; String.valueOf turns a null argument into the text
        // "null".
        location.setLatitute(String.valueOf(lat));

        location.setLongitute(String.valueOf(lng));


        // address must be non-null. The text "null" counts as no address, and then the coordinates are
        // used, as in "12.5,77.25".
        if (!address.equals("null")) {
            locationField.setText(address);
            location.setAddress(address);
        } else {
            location.setAddress(lat + "," + lng);
            locationField.setText(lat + "," + lng);
        }

        // The tag is the SupervisorDetails set by buildForm. Giving it a Location makes
        // saveAssessment keep this position instead of copying the session's stored one.
        SupervisorDetails details = (SupervisorDetails) locationField.getTag();

        details.setLocation(location);

        locationField.setTag(details);

    }

    /**
     * This AsyncTask will be used to load details on seperate thread
     */
    private class LoadDetailsTask extends AsyncTask<String, Void, List<SupervisorDetails>> {

        /**
         * This is Call first for doing tasks and return result
         *
         * @param strings : String
         * @return results to be passed from perform task to post execution phase
         */
        @Override
        protected List<SupervisorDetails> doInBackground(String... strings) {

            try {

                // A new list is built from the store's collection. If that fails, the error is
                // reported and the earlier static value, which may be null, is returned;
                // onPostExecute treats null as a missing response.
                supervisorDetailsData = new ArrayList<>(CategoryStore.instance.getSupervisorDetailsCollection());

            } catch (Exception e) {

                FirebasePostException.POSTEXCEPTION(e);

            }
            return supervisorDetailsData;
        }

        /**
         * @param supervisorDetails : List of Supervisor Details
         */
        @SuppressLint("MissingPermission")
        @Override
        protected void onPostExecute(List<SupervisorDetails> supervisorDetails) {

            super.onPostExecute(supervisorDetails);

            try {

                if (supervisorDetails != null) {

                    // Only the first driver_map definition triggers a location request; the break
                    // stops the scan there.
                    for (SupervisorDetails details : supervisorDetails) {

                        if (details.getInput().equalsIgnoreCase("driver_map")) {

                            // The last known position comes back later on the main thread. It is
                            // written as "latitude,longitude" only when locationView exists and is
                            // still empty, so a saved value is not overwritten.
                            locationClient.getLastLocation().addOnCompleteListener(UpdatePreAssessment.this, new OnCompleteListener<android.location.Location>() {
                                @Override
                                public void onComplete(@NonNull Task<android.location.Location> task) {
                                    if (task.isSuccessful() && task.getResult() != null) {

                                        String latitude = task.getResult().getLatitude() + "";
                                        String longitude = task.getResult().getLongitude() + "";

                                        if (locationView != null && locationView.getText().toString().isEmpty())
                                            locationView.setText(latitude + "," + longitude);

                                        if (progressDialog != null) {

                                            progressDialog.dismiss();
                                        }
                                    } else {

                                        // A failed or empty result is only logged, and the field
                                        // keeps whatever text it has.
                                        Log.w("PreAssessement", "getLastLocation:exception", task.getException());

                                    }
                                }
                            });

                            // Independently of the request, a disabled GPS provider sends the user
                            // to location settings.
                            if (locationManager != null && !locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {

                                Toast.makeText(UpdatePreAssessment.this, "Please enable GPS  in your device", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }

                            break;
                        }
                    }

                    // The form is built after the location request is queued, so the callback
                    // normally finds locationView already created.
                    buildForm(container, supervisorDetails);

                } else
                    Toast.makeText(UpdatePreAssessment.this, "Response Null from DB", Toast.LENGTH_SHORT).show();


            } catch (Exception e) {

                // Any exception while building is reported, and the container keeps whatever rows
                // were added before it.
                FirebasePostException.POSTEXCEPTION(e);

            }
        }
    }
}
