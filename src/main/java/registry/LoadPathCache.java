/*
 * Caches the Glide LoadPath found for each data, resource and transcode class triple. put stores
 * EMPTY_PATH in place of a null path, so a cached failure can be told apart from a missing entry.
 * get returns null for a triple never stored, and isEmptyPath picks out the failure marker.
 * Lookups reuse one MultiClassKey taken from keyRef, and the map is guarded by its own lock.
 */
package registry;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.bumptech.glide.load.engine.DecodePath;
import com.bumptech.glide.load.engine.LoadPath;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import com.bumptech.glide.load.resource.transcode.UnitTranscoder;
import com.bumptech.glide.util.MultiClassKey;

/** Contains a cache of previously loaded and failed {@link LoadPath}s. */
public class LoadPathCache {
  /**
   * This marker path has a single decode path with no decoders. It stands for a triple that was
   * looked up and found to have no path.
   */
  private static final LoadPath<?, ?, ?> EMPTY_PATH =
      new LoadPath(
          Object.class,
          Object.class,
          Object.class,
          Collections.singletonList(
              new DecodePath<>(
                  Object.class,
                  Object.class,
                  Object.class,
                  Collections.emptyList(),
                  new UnitTranscoder<Object>(),
                  null)),
          null);

  private final ArrayMap<MultiClassKey, LoadPath<?, ?, ?>> cache = new ArrayMap<>();
  // Reusable lookup key; it is taken out while in use, so a concurrent caller builds a new one.
  private final AtomicReference<MultiClassKey> keyRef = new AtomicReference<>();

  private MultiClassKey obtainKey(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass) {
    // getAndSet(null) gives the key to one caller only. A second caller at the same time gets null
    // and builds its own key, so no two callers share a key.
    MultiClassKey key = keyRef.getAndSet(null);
    if (key == null) {
      key = new MultiClassKey();
    }
    key.set(dataClass, resourceClass, transcodeClass);

    return key;
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public <Data, TResource, Transcode> LoadPath<Data, TResource, Transcode> get(
      Class<Data> dataClass, Class<TResource> resourceClass, Class<Transcode> transcodeClass) {
    MultiClassKey key = obtainKey(dataClass, resourceClass, transcodeClass);
    LoadPath<Data, TResource, Transcode> result;
    synchronized (cache) {
      result = (LoadPath<Data, TResource, Transcode>) cache.get(key);
    }
    // The key is returned for reuse only after the map read is done. If two keys come back, the
    // last one returned is kept.
    keyRef.set(key);
    return result;
  }

  public void put(
      Class<?> dataClass,
      Class<?> resourceClass,
      Class<?> transcodeClass,
      @Nullable LoadPath<?, ?, ?> path) {
    synchronized (cache) {
      // A new key is built here because a stored key must never change, and the reused lookup key
      // does change.
      cache.put(
          new MultiClassKey(dataClass, resourceClass, transcodeClass),
          path == null ? EMPTY_PATH : path);
    }
  }

  /**
   * The check compares with equals against the marker. Callers should test this before using a
   * non-null result from get.
   */
  public boolean isEmptyPath(@Nullable LoadPath<?, ?, ?> path) {
    return EMPTY_PATH.equals(path);
  }
}
