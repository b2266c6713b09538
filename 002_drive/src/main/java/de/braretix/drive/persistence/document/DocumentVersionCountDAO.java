/*
 * Keeps counts per document version: increments a set of versions and reads counts keyed by
 * version or by document.
 */
package de.braretix.drive.persistence.document;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

import java.util.Set;

public interface DocumentVersionCountDAO {
  void increment(Set<DocumentVersionId> ids);

  ImmutableMap<DocumentVersionId, Integer> getCount(Set<DocumentVersionId> ids);

  ImmutableMap<DocumentId, Integer> getCountForDocument(Set<DocumentId> ids);
}
