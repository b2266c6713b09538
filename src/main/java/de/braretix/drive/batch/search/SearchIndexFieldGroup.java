/*
 * Each constant is one group of Solr fields and takes part in up to three phases: requirements
 * asks a collector for the data to load, setValues writes fields from the loaded IndexerData, and
 * publish hands work on after indexing. The base methods do nothing, so METADATA overrides only
 * the first two phases and CONTENT only publish. setValues can only read what requirements asked
 * for, so the loader must serve the collector's requests first. The item, change and document may
 * still come back null, and setValues falls back or writes empty values for them. forIndexType
 * picks which constants run for a queue entry.
 */
package de.braretix.drive.batch.search;

import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.document.util.FileMetaInfoUtil;
import de.braretix.drive.common.authorization.model.Role;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentBO;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.persistence.search.model.SearchIndexType;
import de.braretix.search.shared.model.JustApp;
import de.braretix.search.shared.model.SearchType;

import java.time.Instant;
import java.util.Collection;
import java.util.Objects;

/**
 * The groups of Solr fields the search index queue job writes: the data each needs loaded, its values (the metadata
 * fields, as business.search.DriveSolrIndexDataLoader sets them) and what is published after indexing.
 */
public enum SearchIndexFieldGroup {
  METADATA {
    @Override
    public void requirements(final DocumentVersionBO documentVersion, final IndexRequirementsCollector collector) {
      // Each request feeds one lookup in setValues: the change gives the publication date, the
      // item gives the share's name, tenant and deleted flag, the visibilities fill
      // visible_for_roles, and the document gives the tags.
      collector.requestGetChange(documentVersion.getFirstPublicChange());
      collector.requestGetItem(documentVersion.getItemId());
      collector.requestGetVisibilities(documentVersion.getItemId(), StaticAction.DOCUMENT_READ);
      collector.requestGetDocument(documentVersion.getDocumentId());
    }

    @Override
    public void setValues(final SolrDocumentWrapper document, final DocumentVersionBO documentVersion,
        final IndexerData indexData) {
      final ItemId itemId = documentVersion.getItemId();
      final ItemBO item = indexData.getItem(itemId);
      // Only the root version of a SHARE item counts as the share itself; a file or folder inside
      // a share is indexed as a plain file or folder.
      final boolean isShare = documentVersion.isRoot() && ItemType.SHARE.equals(itemId.getType());
      // A share root takes its title from the item when the item was loaded, else from the
      // version's own name.
      final boolean useItem = documentVersion.isRoot() && item != null;
      final String name = useItem ? item.getName() : documentVersion.getName();
      // The path lists the version's own id too, which is dropped; ids without a loaded folder are
      // skipped, and the rest keep the path's order.
      final ImmutableList<FolderVersionBO> parentFolders = FluentIterable.from(indexData.getPath(documentVersion.getId()))
          .filter(pathId -> !pathId.equals(documentVersion.getId()))
          .transform(indexData::getFolder)
          .filter(Objects::nonNull)
          .toList();
      // Inside a share, the parent is the search id of the first root folder on the path, or null
      // if none was loaded; any other item type gives "TYPE,value", e.g. "POST,<value>".
      final String parentId = ItemType.SHARE.equals(itemId.getType())
          ? parentFolders.stream().filter(FolderVersionBO::isRoot).map(f -> f.getDocumentId().toSearchId()).findFirst().orElse(null)
          : itemId.getType().name() + "," + itemId.getValue();
      final ChangeBO firstPublicChange = indexData.getChange(documentVersion.getFirstPublicChange());
      // Without a loaded change the date stays null, and publication_date falls back to the
      // version's change date.
      final Instant publicationDate = firstPublicChange != null ? firstPublicChange.getFirstPublishedDate() : null;
      final DocumentBO metadata = indexData.getDocument(documentVersion.getDocumentId());

      document.setValue("title", name);
      // POST items are listed under NEWS; every other item type is listed under DRIVE.
      document.setValue("just_app_id", (ItemType.POST.equals(itemId.getType()) ? JustApp.NEWS : JustApp.DRIVE).name());
      document.setValue("search_type", (isShare ? SearchType.DRIVE_SHARE : documentVersion.accept(
          file -> SearchType.DRIVE_FILE, folder -> SearchType.DRIVE_FOLDER)).name());
      document.setValue("modify_date", documentVersion.getChangeDate().toString());
      document.setValue("publication_date",
          (publicationDate != null ? publicationDate : documentVersion.getChangeDate()).toString());
      document.setValue("expiration_date", null);
      // The tenant is written only for a loaded, not deleted share root that has a tenant; every
      // other case writes null.
      document.setValue("tenant_id", isShare && item != null && !item.isDeleted() && item.getTenantId() != null
          ? item.getTenantId().getId().toString() : null);
      // A share root gets no parent_id, so a parent id of "first root folder" only reaches the
      // files and folders inside the share.
      document.setValue("parent_id", isShare ? null : parentId);
      document.setValue("is_folder", "false");
      // Only a loaded, live share root carries its read roles, as role strings; every other
      // document gets an empty list.
      document.setValues("visible_for_roles", isShare && item != null && !item.isDeleted()
          ? FluentIterable.from(indexData.getVisibilities(itemId, StaticAction.DOCUMENT_READ)).transform(Role::getRoleString)
          : ImmutableList.of());
      document.setValue("share_id", isShare ? itemId.getType().name() + "," + itemId.getValue() : null);
      document.setValue("name_sort", name);
      document.setValues("drive_parent_folder_id",
          FluentIterable.from(parentFolders).transform(f -> f.getDocumentId().toSearchId()));
      // Tags are split at each comma without trimming, e.g. "a,b" gives "a" and "b"; a missing
      // document gives no tags.
      document.setValues("tags", metadata != null ? Splitter.on(',').split(metadata.getTags()) : ImmutableList.of());
      // File-only fields; the folder branch writes nothing, and the value accept returns is not
      // used.
      documentVersion.accept(file -> {
        document.setValue("FILE_SIZE", String.valueOf(file.getFileSize()));
        document.setValue("MIME_TYPE", file.getMimeType());
        document.setValue("FILE_TYPE", FileMetaInfoUtil.getFileType(file.getMimeType()).toSearchDriveFileType().toString());
        return file;
      }, folder -> folder);
    }
  },

  CONTENT {
    @Override
    public void publish(final DocumentVersionBO documentVersion, final SearchIndexPublisher publisher) {
      // Only file versions publish content, passing the document id, storage id and size; folders
      // publish nothing.
      documentVersion.accept((FileVersionBO file) -> {
        publisher.publishIndexContent(file.getDocumentId(), file.getStorageId(), file.getFileSize());
        return file;
      }, folder -> folder);
    }
  };

  /** The field groups to write for the queued index types: all for {@code ALL}, else the metadata. */
  public static ImmutableSet<SearchIndexFieldGroup> forIndexType(final Collection<SearchIndexType> indexTypes) {
    // ALL adds CONTENT; any other set, including an empty one, still gives METADATA.
    return indexTypes.contains(SearchIndexType.ALL) ? ImmutableSet.of(METADATA, CONTENT) : ImmutableSet.of(METADATA);
  }

  /**
   * Base versions do nothing, so a constant overrides only the phases it takes part in.
   */
  public void requirements(final DocumentVersionBO documentVersion, final IndexRequirementsCollector collector) {
  }

  public void setValues(final SolrDocumentWrapper document, final DocumentVersionBO documentVersion,
      final IndexerData indexData) {
  }

  public void publish(final DocumentVersionBO documentVersion, final SearchIndexPublisher publisher) {
  }
}
