/*
 * Shows an array of label items as white-on-dark text rows. It inflates the given layout and fills
 * its R.id.textView with each item's label. Text size depends on the app-wide small-screen flag:
 * 17 when the flag is set, 20 otherwise.
 */
package app.assessment.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.firebase.database.annotations.NotNull;
import com.pelnerel.accident.MainActivity;
import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;

public class ChoiceArrayAdapter extends ArrayAdapter<LabelItem> {
    private final Context context;
    private final int layoutResId;
    /**
     * The same array handed to the superclass. getView indexes it directly, so row positions
     * follow this array.
     */
    public LabelItem[] options;

    public ChoiceArrayAdapter(Context context, int textViewResourceId, LabelItem[] objects) {
        super(context, textViewResourceId, objects);
        this.layoutResId = textViewResourceId;
        this.context = context;
        options = objects;
    }

    /**
     * Any failure while binding, such as a layout without R.id.textView, is reported, and the row
     * is returned as far as binding got. The row is null if inflation itself failed.
     */
    @NotNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        LabelItem choice;
        try {
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(layoutResId, parent, false);
            }

            choice = options[position];
            TextView tv = row.findViewById(R.id.textView);
            tv.setText(choice.getLabel());
            tv.setLayoutParams(tv.getLayoutParams());

            if (MainActivity.isSmallScreen) {
                tv.setTextSize(17);
            } else {
                tv.setTextSize(20);
            }

            // Padding is given in pixels, not scaled for screen density.
            tv.setPadding(5, 5, 5, 5);
            tv.setTextColor(context.getResources().getColor(android.R.color.white));
            tv.setBackgroundColor(context.getResources().getColor(android.R.color.background_dark));
        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        return row;
    }

}
