package app.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {

    private TimePickerDialog.OnTimeSetListener timeSetListener;

    /**
     * Style is set once here; the picker's starting time is read each time the dialog is created.
     */
    public TimePickerFragment(TimePickerDialog.OnTimeSetListener timeSetListener){
        this.timeSetListener = timeSetListener;
        setStyle(STYLE_NORMAL,android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
    }

    public TimePickerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system through the empty constructor, the picker has no listener left.
        if (timeSetListener == null) {
            dismissAllowingStateLoss();
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), timeSetListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false);
    }

    /**
     * The dialog reports picked times to timeSetListener, not to this method.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    }
}
