/*
 * Shows a date picker dialog preset to a caller's calendar day and hands the chosen date to the
 * caller's listener. The two-argument constructor copies year, month and day and keeps the
 * listener, which onCreateDialog passes into the DatePickerDialog. A copy rebuilt through the
 * empty constructor has no listener and dismisses itself in onCreate.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    int year,month,day;

    DatePickerDialog.OnDateSetListener dateSetListener = null;
     public DatePickerFragment(Calendar calendar,DatePickerDialog.OnDateSetListener dateSetListener){
         this.year=calendar.get(Calendar.YEAR);
         // Calendar.MONTH counts from 0 for January, the same range DatePickerDialog takes, so the
         // value goes in unchanged.
         this.month=calendar.get(Calendar.MONTH);
         this.day=calendar.get(Calendar.DAY_OF_MONTH);
        this.dateSetListener=dateSetListener;
        setStyle(STYLE_NORMAL,android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
    }

    public DatePickerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system through the empty constructor, the picker has no listener left.
        if (dateSetListener == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, dateSetListener, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
    }
}
