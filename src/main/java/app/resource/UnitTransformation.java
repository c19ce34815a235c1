package app.resource;

import android.content.Context;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

import com.bumptech.glide.load.Transformation;

import com.bumptech.glide.load.engine.Resource;

/**
 * A no-op {@link Transformation} that simply passes the resource through.
 */
@SuppressWarnings("rawtypes")
public final class UnitTransformation<T> implements Transformation<T> {
    /**
     * One instance serves every T because the class holds no state and never touches the resource.
     */
    private static final Transformation<?> INSTANCE = new UnitTransformation<>();

    private UnitTransformation() { }

    /** Returns a {@link Transformation} that does nothing to the input resource. */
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
    public Resource<T> transform(
            @NonNull Context context, @NonNull Resource<T> resource, int outWidth, int outHeight) {
        // Returns the same object it was given and ignores the context and requested size.
        return resource;
    }
}
