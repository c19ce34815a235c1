/*
 * Builds a pre-assessment form at runtime from the current category's SupervisorDetails, checks
 * its key entries, and passes the filled list on to the assessment screen. onCreate requests
 * permissions and starts LoadDetailsTask, which copies the details on a worker thread; its
 * onPostExecute may start a last-known-location lookup and then calls buildForm to add one
 * labelled row per detail plus a Start button. Each input view carries its SupervisorDetails as
 * its tag, which is how findFieldByType and collectSupervisorDetails later find fields and write
 * values back into the same objects. Signature and map screens report back through
 * onActivityResult by request code. Start checks operator, vehicle and route against the local
 * database before proceedToAssessment stores the details on MainActivity.currentSession and opens
 * AssessmentActivity.
 */
package com.pelnerel.accident;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.pelnerel.accident.softobiz.model.Location;
import com.pelnerel.accident.softobiz.model.Person;
import com.pelnerel.accident.softobiz.model.SupervisorDetails;
import com.pelnerel.accident.softobiz.utilities.CommonClass;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;

import autocomplete.PersonAutoCompleteWatcher;
import autocomplete.RouteAutoCompleteWatcher;
import autocomplete.VehicleAutoCompleteWatcher;

import app.assessment.ui.ChoiceArrayAdapter;
import app.assessment.ui.LabelItem;

import app.storage.AppDatabase;
import app.storage.CategoryStore;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.ui.DatePickerFragment;
import app.ui.TimePickerFragment;

import view.generator.CustomCompleteView;

/**
 * The suppressions cover the newer-API calls made from this activity and the fixed orientation it
 * requests in onResume.
 */
@SuppressLint({"NewApi", "SourceLockedOrientationActivity"})

public class PreAssessment extends Activity {


    // One static formatter both writes date fields and parses them back in calendarFromDate, so
    // display and parsing cannot drift apart. Its pattern is a two-digit day, an English short
    // month name and a four-digit year. SimpleDateFormat is not synchronized; here it is only used
    // from UI-thread code: buildForm, click handlers and picker callbacks.
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "dd-MMM-yyyy", Locale.US);
    // These request codes tag startActivityForResult calls and are matched in onActivityResult.
    // They can be switch labels there because a final field with a constant initializer is a
    // compile-time constant.
    public final int signRequestCode = 7;
    public final int mapRequestCode = 8;
    // Set in buildForm to the row whose type is phone_no, after that row is switched to a phone
    // keypad; it stays null when no such row exists.
    public EditText phoneField;
    // Each autocomplete field built in buildForm replaces this with a new adapter over
    // suggestions, so after the form is built it holds the adapter of the last such field.
    public ArrayAdapter<LabelItem> suggestionAdapter;
    // Each of these is assigned only when a row of the matching type is built, and is null
    // otherwise; onOperatorNameSelected relies on operatorIdView being null when the form has no
    // operator_id row.
    public CustomCompleteView operatorIdView, operatorNameView;
    public CustomCompleteView vehicleNameView;
    public CustomCompleteView lineView;
    // signed becomes true only when onActivityResult accepts a non-empty signature. When
    // hasInkField is set, Start refuses to continue while signed is false, and
    // collectSupervisorDetails stores an image only when signed is true.
    public boolean signed;
    public boolean hasInkField;
    // Copied from the map screen's result and written onto the location detail as the string
    // "True" or "False" by updateLocation.
    boolean addressUpdated;
    // True when both fine and coarse location were granted at onCreate, or as later set by
    // onRequestPermissionsResult. It decides whether the location field opens the map and whether
    // proceedToAssessment asks for permission again.
    private boolean locationPermitted;
    private FusedLocationProviderClient fusedLocationClient;
    private EditText operatorField;
    private EditText vehicleField;
    private EditText routeField;
    private SharedPreferences preferences;
    // The lyt_container layout that receives every form row and the Start button; it is assigned
    // in onCreate before LoadDetailsTask starts.
    private LinearLayout container = null;
    // Static, so it outlives any single instance of the activity. LoadDetailsTask fills it, and
    // the ink click handler and onActivityResult index into it by row position. buildForm's
    // parameter of the same name shadows it.
    private static List<SupervisorDetails> supervisorDetails;
    // Holds the image preloaded into an ink field, or the last signature accepted by
    // onActivityResult. The ink click handler reads it when clicked and sends it to
    // InkInputActivity.
    private byte[] signatureBytes = null;
    // The view built for a driver_map row. Start only checks for an empty location when it is
    // non-null, and openMap and the last-location callback write coordinates into it.
    private TextView locationField;
    private LocationManager locationManager;
    private ProgressDialog progressDialog;

    // Every autocomplete adapter starts over this empty array.
    private LabelItem[] suggestions = new LabelItem[0];

    // Only ever set to true, by NetworkCheckTask. The last-location callback writes raw
    // coordinates into the location field only while this is still false.
    private boolean connected = false;


    // Adds one horizontal row per detail: a label on the left and, on the right, an input chosen
    // first by getInput() and then, for text and number rows, by getType(). Every input is tagged
    // with its own SupervisorDetails object, so values typed later can be read back into that
    // object. After the loop a Start button runs the checks and hands off to proceedToAssessment.
    private void buildForm(LinearLayout container, List<SupervisorDetails> supervisorDetails) {

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // The row uses the full width with weight 2, and both halves use weight 1, so the label
        // side and the input side each take half of the row.
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 2);
        LinearLayout.LayoutParams halfParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams layoutParamsTextViewLabel = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Small screens get narrower outer margins, 15 instead of 30, and tighter label and field
        // margins; everything else is the same for both sizes.
        if (MainActivity.isSmallScreen) {
            rowParams.setMargins(15, 10, 15, 0);
            layoutParamsTextViewLabel.setMargins(10, 0, 0, 0);
            fieldParams.setMargins(10, 0, 10, 0);
        } else {
            rowParams.setMargins(30, 10, 30, 0);
            layoutParamsTextViewLabel.setMargins(20, 0, 0, 0);
            fieldParams.setMargins(10, 0, 20, 0);
        }

        // Rows are added in list order. A detail whose input value matches no case leaves
        // fieldView null, so it produces no row.
        for (int i = 0; i < supervisorDetails.size(); i++) {

            // Initiate layout
            LinearLayout linearLayoutForOuterLayout = new LinearLayout(
                    PreAssessment.this);
            linearLayoutForOuterLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayoutForOuterLayout.setGravity(Gravity.CENTER_VERTICAL);

            linearLayoutForOuterLayout.setLayoutParams(rowParams);

            LinearLayout leftLayout = new LinearLayout(PreAssessment.this);
            LinearLayout rightLayout = new LinearLayout(PreAssessment.this);

            leftLayout.setLayoutParams(halfParams);
            rightLayout.setLayoutParams(halfParams);

            // Setting up Label on left
            TextView tvLabel = new TextView(PreAssessment.this);
            // The label has no tag, so tag-based lookups and collectSupervisorDetails skip it.
            tvLabel.setTextSize(20);
            tvLabel.setLayoutParams(layoutParamsTextViewLabel);
            tvLabel.setText(supervisorDetails.get(i).getLabel());
            tvLabel.setPadding(50, 20, 20, 20);
            leftLayout.addView(tvLabel);
            linearLayoutForOuterLayout.addView(leftLayout);

            // Input view for the right side; rows without one are not added
            View fieldView = null;

            // Java switches on strings by exact, case-sensitive match, so an input such as "Text"
            // matches none of the cases.
            switch (supervisorDetails.get(i).getInput()) {

                // The EditText is inflated before the type is known. Types that build an
                // autocomplete field or a spinner leave it unused.
                case "text":
                case "number":

                    final EditText editText = (EditText) inflater.inflate(
                            R.layout.edittext, null);
                    editText.setTag(supervisorDetails.get(i));
                    editText.setEms(10);
                    editText.setLayoutParams(fieldParams);
                    editText.setGravity(Gravity.LEFT);
                    // For an assessor, the row shows the stored supervisorId read-only, and the
                    // row's pid is the id of the person found by that number. For anyone else the
                    // fixed "PORTAL" person is used, and both the field and its label are hidden.
                    if (supervisorDetails.get(i).getType().equalsIgnoreCase("supervisor_id")) {
                        if (preferences.getString("isAssessor", "false").equalsIgnoreCase("True")) {
                            editText.setText(preferences.getString("supervisorId", ""));
                            Person person = AppDatabase.getInstance().getAccidentDbHelper().findPersonByPno(preferences.getString("supervisorId", ""));
                            // getTag returns the same SupervisorDetails instance that sits in the
                            // list, so setPid changes the list entry itself.
                            SupervisorDetails taggedDetails = (SupervisorDetails) editText
                                    .getTag();
                            taggedDetails.setPid(person.getPerson_id());
                            editText.setTag(taggedDetails);
                            editText.setEnabled(false);
                        }else {
                            // A GONE view stays in the container with its tag, so
                            // collectSupervisorDetails still collects "PORTAL" as this row's
                            // value.
                            editText.setText("PORTAL");
                            Person person = AppDatabase.getInstance().getAccidentDbHelper().findPersonByPno("PORTAL");
                            SupervisorDetails taggedDetails = (SupervisorDetails) editText
                                    .getTag();
                            taggedDetails.setPid(person.getPerson_id());
                            editText.setTag(taggedDetails);
                            editText.setVisibility(View.GONE);
                            leftLayout.setVisibility(View.GONE);

                        }
                        fieldView = editText;
                    } else if (supervisorDetails.get(i).getType().equalsIgnoreCase("supervisor_name")) {
                        if (preferences.getString("isAssessor", "false").equalsIgnoreCase("True")) {
                            editText.setText(preferences.getString("supervisorName", ""));
                            editText.setEnabled(false);
                        }else {
                            Person person = AppDatabase.getInstance().getAccidentDbHelper().findPersonByPno("PORTAL");
                            SupervisorDetails taggedDetails = (SupervisorDetails) editText
                                    .getTag();
                            taggedDetails.setPid(person.getPerson_id());
                            editText.setTag(taggedDetails);
                            editText.setText(person.getFirstName() + " " + person.getLastName());
                            editText.setVisibility(View.GONE);
                            leftLayout.setVisibility(View.GONE);
                        }
                        fieldView = editText;
                    } else if (supervisorDetails.get(i).getType().equalsIgnoreCase("operator_id")) {
                        operatorIdView = (CustomCompleteView) inflater
                                .inflate(R.layout.auto_input_field, null);
                        operatorIdView.setTag(supervisorDetails.get(i));
                        operatorIdView.setLayoutParams(fieldParams);
                        operatorIdView.setGravity(Gravity.LEFT);
                        // isAssessor is kept as a string. It is compared case-insensitively to
                        // "True", and a missing value defaults to "false", which takes this
                        // branch.
                        if (!preferences.getString("isAssessor", "false").equalsIgnoreCase("True")) {
                            operatorIdView.setText(preferences.getString("supervisorId", ""));
                            operatorIdView.setEnabled(false);

                        } else {


                            operatorIdView
                                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent,
                                                                View view, int position, long id) {
                                            onOperatorSelected(parent, view, position, id);
                                        }
                                    });

                            suggestionAdapter = new ChoiceArrayAdapter(
                                    this, R.layout.custom_text_view, suggestions);

                            // PersonAutoCompleteWatcher receives this activity and the field. The
                            // field's adapter starts from the empty suggestions array.
                            operatorIdView
                                    .addTextChangedListener(new PersonAutoCompleteWatcher(this,
                                            operatorIdView));
                            operatorIdView.setAdapter(suggestionAdapter);

                        }

                        fieldView = operatorIdView;
                    } else if (supervisorDetails.get(i).getType().equalsIgnoreCase("operators_name")) {
                        operatorNameView = (CustomCompleteView) inflater
                                .inflate(R.layout.auto_input_field, null);
                        operatorNameView.setTag(supervisorDetails.get(i));
                        operatorNameView.setLayoutParams(fieldParams);
                        operatorNameView.setGravity(Gravity.LEFT);
                        if (!preferences.getString("isAssessor", "false").equalsIgnoreCase("True")) {
                            operatorNameView.setText(preferences.getString("supervisorName", ""));
                            operatorNameView.setEnabled(false);

                        } else {

                            operatorNameView
                                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent,
                                                                View view, int position, long id) {
                                            onOperatorNameSelected(parent, view, position, id);
                                        }
                                    });
                            operatorNameView
                                    .addTextChangedListener(new PersonAutoCompleteWatcher(this, operatorNameView));

                            suggestionAdapter = new ChoiceArrayAdapter(
                                    this, R.layout.custom_text_view, suggestions);
                            operatorNameView
                                    .setAdapter(suggestionAdapter);

                        }

                        fieldView = operatorNameView;
                    } else if (supervisorDetails.get(i).getType().equalsIgnoreCase("vehicle_name")) {
                        try {
                            vehicleNameView = (CustomCompleteView) inflater
                                    .inflate(R.layout.auto_input_field, null);
                            vehicleNameView.setTag(supervisorDetails.get(i));
                            vehicleNameView.setLayoutParams(fieldParams);
                            vehicleNameView.setGravity(Gravity.LEFT);

                            vehicleNameView
                                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent,
                                                                View v, int position, long id) {
                                            onVehicleSelected(parent, v, position, id);
                                        }
                                    });

                            fieldView = vehicleNameView;


                            vehicleNameView
                                    .addTextChangedListener(new VehicleAutoCompleteWatcher(this,
                                            vehicleNameView));

                            suggestionAdapter = new ChoiceArrayAdapter(this, R.layout.custom_text_view, suggestions);

                            vehicleNameView
                                    .setAdapter(suggestionAdapter);
                        } catch (Exception e) {
                            FirebasePostException.POSTEXCEPTION(e);
                        }
                    } else if (supervisorDetails.get(i).getType().equalsIgnoreCase("line")) {
                        try {

                            lineView = (CustomCompleteView) inflater
                                    .inflate(R.layout.auto_input_field, null);
                            lineView.setTag(supervisorDetails.get(i));
                            lineView.setLayoutParams(fieldParams);
                            lineView.setGravity(Gravity.LEFT);

                            lineView
                                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent,
                                                                View view, int position, long id) {
                                            TextView clickedView = (TextView) view;
                                            lineView.setText(clickedView.getText().toString());
                                        }
                                    });

                            fieldView = lineView;
                            lineView
                                    .addTextChangedListener(new RouteAutoCompleteWatcher(this,
                                            lineView));

                            suggestionAdapter = new ChoiceArrayAdapter(
                                    this, R.layout.custom_text_view, suggestions);

                            lineView
                                    .setAdapter(suggestionAdapter);
                        } catch (Exception e) {
                            FirebasePostException.POSTEXCEPTION(e);
                        }
                    } else if (supervisorDetails.get(i).getType().equalsIgnoreCase("phone_no")) {
                        editText.setInputType(InputType.TYPE_CLASS_PHONE);

                        phoneField = editText;
                        fieldView = editText;
                    } else {
                        // Any other type with a non-empty option list becomes a spinner. The list
                        // is split on commas without trimming, so "Yes,No" gives the entries "Yes"
                        // and "No", while "Yes, No" gives " No" with a leading space. With no
                        // options the row stays a plain text field.
                        if (!supervisorDetails.get(i).getFieldValues().isEmpty()) {
                            Spinner spinnerType = (Spinner) inflater.inflate(R.layout.input_type_spinner, null);
                            fieldView = spinnerType;
                            spinnerType.setTag(supervisorDetails.get(i));

                            String options = supervisorDetails.get(i).getFieldValues();
                            List<String> values = new ArrayList<String>();
                            Collections.addAll(values, options.split(","));
                            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>
                                    (this, R.layout.spinner_row, values);

                            spinnerType.setAdapter(spinnerAdapter);
                        } else {
                            fieldView = editText;
                        }
                    }

                    break;

                // Ink rows show a tappable image. If the detail already has image bytes they are
                // drawn into the view, and hasInkField makes Start require a new signature.
                case "ink":
                    ImageView imageView = (ImageView) inflater.inflate(R.layout.image_view_field, null);
                    fieldView = imageView;

                    imageView.setLayoutParams(fieldParams);

                    imageView.setTag(supervisorDetails.get(i));
                    hasInkField = true;
                    if (supervisorDetails.get(i).getImage() != null && supervisorDetails.get(i).getImage().length != 0) {
                        signatureBytes = supervisorDetails.get(i).getImage();
                        CommonClass.setInkFieldBitmap(signatureBytes, imageView);
                    }
                    // The loop index is copied into a final local so the click handler can capture
                    // it. That index is sent as "tag" and comes back from InkInputActivity to say
                    // which detail to update.
                    final int position = i;

                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(PreAssessment.this,
                                    InkInputActivity.class);
                            intent.putExtra("tag", position);
                            // signatureBytes is read when the view is clicked, so the signature
                            // screen receives the latest accepted signature, not the value present
                            // when the form was built.
                            intent.putExtra("value", signatureBytes);
                            intent.putExtra("detailType", supervisorDetails.get(position).getType());
                            startActivityForResult(intent, signRequestCode);
                        }
                    });

                    break;

                // Date rows default to today. A click parses the current text back into a Calendar
                // so the picker opens on the date already shown.
                case "date":
                    final TextView dateView = (TextView) inflater.inflate(R.layout.details_text_view, null);
                    fieldView = dateView;
                    dateView.setLayoutParams(fieldParams);
                    dateView.setTag(supervisorDetails.get(i));
                    dateView.setText(dateFormat.format(new Date()));

                    dateView.setOnClickListener(new OnClickListener() {
                        // The deprecated Date constructor takes years since 1900 and a zero-based
                        // month, which matches the picker's month; subtracting 1900 gives the
                        // picker's year back when formatted.
                        private void updateDate(TextView view, DatePicker picker, int year, int month, int day) {
                            Date date = new Date(year - 1900, month, day);
                            view.setText(dateFormat.format(date));
                        }

                        @Override
                        public void onClick(View v) {
                            // When the shown text cannot be parsed, calendarFromDate falls back to
                            // now, so the picker still opens.
                            Calendar calendar = calendarFromDate(dateView.getText().toString());

                            DatePickerFragment fragment = new DatePickerFragment(calendar,
                                    (picker, year, month, day) -> updateDate(dateView, picker, year, month, day));
                            fragment.show(getFragmentManager(), "preAssessmentDatePicker");
                        }
                    });

                    break;

                // Time rows start at the current time in 12-hour form with an AM/PM marker. A pick
                // is written back through CommonClass.setTimeonView.
                case "time":
                    final TextView timeView = (TextView) inflater.inflate(R.layout.textview_with_clock, null);
                    fieldView = timeView;
                    timeView.setLayoutParams(fieldParams);
                    timeView.setTag(supervisorDetails.get(i));
                    timeView.setEms(10);
                    SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.US);
                    timeView.setText(format.format(new Date()));

                    timeView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            new TimePickerFragment(new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hour, int minute) {
                                    CommonClass.setTimeonView(timeView, hour, minute);
                                }
                            }).show(getFragmentManager(), "timePicker");
                        }
                    });

                    break;

                // Location rows start empty. On click, when permission is held and GPS is on, the
                // map screen opens. GPS off sends the user to location settings. Without
                // permission, API 23 and later devices ask for fine location under code 101.
                case "driver_map":

                    locationField = (TextView) inflater.inflate(R.layout.textview_with_location, null);
                    locationField.setEms(10);
                    locationField.setLayoutParams(fieldParams);
                    locationField.setGravity(Gravity.LEFT);
                    locationField.setTag(supervisorDetails.get(i));
                    fieldView = locationField;
                    final int locationPosition = i;

                    locationField.setOnClickListener(new OnClickListener() {

                        @SuppressLint("MissingPermission")
                        @Override
                        public void onClick(View v) {
                            if (locationPermitted) {
                                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                    Toast.makeText(PreAssessment.this, "Please enable GPS  in your device", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                } else {

                                    openMap(locationPosition);
                                }
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requestPermissions(new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION}, 101);
                            }
                        }
                    });

                    break;

            }

            // The left half was already added to the row, but the row joins the container only
            // together with its input.
            if (fieldView != null) {
                rightLayout.addView(fieldView);
                linearLayoutForOuterLayout.addView(rightLayout);
                container.addView(linearLayoutForOuterLayout);
            }
        }

        // Creating Button
        Button nextButton = new Button(PreAssessment.this);
        viewParams.setMargins(0, 50, 50, 0);
        nextButton.setLayoutParams(viewParams);
        nextButton.setText(R.string.startAssessment);
        nextButton.setPadding(20, 15, 20, 15);
        nextButton.setBackgroundResource(R.drawable.button_drawable);

        // Checks run in a fixed order and stop at the first failure. The operator must be filled
        // in and must exist; the vehicle and route must exist when those rows are present; then a
        // signature is needed if there is an ink field. Last, an empty location asks for
        // confirmation through a dialog before going on.
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are found by their tag type. Unlike vehicle and route, the operator
                // row is required: operatorField is used below without a null check. The casts
                // hold because the autocomplete views are AutoCompleteTextViews.
                operatorField = (AutoCompleteTextView) findFieldByType(container, "operator_id");
                vehicleField = (AutoCompleteTextView) findFieldByType(container, "vehicle_name");
                routeField = (AutoCompleteTextView) findFieldByType(container, "line");

                if (vehicleField != null) {
                    System.out.println(vehicleField.getText() + "//" + operatorField.getText());
                }
                if (operatorField.getText().toString().isEmpty()) {
                    operatorField.requestFocus();
                    operatorField.setError("Field Required");
                } else if (!validateField("Operator", operatorField.getText().toString())) {
                    operatorField.requestFocus();
                    operatorField.setError("Invalid Operator");
                } else {
                    if (vehicleField != null) {
                        if (!validateField("Vehicle", vehicleField.getText().toString())) {
                            vehicleField.requestFocus();
                            vehicleField.setError("Invalid Vehicle");
                            return;
                        }
                    }

                    if (routeField != null) {
                        if (!validateField("Route", routeField.getText().toString())) {
                            routeField.requestFocus();
                            routeField.setError("Invalid Route");
                            return;
                        }
                    }
                    // An empty location with no location row on the form skips the dialog and goes
                    // straight on.
                    if (hasInkField && !signed) {
                        Toast.makeText(PreAssessment.this, "Signature Required", Toast.LENGTH_LONG).show();
                    } else {
                        if (locationField != null && locationField.getText().toString().isEmpty()) {
                            showNoLocationDialog();
                        } else {
                            proceedToAssessment();
                        }
                    }
                }
            }

        });

        // Add button into layout
        container.addView(nextButton);
    }

    // Starts from the current moment and, when the text parses, replaces only the year, month and
    // day, so the time of day stays the current one. Text that does not match the pattern is
    // reported and the current date is returned.
    private Calendar calendarFromDate(String date) {
        Calendar calendar = Calendar.getInstance();

        if (date != null && !date.isEmpty()) {
            try {
                Date parsed = dateFormat.parse(date);
                // Date.getYear() counts from 1900 and Calendar.set expects the full year, so 1900
                // is added back.
                calendar.set(parsed.getYear() + 1900, parsed.getMonth(), parsed.getDate());
            } catch (ParseException exception) {
                FirebasePostException.POSTEXCEPTION(exception);
            }
        }

        return calendar;
    }


    // When offline, a toast is shown and the last known GPS fix, if any, is written as
    // "latitude,longitude", and the map is not opened. When online and GPS is on, MapDragActivity
    // is started with the row position under code 8. A failure in the connectivity check is
    // reported and the GPS check below still runs.
    @SuppressLint("MissingPermission")
    private void openMap(int position) {
        try {
            if (!CommonClass.checkInternet(PreAssessment.this)) {
                Toast.makeText(PreAssessment.this, "Please Check Internet Connection", Toast.LENGTH_LONG).show();
                if (locationManager != null && locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
                    locationField.setText(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude() + ","
                            + locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLongitude());
                }
                return;
            }
        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(PreAssessment.this, "Please enable GPS on your device", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, MapDragActivity.class);
            intent.putExtra("tag", position);
            startActivityForResult(intent, mapRequestCode);
        }
    }

    // A non-group view comes back as a one-item list. A group adds itself and then its child's
    // flattening, once for every child, so a group with leaves a and b gives [G, a, G, b]. A group
    // with no children gives an empty list. Each leaf appears once, but groups repeat.
    private ArrayList<View> flattenViews(View view) {

        if (!(view instanceof ViewGroup)) {
            ArrayList<View> views = new ArrayList<View>();
            views.add(view);
            return views;

        } else {

            ArrayList<View> views = new ArrayList<View>();
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {

                View child = vg.getChildAt(i);
                ArrayList<View> fields = new ArrayList<View>();
                fields.add(view);
                fields.addAll(flattenViews(child));
                views.addAll(fields);
            }
            return views;
        }
    }

    // Every entry of the flattened container is flattened again, so some views are checked more
    // than once. The last tagged view whose type matches, ignoring case, is returned, or null when
    // none matches.
    private View findFieldByType(ViewGroup container, String type) {
        ArrayList<View> viewList = flattenViews(container);

        View details = null;
        for (int j = 0; j < viewList.size(); j++) {
            ArrayList<View> views = flattenViews(viewList.get(j));
            for (int i = 0; i < views.size(); i++) {
                // The cast holds because every tag this class sets is a SupervisorDetails;
                // untagged views such as labels give null and are skipped.
                SupervisorDetails detail = (SupervisorDetails) views.get(i).getTag();

                if (detail != null) {
                    Log.e("details", detail.getType());
                    if (detail.getType().equalsIgnoreCase(type))
                        details = views.get(i);
                }

            }
        }

        return details;
    }

    private void onOperatorSelected(AdapterView<?> parent, View view, int position,
                                    long id) {
        TextView clickedView = (TextView) view;
        operatorIdView.setText(clickedView.getText().toString());
    }

    // When the form has an operator id field, a chosen name is written into that field rather than
    // into the name field, so validation of the operator id sees the choice.
    private void onOperatorNameSelected(AdapterView<?> parent, View view, int position, long id) {
        TextView clickedView = (TextView) view;
        if (operatorIdView != null)
            operatorIdView.setText(clickedView.getText().toString());
        else
            operatorNameView.setText(clickedView.getText().toString());
    }

    // Only the text before the first comma is kept, so a suggestion "Bus 12,Depot" fills the field
    // with "Bus 12"; text without a comma is copied whole.
    private void onVehicleSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
        TextView clickedView = (TextView) view;
        if (clickedView.getText().toString().contains(",")) {
            vehicleNameView.setText(clickedView.getText().toString().split(",")[0]);
        } else {
            vehicleNameView.setText(clickedView.getText().toString());
        }
    }

    // Reads the current value of every tagged input back into its SupervisorDetails and stores the
    // list on MainActivity.currentSession. Rows are kept in on-screen order.
    private void collectSupervisorDetails() {
        ArrayList<SupervisorDetails> details = new ArrayList<>();
        ArrayList<View> outerLinearLayout = flattenViews(container);
        // Flattening a container that has children puts the container itself first, so this
        // flattens the whole form again. The Start button ensures the container has at least one
        // child.
        ArrayList<View> mainHorizontalLayouts = flattenViews(outerLinearLayout.get(0));

        for (int i = 0; i < mainHorizontalLayouts.size(); i++) {
            // EditText is tested before TextView because EditText extends TextView; the
            // autocomplete fields land in this first branch too. Hidden rows are still collected.
            if (mainHorizontalLayouts.get(i) instanceof EditText) {
                SupervisorDetails supervisorDetails = (SupervisorDetails) mainHorizontalLayouts
                        .get(i).getTag();
                supervisorDetails.setValue(((EditText) mainHorizontalLayouts.get(i))
                        .getText().toString());
                details.add(supervisorDetails);
            } else if (mainHorizontalLayouts.get(i) instanceof TextView) {

                SupervisorDetails supervisorDetails = (SupervisorDetails) mainHorizontalLayouts
                        .get(i).getTag();
                if (supervisorDetails != null) {
                    supervisorDetails.setValue(((TextView) mainHorizontalLayouts.get(i))
                            .getText().toString());
                    details.add(supervisorDetails);
                }
            } else if (mainHorizontalLayouts.get(i) instanceof ImageView) {
                // The value is taken from the bitmap the ImageView shows, re-encoded as PNG; PNG
                // is lossless, so the quality argument of 90 has no effect. This branch expects
                // the view to hold a BitmapDrawable.
                SupervisorDetails supervisorDetails = null;

                supervisorDetails = (SupervisorDetails) mainHorizontalLayouts.get(i)
                        .getTag();

                Bitmap bitmap = ((BitmapDrawable) ((ImageView) mainHorizontalLayouts.get(i))
                        .getDrawable()).getBitmap();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                Log.e("signDone", "" + signed);
                if (signed)
                    supervisorDetails.setImage(outputStream.toByteArray());
                else
                    supervisorDetails.setImage(null);
                details.add(supervisorDetails);
            } else if (mainHorizontalLayouts.get(i) instanceof Spinner) {
                SupervisorDetails supervisorDetails = (SupervisorDetails) mainHorizontalLayouts
                        .get(i).getTag();
                supervisorDetails.setValue(((Spinner) mainHorizontalLayouts.get(i))
                        .getSelectedItem().toString());
                details.add(supervisorDetails);
            }
        }

        Log.e("detailsValueData", details.toString());
        MainActivity.currentSession.setSupervisorDetails(details);
    }

    // Each known type is checked against its own table in the local database. Any other type
    // string returns false.
    private boolean validateField(String type, String value) {
        boolean validated = false;
        switch (type) {
            case "Operator":
                validated = AppDatabase.getInstance().getAccidentDbHelper().personExists(value);
                break;
            case "Vehicle":
                validated = AppDatabase.getInstance().getAccidentDbHelper().vehicleExists(value);
                break;
            case "Route":
                validated = AppDatabase.getInstance().getAccidentDbHelper().routeExists(value);
                break;
        }

        return validated;
    }

    // The location field is looked up by the type "driver_loc", and coordinates always go into a
    // new Location. When the field is found, a literal "null" address string is replaced by
    // "lat,lon", so lat "12.5" and lon "77.1" show as "12.5,77.1". The Location and the
    // addressUpdated flag are then stored on the field's tag.
    public void updateLocation(int position, String address, String lat, String lon) {


        TextView locationField = (TextView) findFieldByType(container, "driver_loc");

        Location location = new Location();
        location.setLatitute(String.valueOf(lat));
        location.setLongitute(String.valueOf(lon));
        if (locationField != null) {
            if (!address.equals("null")) {
                locationField.setText(address);
                location.setAddress(address);
            } else {
                location.setAddress(lat + "," + lon);
                locationField.setText(lat + "," + lon);
            }
        }

        // getTag returns the row's SupervisorDetails object itself, so the location added here is
        // what collectSupervisorDetails later sends on.
        SupervisorDetails supervisorDetail = (SupervisorDetails) locationField.getTag();
        if (addressUpdated) {
            supervisorDetail.setAddressUpdated("True");
        } else {
            supervisorDetail.setAddressUpdated("False");
        }

        supervisorDetail.setLocation(location);
        locationField.setTag(supervisorDetail);

    }


    // The dialog cannot be dismissed by tapping outside it or pressing back. Yes continues exactly
    // as Start would, and No only closes the dialog and leaves the form as it is.
    public void showNoLocationDialog() {


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        alertDialogBuilder.setTitle("No Location");
        alertDialogBuilder.setMessage("Location field is empty, Would you like to continue? ");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                proceedToAssessment();
            }
        });
        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alertDialogBuilder.show();
    }

    // Details are collected before the permission check, so the session holds the form values even
    // when a permission request interrupts. On API 23 and later without location permission,
    // request 100 is raised, and onRequestPermissionsResult opens the next screen. Finishing
    // removes this form from the back stack.
    void proceedToAssessment() {

        collectSupervisorDetails();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.e("Version is above 23", "true");
            if (!locationPermitted) {

                ActivityCompat.requestPermissions(PreAssessment.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
            } else {


                Intent intent = new Intent(PreAssessment.this,
                        AssessmentActivity.class);
                startActivity(intent);
                PreAssessment.this.finish();
            }
        } else {

            Intent intent = new Intent(PreAssessment.this,
                    AssessmentActivity.class);
            startActivity(intent);
            PreAssessment.this.finish();

        }
    }

    // Only results with RESULT_OK are handled. For a signature, an empty image or an index outside
    // the list marks the form unsigned and draws with a null view. Otherwise the bytes are stored
    // on that list entry and kept for the next edit, and the ink view is found by the returned
    // detail type and redrawn. For a map result, the extras go to updateLocation, with a missing
    // tag defaulting to 0.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case signRequestCode: {
                    byte[] bytes = data.getByteArrayExtra("signature");

                    int index = data.getIntExtra("tag", -1);
                    View view = null;

                    if (bytes.length == 0 || index < 0 || index >= supervisorDetails.size()) {
                        Toast.makeText(PreAssessment.this, "No Sign Image", Toast.LENGTH_SHORT).show();
                        supervisorDetails.get(index).setImage(bytes);
                        signed = false;
                    } else {
                        supervisorDetails.get(index).setImage(bytes);
                        signatureBytes = bytes;
                        view = findFieldByType(container, data.getStringExtra("detailType"));
                        signed = true;
                    }

                    CommonClass.setInkFieldBitmap(bytes, view);
                }

                break;

                case mapRequestCode:
                    if (data != null) {
                        addressUpdated = data.getBooleanExtra("addressUpdated", false);
                        String address = data.getStringExtra("address");
                        String latitude = data.getStringExtra("latitude");
                        String longitude = data.getStringExtra("longitude");
                        updateLocation(data.getIntExtra("tag", 0), address, latitude, longitude);
                    }

                    break;
            }

        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // The system services, preferences and container are assigned before LoadDetailsTask starts.
    // Its onPostExecute then runs later on the UI thread, so buildForm can rely on all of them.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preassessment_activity);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        progressDialog = new ProgressDialog(this);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Location counts as permitted only when both fine and coarse access are already granted.
        // Otherwise only fine access is requested, under code 101.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {

            locationPermitted = true;

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION}, 101);
            }
        }


        // Storage access is requested under code 102, which onRequestPermissionsResult has no case
        // for, so the answer does not change any state here.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

            }

        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        container = findViewById(R.id.lyt_container);

        TextView textView = findViewById(R.id.textViewAssessmentFormName);
        // The title shows the FormName extra when the launching intent has one; otherwise the
        // layout's own text stays.
        if (getIntent().hasExtra("FormName")) {
            textView.setText(getIntent().getStringExtra("FormName"));
        }
        new LoadDetailsTask().execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 100 (from Start) and 101 (from the screen and the location field) are handled
        // here. A grant of the Start request opens AssessmentActivity and finishes this screen.
        // A refusal of 101 leaves location unpermitted, so the location field asks again; a
        // refusal of the Start request still counts, so the next Start goes on without location.
        switch (requestCode) {
            case 100:
            case 101: {
                locationPermitted = requestCode == 100 || (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == 101) return;

                    Intent intent = new Intent(PreAssessment.this,
                            AssessmentActivity.class);
                    startActivity(intent);
                    finish();
                } else {

                    // This toast appears for a refusal under either code.
                    Toast.makeText(PreAssessment.this, "Map will not work!!", Toast.LENGTH_SHORT).show();

                }
                return;
            }
        }
    }

    // Orientation is chosen on every resume: portrait when
    // CommonClass.isScreenSizeLowerThanOrEq(2, this) holds, otherwise landscape that follows the
    // sensor. Each resume also starts a new connectivity check.
    @Override
    protected void onResume() {
        super.onResume();
        if (CommonClass.isScreenSizeLowerThanOrEq(2, this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        new NetworkCheckTask().execute();


    }

    // Runs the connectivity query off the UI thread and records the result only through the
    // connected field. The Boolean it returns is always false, and no onPostExecute reads it.
    private class NetworkCheckTask extends AsyncTask<String, Void, Boolean> {

        @SuppressLint("MissingPermission")
        @Override
        protected Boolean doInBackground(String... strings) {
            NetworkInfo activeNetwork;

            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork != null && activeNetwork.isConnected()) {
                PreAssessment.this.connected = true;
            }


            return false;
        }

    }

    // Copies the current category's detail collection on a worker thread, then builds the form on
    // the UI thread.
    private class LoadDetailsTask extends AsyncTask<String, Void, List<SupervisorDetails>> {

        @Override
        protected List<SupervisorDetails> doInBackground(String... strings) {
            try {
                // A new list is made, so adding to or removing from it does not change the
                // category's collection, but the SupervisorDetails objects are shared with it. If
                // this throws, the error is reported and the static field keeps its earlier value,
                // which may be null.
                supervisorDetails = new ArrayList<>(CategoryStore.currentCategory.getSupervisorDetailsCollection());
            } catch (Exception e) {
                FirebasePostException.POSTEXCEPTION(e);
            }
            return supervisorDetails;
        }

        @SuppressLint("MissingPermission")
        @Override
        protected void onPostExecute(List<SupervisorDetails> supervisorDetails) {
            super.onPostExecute(supervisorDetails);
            try {
                if (supervisorDetails != null) {
                    for (SupervisorDetails detail : supervisorDetails) {
                        if (detail.getInput().equalsIgnoreCase("driver_map")) {
                            if (locationPermitted) {
                                // Registering with the activity ties the listener to this
                                // activity's lifecycle. The result arrives after buildForm has run
                                // in this same method, so locationField is already set when the
                                // form has a location row.
                                fusedLocationClient.getLastLocation().addOnCompleteListener(PreAssessment.this, new OnCompleteListener<android.location.Location>() {
                                    @Override
                                    public void onComplete(@NonNull Task<android.location.Location> task) {
                                        if (task.isSuccessful() && task.getResult() != null) {
                                            double latitude = task.getResult().getLatitude();
                                            double longitude = task.getResult().getLongitude();

                                            // Fill in raw coordinates only when offline and nothing was entered yet
                                            if (locationField != null && locationField.getText().toString().isEmpty() && !connected) {
                                                locationField.setText(latitude + "," + longitude);
                                            }

                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }

                                        } else {
                                            Log.w("PreAssessement", "getLastLocation:exception", task.getException());

                                        }
                                    }
                                });
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requestPermissions(new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION}, 101);
                            }


                            if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                Toast.makeText(PreAssessment.this, "Please enable GPS  in your device", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }

                            break;
                        }
                    }

                    buildForm(container, supervisorDetails);

                } else {
                    // A null list means the copy failed before any list was stored, so no form is
                    // built.
                    Toast.makeText(PreAssessment.this, "Response Null from DB", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                FirebasePostException.POSTEXCEPTION(e);
            }
        }
    }

}
