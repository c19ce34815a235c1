/*
 * Keeps resource-class and ResourceEncoder pairs in a list in the order they were added. get scans
 * the list from the start and returns the first encoder whose registered class is the requested
 * class or a supertype of it. For example, if Object is added before Bitmap, a request for Bitmap
 * gets the Object encoder. get returns null when nothing matches. Both methods lock the registry.
 */
package registry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.load.ResourceEncoder;

/**
 * Holds the resource type and encoder combinations that have been registered.
 */
public class ResourceEncoderRegistry {
  private final List<Entry<?>> encoders = new ArrayList<>();

  public synchronized <Z> void add(@NonNull Class<Z> dataClass, @NonNull ResourceEncoder<Z> encoder) {
    encoders.add(new Entry<>(dataClass, encoder));
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public synchronized <Z> ResourceEncoder<Z> get(@NonNull Class<Z> dataClass) {
    // The index loop reads the size once, which is fine because the lock keeps add from running
    // during the scan.
    for (int i = 0, size = encoders.size(); i < size; i++) {
      Entry<?> entry = encoders.get(i);
      if (entry.handles(dataClass)) {
        return (ResourceEncoder<Z>) entry.encoder;
      }
    }
    return null;
  }

  private static final class Entry<T> {
    private final Class<T> dataClass;
    final ResourceEncoder<T> encoder;

    Entry(@NonNull Class<T> dataClass, @NonNull ResourceEncoder<T> encoder) {
      this.dataClass = dataClass;
      this.encoder = encoder;
    }

    /**
     * This is true when the requested class equals the registered class or extends or implements
     * it.
     */
    boolean handles(@NonNull Class<?> dataClass) {
      return this.dataClass.isAssignableFrom(dataClass);
    }
  }
}
