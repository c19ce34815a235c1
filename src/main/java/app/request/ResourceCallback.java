package app.request;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;

/**
 * Receives either the loaded resource with its data source, or the load error.
 */
public interface ResourceCallback {
    void onResourceReady(n.c_2<?> resource, DataSource dataSource);

    void onError(GlideException exception);
}
