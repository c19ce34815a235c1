/*
 * A bare ViewDataBinding around the item's root view. With a local field count of zero it observes
 * no variables and holds no view references.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout/item_picture, which has no views with ids.
 */
public class ImageItemBinding extends ViewDataBinding {

    public ImageItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
    }
}
