/*
 * An AutoCompleteTextView that gives the adapter's filter empty text instead of the typed text,
 * and writes the label of a chosen row into the field.
 */
package view.generator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import app.assessment.ui.LabelItem;

/**
 * The suggestion field of the pre-assessment screens. The autocomplete watchers already search the
 * database for the typed text, so every row of the adapter is shown as it is. A picked row's label
 * is written into the field, where the watchers read it, before the screen's item listener runs.
 */
public class CustomCompleteView extends AutoCompleteTextView {

    public CustomCompleteView(Context context) {
        super(context);
    }

    public CustomCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCompleteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // The framework checks the threshold against the real text before it calls this method, so
        // the only thing that changes is which rows the filter keeps.
        super.performFiltering("", keyCode);
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        // Every item in the adapter must be a LabelItem, or this cast throws.
        return ((LabelItem) selectedItem).getLabel();
    }
}
