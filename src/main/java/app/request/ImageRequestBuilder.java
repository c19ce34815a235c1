/*
 * Glide request options with static factories. Each factory starts a fresh builder and applies one
 * setting: the resource class to decode to, a bitmap transformation or a disk cache strategy.
 * Callers can keep chaining option methods on the returned builder.
 */
package app.request;

import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class ImageRequestBuilder extends com.bumptech.glide.request.BaseRequestOptions<ImageRequestBuilder> {
    @CheckResult
    @NonNull
    public static ImageRequestBuilder withResourceClass(@NonNull Class<?> resourceClass) {
        return new ImageRequestBuilder().decode(resourceClass);
    }

    @CheckResult
    @NonNull
    public static ImageRequestBuilder withTransform(@NonNull Transformation<Bitmap> transforms) {
        return new ImageRequestBuilder().transform(transforms);
    }

    @CheckResult
    @NonNull
    public static ImageRequestBuilder withCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
        return new ImageRequestBuilder().diskCacheStrategy(diskCacheStrategy);
    }

}
