/*
 * SolrJ fills the three annotated fields from the Solr fields named in their @Field annotations.
 * The getters parse those strings into drive id types on every call.
 */
package de.braretix.drive.business.search;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.solr.client.solrj.beans.Field;

public class SolrResultDocumentBean implements SolrResultDocument {

  @Field("id")
  private String _documentIdAsItemId;

  @Field("drive_version_id")
  private String _documentVersionIdAsUUID;

  @Field("drive_parent_folder_id")
  private List<String> _parentFolderIds;

  @Override
  public DocumentId getId() {
    // the id field holds a prefix followed by "," and the document UUID
    final String stringUUID = _documentIdAsItemId.substring(_documentIdAsItemId.indexOf(",") + 1, _documentIdAsItemId.length());
    // Without a comma, indexOf returns -1 and the whole string is parsed; a string that is not a
    // UUID makes UUID.fromString throw IllegalArgumentException.
    return new DocumentId(UUID.fromString(stringUUID));
  }

  @Override
  public DocumentVersionId getDocumentVersionId() {
    return new DocumentVersionId(UUID.fromString(_documentVersionIdAsUUID));
  }

  @Override
  public ImmutableSet<DocumentId> getParentFolderIds() {
    // A list that was never filled stays null and yields an empty set; null entries are skipped
    // and duplicates collapse in toSet.
    if (_parentFolderIds == null) {
      return ImmutableSet.of();
    }
    return FluentIterable.from(_parentFolderIds).filter(Objects::nonNull).transform(folderId -> new DocumentId(folderId)).toSet();
  }
}
