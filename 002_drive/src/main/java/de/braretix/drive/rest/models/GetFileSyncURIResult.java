/*
 * Response wrapper for a file sync URI.
 */
package de.braretix.drive.rest.models;

import org.jspecify.annotations.Nullable;

public class GetFileSyncURIResult {

  /**
   * Null is stored and returned unchanged.
   */
  private final @Nullable String _fileSyncURI;

  public GetFileSyncURIResult(final @Nullable String fileSyncURI) {
    _fileSyncURI = fileSyncURI;
  }

  public @Nullable String getFileSyncURI() {
    return _fileSyncURI;
  }
}
