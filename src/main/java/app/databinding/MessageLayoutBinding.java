/*
 * Exposes the five views of the mail layout that have ids as final public fields, so callers reach
 * them without looking them up. Subclasses find the views and pass them in, together with the
 * count of observed fields. The abstract class never searches the view tree itself.
 */
package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Binding of layout activity_mail: the views with ids, as the data binding compiler generates it.
 */
public abstract class MessageLayoutBinding extends ViewDataBinding {
    public final TextView mailUserCount;
    public final EditText messageEditText;
    public final ImageButton micButton;
    public final RecyclerView recyclerView;
    public final Button submitButton;

    /**
     * Each view argument is stored exactly as passed. A subclass whose layout lacks one of the ids
     * hands in null, and that field then stays null.
     */
    protected MessageLayoutBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
                                   TextView mailUserCount, EditText messageEditText, ImageButton micButton,
                                   RecyclerView recyclerView, Button submitButton) {
        super(bindingComponent, root, localFieldCount);
        this.mailUserCount = mailUserCount;
        this.messageEditText = messageEditText;
        this.micButton = micButton;
        this.recyclerView = recyclerView;
        this.submitButton = submitButton;
    }
}
