package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout-large/activity_mail, which has the same views.
 */
public class MessageLayoutBindingImpl2 extends MessageLayoutBindingImpl {

    public MessageLayoutBindingImpl2(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
