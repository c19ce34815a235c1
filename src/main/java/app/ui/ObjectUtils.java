package app.ui;

import java.util.Objects;

/**
 *
 * static utility methods pertaining to {@code Object} instances.
 */
public final class ObjectUtils {

    /**
     * Returns the first of two given parameters that is not {@code null}, if either is, or otherwise
     * throws a {@link NullPointerException}.
     */
    public static Object firstNonNull(Object first, Object second) {
        // second is checked only when first is null; with both null the message is "defaultObj".
        return first != null ? first : Objects.requireNonNull(second, "defaultObj");
    }
}
