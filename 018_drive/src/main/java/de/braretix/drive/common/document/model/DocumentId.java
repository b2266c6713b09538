/*
 * Typed UUID identifier for a document, built from a UUID or its string form, that can also render
 * a prefixed form for search.
 */
package de.braretix.drive.common.document.model;

import de.braretix.drive.common.model.AbstractUUIDBasedId;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DocumentId extends AbstractUUIDBasedId {

  /**
   * UUID.fromString throws IllegalArgumentException on a malformed string, so bad input fails
   * here.
   */
  public DocumentId(String id) {
    this(UUID.fromString(id));
  }

  public DocumentId(UUID id) {
    super(id);
  }

  @Nonnull
  public static DocumentId random() {
    return new DocumentId(UUID.randomUUID());
  }

  @Nonnull
  public String toSearchId() {
    // Yields the fixed prefix, a comma and the text from toUUIDString, e.g. DRIVE_DOCUMENT,<uuid
    // text>.
    return "DRIVE_DOCUMENT," + toUUIDString();
  }
}
