/*
 * Groups decoders into named buckets and keeps a separate list of bucket names that sets the
 * search order. append adds a decoder to the end of its bucket and creates the bucket on first
 * use. get walks the buckets in key order and collects every matching decoder, and
 * getResourceClasses collects the matching resource classes without duplicates. setKeyOrder lets
 * callers move named buckets to the front. All public methods are synchronized.
 */
package registry;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.bumptech.glide.load.ResourceDecoder;

public class ModelRegistry {
  private final List<String> keys = new ArrayList<>();
  private final Map<String, List<Entry<?, ?>>> buckets = new HashMap<>();

  @NonNull
  private synchronized List<Entry<?, ?>> getOrCreateBucket(@NonNull String key) {
    // A key is added to the order once, at the end, the first time a bucket with that name is
    // made.
    if (!keys.contains(key)) {
      keys.add(key);
    }

    List<Entry<?, ?>> bucket = buckets.get(key);
    if (bucket == null) {
      bucket = new ArrayList<>();
      buckets.put(key, bucket);
    }

    return bucket;
  }

  public synchronized <T, R> void append(
      @NonNull String key,
      @NonNull ResourceDecoder<T, R> converter,
      @NonNull Class<T> dataClass,
      @NonNull Class<R> resourceClass) {
    List<Entry<?, ?>> bucket = getOrCreateBucket(key);
    bucket.add(new Entry<>(dataClass, resourceClass, converter));
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public synchronized <T, R> List<ResourceDecoder<T, R>> get(
      @NonNull Class<T> dataClass, @NonNull Class<R> resourceClass) {
    List<ResourceDecoder<T, R>> result = new ArrayList<>();

    // Keys from setKeyOrder may have no bucket yet, which is why the loop skips null buckets.
    for (String key : keys) {
      List<Entry<?, ?>> bucket = buckets.get(key);
      if (bucket == null) {
        continue;
      }

      // Every match is kept, not only the first. The list is ordered first by bucket key order and
      // then by order of addition within a bucket.
      for (Entry<?, ?> entry : bucket) {
        if (entry.handles(dataClass, resourceClass)) {
          result.add((ResourceDecoder<T, R>) entry.converter);
        }
      }
    }

    return result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public synchronized <T, R> List<Class<R>> getResourceClasses(
      @NonNull Class<T> dataClass, @NonNull Class<R> resourceClass) {
    List<Class<R>> result = new ArrayList<>();

    for (String key : keys) {
      List<Entry<?, ?>> entries = buckets.get(key);
      if (entries == null) {
        continue;
      }

      for (Entry<?, ?> entry : entries) {
        // A resource class is kept once, at the place where it first matched.
        if (entry.handles(dataClass, resourceClass)
            && !result.contains((Class<R>) entry.resourceClass)) {
          result.add((Class<R>) entry.resourceClass);
        }
      }
    }

    return result;
  }

  /**
   * The given keys come first in the given order, followed by any keys known before that were not
   * given, in their old order. For example, old [a, b, c] with setKeyOrder([c, x]) gives [c, x, a,
   * b].
   */
  public synchronized void setKeyOrder(@NonNull List<String> keys) {
    List<String> previousKeys = new ArrayList<>(this.keys);
    this.keys.clear();
    this.keys.addAll(keys);
    for (String previousKey : previousKeys) {
      if (!keys.contains(previousKey)) {
        this.keys.add(previousKey);
      }
    }
  }

  private static class Entry<T, R> {
    private final Class<T> dataClass;
    final Class<R> resourceClass;
    final ResourceDecoder<T, R> converter;

    public Entry(
        @NonNull Class<T> dataClass,
        @NonNull Class<R> resourceClass,
        ResourceDecoder<T, R> converter) {
      this.dataClass = dataClass;
      this.resourceClass = resourceClass;
      this.converter = converter;
    }

    /**
     * Matching runs in two directions: the entry's data class must accept the requested data
     * class, and its resource class must fit the requested resource class. For example, an entry
     * for (InputStream, Bitmap) matches a request for (FileInputStream, Object) but not one for
     * (InputStream, String).
     */
    public boolean handles(@NonNull Class<?> dataClass, @NonNull Class<?> resourceClass) {
      return this.dataClass.isAssignableFrom(dataClass)
          && resourceClass.isAssignableFrom(this.resourceClass);
    }
  }
}
