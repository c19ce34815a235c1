/*
 * Replacement for the data binding runtime's DataBindingComponent (databinding-runtime is not
 * served): the holder of binding adapters handed to each binding; the app defines none.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
