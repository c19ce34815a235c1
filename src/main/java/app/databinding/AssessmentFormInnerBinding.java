/*
 * Passes the component and root view straight to FormLayoutBindingImpl and keeps no view fields,
 * so it binds nothing beyond that class.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout-xlarge-land/activity_saftey_suggestion, which has the same views.
 */
public class AssessmentFormInnerBinding extends FormLayoutBindingImpl {

    public AssessmentFormInnerBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
