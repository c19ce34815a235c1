/*
 * Looks up each view by id in the inflated root once, during construction, and passes the views to
 * MessageLayoutBinding with zero observed fields. findViewById yields null for any id the layout
 * does not contain.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.pelnerel.accident.R;

/**
 * Binding of layout/activity_mail.
 */
public class MessageLayoutBindingImpl extends MessageLayoutBinding {

    public MessageLayoutBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0,
                root.findViewById(R.id.mailUserCount),
                root.findViewById(R.id.messageEditText),
                root.findViewById(R.id.micButton),
                root.findViewById(R.id.recyclerView),
                root.findViewById(R.id.submitButton));
    }
}
