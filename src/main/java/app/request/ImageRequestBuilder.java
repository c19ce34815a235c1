package app.request;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

/**
 * Static factories that each create a fresh option set with one setting applied.
 */
public class ImageRequestBuilder extends com.bumptech.glide.request.BaseRequestOptions<ImageRequestBuilder> {
    @CheckResult
    @NonNull
    public static ImageRequestBuilder withResourceClass(@NonNull Class<?> resourceClass) {
        // Each factory returns a new instance, so the result must be used, as @CheckResult marks.
        return new ImageRequestBuilder().decode(resourceClass);
    }

    @CheckResult
    @NonNull
    public static ImageRequestBuilder withTransform(@NonNull n.a_2 transforms) {
        return new ImageRequestBuilder().g(transforms);
    }

    @CheckResult
    @NonNull
    public static ImageRequestBuilder withCacheStrategy(@NonNull k.b_2 diskCacheStrategy) {
        return new ImageRequestBuilder().d0(diskCacheStrategy);
    }

}
