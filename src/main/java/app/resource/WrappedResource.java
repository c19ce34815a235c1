package app.resource;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

/**
 * A base class for resources that simply wrap an object.
 *
 * @param <T> The type of the object wrapped by this class.
 */
public class WrappedResource<T> implements Resource<T> {

    protected final T data;

    /**
     * Constructor.
     * @param data The non-null data to wrap.
     */
    public WrappedResource(@NonNull T data) {
        // Rejects null up front, so get() never returns null.
        this.data = Preconditions.checkNotNull(data);
    }

    @Override
    public final int getSize() {
        // Always one unit, whatever the wrapped object holds; subclasses cannot change this.
        return 1;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public Class<T> getResourceClass() {
        // Uses the runtime class of the wrapped object, which may be a subclass of T.
        return (Class<T>) data.getClass();
    }

    @NonNull
    @Override
    public final T get() {
        return data;
    }

    @Override
    public void recycle() {
        // Do nothing.
    }
}
