/*
 * Supplies the search service with Solr documents for drive documents, turning SearchableIds of
 * type DRIVE_DOCUMENT into metadata or full-update documents. Each load first fetches one
 * IndexerData batch for all ids. It then resolves root folders for share-owned versions in a
 * single SharesService call and builds one document per id whose current version passes
 * SearchUtils.isSearchable. Full loads derive from the metadata documents and register a callback
 * that, once the documents are sent, asks SearchIndexPublisher to index the stored content of each
 * file version. Reindexing enumerates every document id through DocumentService, only for the
 * DOCUMENT search type and only without a tenant.
 */
package de.braretix.drive.batch.search;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Lists;

import de.braretix.drive.business.document.DocumentService;
import de.braretix.drive.business.document.util.FileMetaInfoUtil;
import de.braretix.drive.business.document.util.FileType;
import de.braretix.drive.business.shares.SharesService;
import de.braretix.drive.common.authorization.model.Role;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.drive.persistence.search.model.SearchIndexType;
import de.braretix.search.shared.DefaultSolrIndexDataLoader;
import de.braretix.search.shared.LoaderContext;
import de.braretix.search.shared.SolrIndexQueue;
import de.braretix.search.shared.model.JustApp;
import de.braretix.search.shared.model.JustSocialContentAtomicUpdateSolrDocument;
import de.braretix.search.shared.model.JustSocialFullUpdateSolrDocument;
import de.braretix.search.shared.model.JustSocialMetadataAtomicUpdateSolrDocument;
import de.braretix.search.shared.model.SearchType;
import de.braretix.search.shared.model.SearchableId;
import de.braretix.search.shared.model.TenantId;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@ParametersAreNonnullByDefault
public class DriveSolrIndexDataLoader extends DefaultSolrIndexDataLoader {

  /**
   * Gives the IndexerData batch that every load queries for versions, items, changes, documents
   * and visibilities.
   */
  private final SearchIndexDataService _searchIndexDataService;
  /**
   * Called once per metadata load to map share item ids to the document ids of their root folders.
   */
  private final SharesService          _sharesService;
  /**
   * Used here only to stream every document id during a reindex.
   */
  private final DocumentService        _documentService;
  /**
   * Called only from the after-send callback of loadFullData, and only for file versions.
   */
  private final SearchIndexPublisher   _searchIndexPublisher;


  public DriveSolrIndexDataLoader(final SearchIndexDataService searchIndexDataService,
                                  final SolrIndexQueue solrIndexQueue,
                                  final SharesService sharesService,
                                  final DocumentService documentService,
                                  final SearchIndexPublisher searchIndexPublisher) {
    super(JustApp.DRIVE, "24.10.13-4232", solrIndexQueue);

    _searchIndexDataService = searchIndexDataService;
    _sharesService = sharesService;
    _documentService = documentService;
    _searchIndexPublisher = searchIndexPublisher;
  }


  public Map<SearchableId, JustSocialFullUpdateSolrDocument> loadFullData(List<SearchableId> ids,
                                                                          LoaderContext context) {
    final IndexerData indexData = loadIndexerData(ids);
    final Map<SearchableId, JustSocialFullUpdateSolrDocument> result = loadMetaData(ids, indexData).entrySet()
                                                                                                   .stream()
                                                                                                   .collect(Collectors.toMap(
                                                                                                          Map.Entry::getKey,
                                                                                                          e -> e.getValue()
                                                                                                                .toFullUpdateSolrDocument(
                                                                                                                         null)));
    // Runs only after the documents have gone to the search service. It reuses the indexData
    // loaded above, so each entry's version is looked up again in the same batch rather than
    // reloaded.
    context.doAfterSendToSearchService(() -> {
      result.values().forEach(document -> {
        final DocumentId documentId = toDocumentId(document.getId());
        final DocumentVersionBO documentVersion = indexData.getCurrentDocumentVersion(documentId);
        if (documentVersion != null) {
          // Only file versions trigger a content publish with their document id, storage id and
          // size. The folder branch does nothing, and the visitor's return value is ignored.
          documentVersion.accept(file -> {
                                   _searchIndexPublisher.publishIndexContent(file.getDocumentId(), file.getStorageId(),
                                                                             file.getFileSize());
                                   return this;
                                 },
                                 folder -> {
                                   return this;
                                 });
        }
      });
    });
    return result;
  }


  /**
   * Handles metadata-only updates; the context argument is not used.
   */
  public Map<SearchableId, JustSocialMetadataAtomicUpdateSolrDocument> loadMetaData(List<SearchableId> ids,
                                                                                    LoaderContext context) {
    final IndexerData indexData = loadIndexerData(ids);
    return loadMetaData(ids, indexData);
  }


  public Map<SearchableId, JustSocialContentAtomicUpdateSolrDocument> loadContentData(
         final List<SearchableId> ids, LoaderContext context) {
    return null; // there is no content
  }


  @Override
  @Transactional
  public void handleReindexForTypes(Set<? extends SearchType> types, TenantId tenantId) {
    super.handleReindexForTypes(types, tenantId);
  }


  /**
   * Any search type other than DOCUMENT yields an empty stream, and a non-null tenant throws
   * UnsupportedOperationException. With a null tenant, every document id from DocumentService is
   * mapped to its canonical SearchableId.
   */
  @Transactional
  public Stream<SearchableId> getAllSearchableIdForType(SearchType type, @Nullable TenantId tenantId) {
    if ((SearchType.DOCUMENT != type)) {
      return Stream.empty();
    }

    if (tenantId != null) {
      throw new UnsupportedOperationException("Retrieving DocumentIds depending on tenantId is not supported.");
    }

    return _documentService.streamAllDocumentId()
                           .map(documentId -> SearchableId.Companion.fromCanonicalId(documentId.toSearchId()));
  }


  @Nonnull
  private IndexerData loadIndexerData(List<SearchableId> ids) {
    // A set multimap collapses repeated ids, and every entry requests only METADATA data for its
    // document.
    final ImmutableSetMultimap.Builder<DocumentId, SearchIndexType> documents = ImmutableSetMultimap.builder();
    ids.forEach(id -> documents.put(toDocumentId(id), SearchIndexType.METADATA));
    return _searchIndexDataService.getIndexData(documents.build());
  }


  @Nonnull
  private Map<SearchableId, JustSocialMetadataAtomicUpdateSolrDocument> loadMetaData(
         List<SearchableId> ids, IndexerData indexData) {
    // Collects the share items that own a current version, so that root folders are fetched once
    // for the whole batch instead of once per id.
    final Set<ItemId> shareIds = ids.stream()
                                    .map(id -> indexData.getCurrentDocumentVersion(toDocumentId(id)))
                                    .filter(version -> (version != null) &&
                                                       version.getItemId().getType().equals(ItemType.SHARE))
                                    .map(DocumentVersionBO::getItemId)
                                    .collect(Collectors.toSet());
    final ImmutableMap<ItemId, DocumentId> rootFolderIds = _sharesService.getRootFolderIds(shareIds);
    final ImmutableMap.Builder<SearchableId, JustSocialMetadataAtomicUpdateSolrDocument> result =
         ImmutableMap.builder();
    // Ids that yield null are left out. ImmutableMap.Builder rejects a repeated key at build(), so
    // each id must appear only once in ids.
    ids.forEach(id -> {
      final JustSocialMetadataAtomicUpdateSolrDocument solrDocument = createMetadataAtomicUpdateSolrDocument(id,
                                                                                                             rootFolderIds,
                                                                                                             indexData);
      if (solrDocument != null) {
        result.put(id, solrDocument);
      }
    });
    return result.build();
  }


  @Nonnull
  private static DocumentId toDocumentId(final SearchableId searchableId) {
    // Only ids whose type string is DRIVE_DOCUMENT are accepted. The value must parse as a UUID,
    // or UUID.fromString throws IllegalArgumentException.
    if (!"DRIVE_DOCUMENT".equals(searchableId.getType())) {
      throw new IllegalStateException("Type of SearchableId is not a documentId: " + searchableId.toCanonicalId());
    }
    return new DocumentId(UUID.fromString(searchableId.getValue()));
  }


  @CheckForNull
  private static JustSocialMetadataAtomicUpdateSolrDocument createMetadataAtomicUpdateSolrDocument(
         SearchableId searchableId, ImmutableMap<ItemId, DocumentId> rootFolderIds, IndexerData indexData) {
    final DocumentId documentId = toDocumentId(searchableId);
    final DocumentVersionBO documentVersion = indexData.getCurrentDocumentVersion(documentId);
    // isSearchable also returns false for a null version, so documentVersion is non-null after
    // this check.
    if (!SearchUtils.isSearchable(documentVersion)) {
      return null;
    }

    // The version's item id is treated as the parent of the document; its type decides the share
    // handling, the app and the searchability.
    final ItemId parentId = documentVersion.getItemId();
    final boolean parentIsShare = parentId.getType().equals(ItemType.SHARE);
    // Only the root version of a share-owned tree counts as the share itself. A share's root
    // folder gives isShare true, while a subfolder of the same share gives false with
    // parentIsShare true.
    final boolean isShare = documentVersion.isRoot() && parentIsShare;

    // Inside a share, the parent becomes the share's root folder document instead of the share
    // item. A share absent from rootFolderIds gives a null map value, which toSearchableId turns
    // into a null parent.
    final SearchableId searchableParentId = toSearchableId(parentIsShare
                                                           ? rootFolderIds.get(parentId)
                                                           : parentId);

    final ItemBO parentItem = indexData.getItem(parentId);

    final String name = getName(documentVersion, parentItem);
    // Share roots get a tenant and visible roles but no parent id. Every other document gets the
    // parent id in two argument positions and no tenant or roles. The name fills two positions in
    // both cases.
    return new JustSocialMetadataAtomicUpdateSolrDocument(searchableId,
                                                          name,
                                                          getApp(parentId),
                                                          documentVersion.getChangeDate(),
                                                          getPublicationDate(documentVersion, indexData),
                                                          isShare ? getTenantId(parentItem) : null,
                                                          isShare ? null : searchableParentId,
                                                          isShare ? getVisibleRoles(documentVersion, indexData) : null,
                                                          null,
                                                          null,
                                                          name,
                                                          isShare ? null : searchableParentId,
                                                          getTags(documentVersion, indexData),
                                                          getSearchableAdditionalData(documentVersion, indexData),
                                                          getUnsearchableAdditionalData(documentVersion, isShare));
  }


  @Nonnull
  private static Instant getPublicationDate(final DocumentVersionBO documentVersion, final IndexerData indexData) {
    final ChangeBO firstPublicChange = indexData.getChange(documentVersion.getFirstPublicChange());
    // Takes the first published date of the version's first public change. If that change is not
    // found or has no such date, the version's own change date is used instead.
    return Optional.ofNullable(firstPublicChange != null
                               ? firstPublicChange.getFirstPublishedDate()
                               : null)
                   .orElseGet(documentVersion::getChangeDate);
  }


  @Nonnull
  private static JustApp getApp(final ItemId parentId) {
    // Documents owned by a post are attributed to the news app; every other owner type keeps the
    // drive app.
    if (ItemType.POST.equals(parentId.getType())) {
      return JustApp.NEWS;
    }

    return JustApp.DRIVE;
  }


  @Nonnull
  private static String getName(final DocumentVersionBO documentVersion, @Nullable final ItemBO item) {
    // A root version takes the name of its owning item when that item was loaded, so a share's
    // root folder is indexed under the share's name. Otherwise the version's own name is used.
    if (documentVersion.isRoot() && (item != null)) {
      return item.getName();
    }

    return documentVersion.getName();
  }


  @Nonnull
  private static Set<String> getVisibleRoles(final DocumentVersionBO documentVersion,
                                             final IndexerData indexData) {
    final ItemBO item = indexData.getItem(documentVersion.getItemId());
    // A missing or deleted item yields an empty set, so no roles are indexed for the document.
    if (item == null || item.isDeleted()) {
      return ImmutableSet.of();
    }

    // The action depends on the public flag: public versions list the roles for DOCUMENT_READ, and
    // private ones the roles for DOCUMENT_READ_PRIVATE. Each role is stored by its role string.
    final ImmutableSet<Role> v = indexData.getVisibilities(documentVersion.getItemId(),
                                                           readActionForDocument(documentVersion));
    return v.stream()
            .map(Role::getRoleString)
            .collect(Collectors.toSet());
  }


  @CheckForNull
  private static TenantId getTenantId(@Nullable final ItemBO parentItem) {
    // Converts the drive tenant id into the search model's TenantId with the same id. The result
    // is null when the item is absent, deleted or has no tenant.
    if (parentItem == null || parentItem.isDeleted()) {
      return null;
    }
    final de.braretix.drive.common.tenant.model.TenantId tenantId =
         parentItem.getTenantId();
    return tenantId != null ? new TenantId(tenantId.getId()) : null;
  }


  @Nonnull
  private static StaticAction readActionForDocument(final DocumentVersionBO document) {
    return document.isPublic() ? StaticAction.DOCUMENT_READ : StaticAction.DOCUMENT_READ_PRIVATE;
  }




  @Nonnull
  private static List<String> getTags(final DocumentVersionBO documentVersion,
                                      final IndexerData indexData) {
    final DocumentBO metadata = indexData.getDocument(documentVersion.getDocumentId());
    if (metadata == null) {
      return ImmutableList.of();
    }

    // Splitter neither trims nor drops empty parts, so "a, b" becomes ["a", " b"] and an empty
    // tags string becomes a single empty tag.
    return Lists.newArrayList(Splitter.on(',').split(metadata.getTags()));
  }


  @Nonnull
  private static Map<String, List<String>> getSearchableAdditionalData(final DocumentVersionBO documentVersion,
                                                                       final IndexerData indexData) {
    final DocumentBO metadata = indexData.getDocument(documentVersion.getDocumentId());
    if (metadata == null) {
      return ImmutableMap.of();
    }
    // ImmutableList.of does not accept null, so this relies on the document having a description.
    return ImmutableMap.of("description", ImmutableList.of(metadata.getDescription()));
  }


  @Nonnull
  private static Map<String, String> getUnsearchableAdditionalData(final DocumentVersionBO documentVersion,
                                                                   final boolean isShare) {
    // Both visitor branches return a mutable HashMap. Folders store a null file_size, which
    // immutable Guava maps reject, and share_id may be added after the visit.
    final HashMap<String, String> result = documentVersion.accept(
           (FileVersionBO file) -> {
             final HashMap<String, String> map = new HashMap<>();
             // file_size holds the byte count as text, so 2048 becomes "2048". Locale.US keeps the
             // lower-casing of the file type independent of the default locale.
             map.put("file_size", String.valueOf(file.getFileSize()));
             map.put("mime_type", file.getMimeType());
             map.put("file_type", FileMetaInfoUtil.getFileType(file.getMimeType()).toString().toLowerCase(Locale.US));
             map.put("document_type", "FILE");
             return map;
           },
           (FolderVersionBO folder) -> {
             final HashMap<String, String> map = new HashMap<>();
             map.put("file_size", null);
             map.put("mime_type", FileMetaInfoUtil.FOLDER.toString());
             map.put("file_type", FileType.FOLDER.toString().toLowerCase(Locale.US));
             // A share's root folder is tagged SHARE and any other folder FOLDER; files are always
             // FILE.
             map.put("document_type", isShare ? "SHARE" : "FOLDER");
             return map;
           });
    if (isShare) {
      // share_id is set only for share roots and holds the string form of the share item's
      // SearchableId.
      final SearchableId searchableId = toSearchableId(documentVersion.getItemId());
      result.put("share_id", searchableId != null ? searchableId.toString() : null);
    }
    return result;
  }


  @CheckForNull
  private static SearchableId toSearchableId(@Nullable final AbstractId<?> id) {
    // Item ids keep their raw value and use the item type's enum name as the type. Document ids go
    // through their canonical search id. Null, or any other id type, gives null.
    if (id instanceof ItemId) {
      final ItemId itemId = (ItemId) id;
      return new SearchableId(itemId.getValue(), itemId.getType().name());
    } else if (id instanceof DocumentId) {
      return SearchableId.Companion.fromCanonicalId(((DocumentId) id).toSearchId());
    }

    return null;
  }
}
