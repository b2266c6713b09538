/*
 * Folder counterpart of File. It adds no fields of its own and passes every argument straight to
 * Document under the Jackson type name FOLDER. Its parent folder id may be null, which Document's
 * schema describes as a root folder.
 */
package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

@JsonTypeName("FOLDER")
public class Folder extends Document {
  /**
   * Uses the same argument order as Document's constructor, so the values map one to one.
   */
  public Folder(
      final DocumentId id,
      final DocumentVersionId versionId,
      final String name,
      final Person owner,
      final Instant lastModified,
      final int version,
      final ImmutableSet<StaticAction> allowedActions,
      final @Nullable DocumentId parentFolderId,
      final boolean publicLinksAvailable) {
    super(
        id,
        versionId,
        name,
        owner,
        lastModified,
        version,
        allowedActions,
        parentFolderId,
        publicLinksAvailable);
  }
}
