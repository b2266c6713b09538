/*
 * Unchecked exception for a resource that cannot be found, plus a static helper that turns a null
 * lookup result into this exception.
 */
package de.braretix.drive.business.exception;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class UnknownResourceBusinessException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public UnknownResourceBusinessException(final String message) {
    super(message);
  }

  /** Throws if the given value is null */
  @Nonnull
  public static <T> T checkNotNull(@Nullable T value, String errorMessage) {
    // A non-null value is returned unchanged, so a lookup can be wrapped inline, e.g.
    // checkNotNull(map.get(id), message).
    if (value == null) {
      throw new UnknownResourceBusinessException(errorMessage);
    }
    return value;
  }
}
