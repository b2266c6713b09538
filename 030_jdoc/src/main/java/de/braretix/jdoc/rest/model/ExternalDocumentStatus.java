package de.braretix.jdoc.rest.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Status of the {@link ExternalDocumentInfo}.
 */
@ParametersAreNonnullByDefault
public enum ExternalDocumentStatus {
  /** Not yet processed. */
  QUEUED("QUEUED"),
  /** Currently being processed. */
  PROCESSING("PROCESSING"),
  /** Present and ready for usage. */
  PRESENT("PRESENT"),
  /** Processing failed. */
  ERROR("ERROR"),
  /** Not present, but could become present. */
  NOT_PRESENT("NOT_PRESENT"),
  /** Not present and can never become present. */
  UNSUPPORTED("UNSUPPORTED");

  /**
   * Each value equals the constant's name(), so keep the two in step when renaming a constant.
   */
  private final String _name;

  private ExternalDocumentStatus(final String name) {
    _name = name;
  }

  @Nonnull
  public String getName() {
    return _name;
  }
}
