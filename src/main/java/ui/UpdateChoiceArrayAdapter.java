/*
 * Adds nothing to ChoiceArrayAdapter: its constructor passes the context, the row layout id and
 * the items straight through.
 */
package ui;

import android.content.Context;

import app.assessment.ui.ChoiceArrayAdapter;
import app.assessment.ui.LabelItem;

/**
 * The suggestion rows of the update screen, drawn as on the pre-assessment screen.
 */
public class UpdateChoiceArrayAdapter extends ChoiceArrayAdapter {

    public UpdateChoiceArrayAdapter(Context context, int textViewResourceId, LabelItem[] objects) {
        super(context, textViewResourceId, objects);
    }
}
