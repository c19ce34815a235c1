package app.resource;

import android.content.Context;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

import app.load.ResourceTransformation;

import app.engine.DataResource;

/**
 * A no-op {@link ResourceTransformation} that simply passes the resource through.
 */
@SuppressWarnings("rawtypes")
public final class UnitTransformation<T> implements ResourceTransformation<T> {
    /**
     * One instance serves every T because the class holds no state and never touches the resource.
     */
    private static final ResourceTransformation<?> INSTANCE = new UnitTransformation<>();

    private UnitTransformation() { }

    /** Returns a {@link ResourceTransformation} that does nothing to the input resource. */
    @NonNull
    public static <T> UnitTransformation<T> getInstance() {
        return (UnitTransformation<T>) INSTANCE;
    }

    /**
     * Adds nothing to the digest, since the resource passes through unchanged.
     */
    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Do nothing.
    }

    @NonNull
    @Override
    public DataResource<T> transform(
            @NonNull Context context, @NonNull DataResource<T> resource, int outWidth, int outHeight) {
        // Returns the same object it was given and ignores the context and requested size.
        return resource;
    }
}
