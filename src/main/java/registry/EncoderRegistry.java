/*
 * Keeps data-class and encoder pairs in a list in the order they were added. get returns the first
 * encoder whose registered class is the requested class or a supertype of it, so earlier additions
 * win. For example, after append(Object.class, a) and then append(String.class, b),
 * get(String.class) returns a. get returns null when nothing matches. Both methods are
 * synchronized on the registry.
 */
package registry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.load.Encoder;

/**
 * Holds the data type and encoder combinations that have been registered.
 */
public class EncoderRegistry {
  /**
   * Duplicate classes are kept, but get only ever reaches the first one.
   */
  private final List<Entry<?>> entries = new ArrayList<>();

  public synchronized <T> void append(@NonNull Class<T> dataClass, @NonNull Encoder<T> encoder) {
    entries.add(new Entry<>(dataClass, encoder));
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public synchronized <T> Encoder<T> get(@NonNull Class<T> dataClass) {
    for (Entry<?> entry : entries) {
      if (entry.handles(dataClass)) {
        return (Encoder<T>) entry.encoder;
      }
    }

    return null;
  }

  private static final class Entry<T> {
    private final Class<T> dataClass;
    final Encoder<T> encoder;

    Entry(@NonNull Class<T> dataClass, @NonNull Encoder<T> encoder) {
      this.dataClass = dataClass;
      this.encoder = encoder;
    }

    /**
     * This is true when the requested class is the registered class or one of its subclasses or
     * implementations.
     */
    boolean handles(@NonNull Class<?> dataClass) {
      return this.dataClass.isAssignableFrom(dataClass);
    }
  }
}
