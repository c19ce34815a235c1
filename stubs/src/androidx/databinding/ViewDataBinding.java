/*
 * Replacement for the data binding runtime's ViewDataBinding (databinding-runtime is not
 * served): the base of the app's binding classes, holding the bound layout's root view.
 */
package androidx.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View mRoot;

    /**
     * The real class uses bindingComponent and localFieldCount; they are ignored here.
     */
    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        mRoot = root;
    }

    public View getRoot() {
        return mRoot;
    }
}
