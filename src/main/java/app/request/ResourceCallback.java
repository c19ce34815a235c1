package app.request;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.Resource;

/**
 * Receives either the loaded resource with its data source, or the load error.
 */
public interface ResourceCallback {
    void onResourceReady(Resource<?> resource, DataSource dataSource);

    void onError(GlideException exception);
}
