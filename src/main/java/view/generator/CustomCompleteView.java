package view.generator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * The suggestion field of the pre-assessment screens. The autocomplete watchers already search the
 * database for the typed text, so every row of the adapter is shown as it is, and a picked row is
 * written into the field by the screen's item listener rather than by this view.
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
        super.performFiltering("", keyCode);
    }

    @Override
    protected void replaceText(CharSequence text) {
    }
}
