/*
 * Wraps a root view for data binding with nothing to observe, because the zero passed to
 * ViewDataBinding is the count of local observed fields.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout/activity_saftey_suggestion, which has no views with ids.
 */
public class FormLayoutBindingImpl extends ViewDataBinding {

    public FormLayoutBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
    }
}
