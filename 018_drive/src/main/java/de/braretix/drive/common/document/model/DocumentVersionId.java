/*
 * Typed UUID identifier for a document version; it also serves as a listing entry id whose getId
 * returns a UUID.
 */
package de.braretix.drive.common.document.model;

import de.braretix.drive.common.model.AbstractUUIDBasedId;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class DocumentVersionId extends AbstractUUIDBasedId implements DocumentListEntryId<UUID> {

  public DocumentVersionId(String id) {
    // UUID.fromString throws IllegalArgumentException on a malformed string.
    this(UUID.fromString(id));
  }

  public DocumentVersionId(UUID id) {
    super(id);
  }

  @Nonnull
  public static DocumentVersionId random() {
    return new DocumentVersionId(UUID.randomUUID());
  }
}
