/*
 * Declares a counter kept per document version: increment raises the count of each given version,
 * and counts are read back per version id or per document id.
 */
package de.braretix.drive.persistence.document;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface DocumentVersionCountDAO {

  void increment(Set<DocumentVersionId> versions);

  @Nonnull
  ImmutableMap<DocumentVersionId, Integer> getCount(Set<DocumentVersionId> versionIds);

  @Nonnull
  ImmutableMap<DocumentId, Integer> getCountForDocument(Set<DocumentId> documentIds);
}
