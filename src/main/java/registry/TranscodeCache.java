/*
 * Maps each data, resource and transcode class triple to a stored list of classes. get returns
 * null for a triple that was never put. get reuses a single MultiClassKey held in keyRef to avoid
 * making a new key on each lookup, and put always builds a new key for the map. The map is guarded
 * by its own lock.
 */
package registry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import com.bumptech.glide.util.MultiClassKey;

/** Caches the class lists found for a data, resource and transcode class combination. */
public class TranscodeCache {
  private final AtomicReference<MultiClassKey> keyRef = new AtomicReference<>();
  private final ArrayMap<MultiClassKey, List<Class<?>>> cache = new ArrayMap<>();

  @Nullable
  public List<Class<?>> get(
      @NonNull Class<?> dataClass,
      @NonNull Class<?> resourceClass,
      @NonNull Class<?> transcodeClass) {
    // Taking the key out with getAndSet means a caller at the same time finds null and builds a
    // fresh key, so no key is shared.
    MultiClassKey key = keyRef.getAndSet(null);
    if (key == null) {
      key = new MultiClassKey(dataClass, resourceClass, transcodeClass);
    } else {
      key.set(dataClass, resourceClass, transcodeClass);
    }
    List<Class<?>> cached;
    synchronized (cache) {
      cached = cache.get(key);
    }
    // The key is handed back for reuse only after the read under the lock has finished.
    keyRef.set(key);
    return cached;
  }

  public void put(
      @NonNull Class<?> dataClass,
      @NonNull Class<?> resourceClass,
      @NonNull Class<?> transcodeClass,
      @NonNull List<Class<?>> transcodeClasses) {
    synchronized (cache) {
      // A new key is needed here, because the reused lookup key is changed on later calls and
      // would corrupt the stored entry.
      cache.put(new MultiClassKey(dataClass, resourceClass, transcodeClass), transcodeClasses);
    }
  }
}
