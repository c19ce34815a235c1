/*
 * Delegates to MessageLayoutBindingImpl, so the same five id lookups run against this variant's
 * inflated root view.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout-xlarge/activity_mail, which has the same views.
 */
public class MessageLayoutBindingXlargeImpl extends MessageLayoutBindingImpl {

    public MessageLayoutBindingXlargeImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
