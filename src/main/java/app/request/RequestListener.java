package app.request;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;

import f0.h_2;

/**
 * Receives the outcome of a load of R, with the error if any and whether it was the first
 * resource.
 */
public interface RequestListener<R> {
    boolean onLoadFailed(@Nullable GlideException e, Object object, h_2<R> target, boolean isFirstResource);

    boolean onResourceReady(R resource, Object obj, h_2<R> target, DataSource dataSource, boolean isFirstResource);

}
