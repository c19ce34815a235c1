/*
 * Passes the component and root to MessageLayoutBindingImpl, which finds the same five views by id
 * in this layout variant.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout-large/activity_mail, which has the same views.
 */
public class MessageLayoutBindingLargeImpl extends MessageLayoutBindingImpl {

    public MessageLayoutBindingLargeImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
