package de.braretix.drive.business.exception;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A resource of the drive (e.g. a file, a picture, a preview) is not available
 *
 */
@ParametersAreNonnullByDefault
public class ResourceUnavailableException extends RuntimeException {

  public static final long serialVersionUID = 1L;

  public ResourceUnavailableException(final String message) {
    super(message);
  }

  /**
   * Returns the value unchanged when present, so it can be used inline; null throws this exception
   * with the given message.
   */
  @Nonnull
  public static <T> T checkNotNull(@Nullable final T nullable, final String message) {
    if (null == nullable) {
      throw new ResourceUnavailableException(message);
    }
    return nullable;
  }
}
