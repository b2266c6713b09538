/*
 * Unchecked exception that carries the rejected MIME type together with the set of MIME types that
 * would have been accepted, so a handler can report both.
 */
package de.braretix.drive.business.exception;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.util.MimeType;

@ParametersAreNonnullByDefault
public class InvalidMimeTypeException extends RuntimeException {

  private final MimeType _invalidMimeType;

  private final Set<MimeType> _allowedMimeTypes;

  public InvalidMimeTypeException(
      final MimeType invalidMimeType, final Set<MimeType> allowedMimeTypes) {
    // Both arguments are stored as given; the set is kept by reference, not copied.
    _invalidMimeType = invalidMimeType;
    _allowedMimeTypes = allowedMimeTypes;
  }

  @Nonnull
  public MimeType getInvalidMimeType() {
    return _invalidMimeType;
  }

  @Nonnull
  public Set<MimeType> getAllowedMimeTypes() {
    return _allowedMimeTypes;
  }
}
