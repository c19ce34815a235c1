/*
 * Adds nothing of its own: the constructor hands the component and root view straight to
 * FormLayoutBindingImpl, which keeps no view fields.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout-large/activity_saftey_suggestion, which has the same views.
 */
public class AssessmentFormBinding extends FormLayoutBindingImpl {

    public AssessmentFormBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
