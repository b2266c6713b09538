/*
 * Immutable holder of a document id, its description and its tags, all set once by the constructor
 * and returned unchanged by the getters.
 */
package de.braretix.drive.common.document.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DocumentBO {

  private final DocumentId _id;
  private final String _description;
  /**
   * Tags are stored as one string, not as a collection.
   */
  private final String _tags;

  public DocumentBO(DocumentId id, String description, String tags) {
    _id = id;
    _description = description;
    _tags = tags;
  }

  @Nonnull
  public DocumentId getId() {
    return _id;
  }

  @Nonnull
  public String getDescription() {
    return _description;
  }

  @Nonnull
  public String getTags() {
    return _tags;
  }
}
