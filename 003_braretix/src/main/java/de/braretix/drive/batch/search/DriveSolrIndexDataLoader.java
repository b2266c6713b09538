/*
 * Builds Drive's Solr index documents for batches of document ids and publishes file content once
 * those documents have been sent. Each batch turns the ids into a metadata request and loads one
 * IndexerData snapshot from SearchIndexDataService. Share root folders come from SharesService,
 * and every other field (name, type, app, dates, tenant, roles, tags, description, file facts,
 * parent folders) is derived from that snapshot by static helpers. Full updates reuse the metadata
 * documents and register a LoaderContext callback that publishes content for file versions after
 * the send. Reindexing enumerates document ids through DocumentService, and only for DRIVE_FILE.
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
import de.braretix.drive.business.shares.SharesService;
import de.braretix.drive.common.authorization.model.Role;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.search.shared.DefaultSolrIndexDataLoader;
import de.braretix.search.shared.LoaderContext;
import de.braretix.search.shared.SolrIndexQueue;
import de.braretix.search.shared.model.GlobalAdditionalFields;
import de.braretix.search.shared.model.JustApp;
import de.braretix.search.shared.model.JustSocialContentAtomicUpdateSolrDocument;
import de.braretix.search.shared.model.JustSocialFullUpdateSolrDocument;
import de.braretix.search.shared.model.JustSocialMetadataAtomicUpdateSolrDocument;
import de.braretix.search.shared.model.SearchType;
import de.braretix.search.shared.model.SearchableId;
import de.braretix.search.shared.model.SolrIndexType;
import de.braretix.search.shared.model.TenantId;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Supplies the DRIVE implementations of the DefaultSolrIndexDataLoader load and reindex hooks. The
 * private helpers are static and read only from the IndexerData passed to them, so the only
 * instance state is the four injected collaborators.
 */
@Service
@ParametersAreNonnullByDefault
public class DriveSolrIndexDataLoader extends DefaultSolrIndexDataLoader {

    /**
     * Source of the IndexerData snapshot that each load reads from.
     */
    private final SearchIndexDataService _searchIndexDataService;
    /**
     * Resolves the root folder document of each share item.
     */
    private final SharesService _sharesService;
    private final DocumentService _documentService;
    /**
     * Receives file content once the metadata has been sent to search.
     */
    private final SearchIndexPublisher _searchIndexPublisher;

    public DriveSolrIndexDataLoader(final SearchIndexDataService searchIndexDataService,
                                    final SolrIndexQueue solrIndexQueue,
                                    final SharesService sharesService,
                                    final DocumentService documentService,
                                    final SearchIndexPublisher searchIndexPublisher) {
        // Registers this loader with the superclass for JustApp.DRIVE, passing a fixed string and
        // the shared queue.
        super(JustApp.DRIVE, "25.1.11-4368", solrIndexQueue);
        _searchIndexDataService = searchIndexDataService;
        _sharesService = sharesService;
        _documentService = documentService;
        _searchIndexPublisher = searchIndexPublisher;
    }

    @Override
    public Map<SearchableId, JustSocialFullUpdateSolrDocument> loadFullData(final List<SearchableId> ids, final LoaderContext context) {
        // the indexer data is loaded once and used both for the metadata and for publishing the file content
        IndexerData indexData = loadIndexerData(ids);
        // Converts each metadata document to a full update by passing null to
        // toFullUpdateSolrDocument. Keys stay unique because loadMetaData returns an ImmutableMap,
        // so toMap cannot meet a duplicate key.
        Map<SearchableId, JustSocialFullUpdateSolrDocument> result = loadMetaData(ids, indexData).entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().toFullUpdateSolrDocument(null)
                ));
        // only publish file content AFTER we know that these documents will be written to solr. This method returns a map with
        // those documents, which will be written to solr afterwards, so this view on which documents will be updated can be used
        // to directly publish the content.
        context.doAfterSendToSearchService(() -> {
            // The callback captures result and indexData, so it reads the same snapshot used for
            // the metadata instead of reloading it. Ids with no current version in that snapshot
            // are skipped.
            result.values().forEach(document -> {
                DocumentId documentId = SearchUtils.toDocumentId(document.getId());
                DocumentVersionBO documentVersion = indexData.getCurrentDocumentVersion(documentId);
                if (documentVersion != null) {
                    // The visitor needs a return value on both branches, so both return this. Only
                    // the file branch has a side effect, so folders publish nothing.
                    documentVersion.accept(
                            file -> {
                                // Uses the document id, storage id and size taken from the
                                // snapshot's file version.
                                _searchIndexPublisher.publishIndexContent(file.getDocumentId(), file.getStorageId(), file.getFileSize());
                                return this;
                            },
                            folder -> this);
                }
            });
        });
        return result;
    }

    @Override
    public Map<SearchableId, JustSocialMetadataAtomicUpdateSolrDocument> loadMetaData(final List<SearchableId> ids,
                                                                                      final LoaderContext context) {
        // Loads a fresh snapshot on every call. loadFullData does not go through here, so each
        // public load queries SearchIndexDataService once.
        IndexerData indexData = loadIndexerData(ids);
        return loadMetaData(ids, indexData);
    }

    @Override
    public Map<SearchableId, JustSocialContentAtomicUpdateSolrDocument> loadContentData(final List<SearchableId> ids,
                                                                                        final LoaderContext context) {
        // the content is published in loadFullData
        return null;
    }

    @Override
    @Transactional
    public void handleReindexForTypes(final Set<? extends SearchType> types, @Nullable final TenantId tenantId) {
        // Only delegates; the override adds a Spring transaction around the superclass reindex.
        super.handleReindexForTypes(types, tenantId);
    }

    @Override
    @Transactional
    public Stream<SearchableId> getAllSearchableIdForType(final SearchType type, @Nullable final TenantId tenantId) {
        // Every other type yields no ids, so DRIVE_FOLDER or DRIVE_SHARE reindex requests
        // enumerate nothing here.
        if (SearchType.DRIVE_FILE != type) {
            return Stream.empty();
        }
        // A tenant-scoped reindex is rejected rather than answered with an unfiltered stream.
        if (tenantId != null) {
            throw new UnsupportedOperationException("Retrieving DocumentIds depending on tenantId is not supported.");
        }
        // Every id from streamAllDocumentId is mapped to a SearchableId through its search id
        // string.
        return _documentService.streamAllDocumentId()
                .map(documentId -> SearchableId.Companion.fromCanonicalId(documentId.toSearchId()));
    }

    /**
     * Load {@link IndexerData} for a list of {@link SearchableId} to collect all metadata informations, which are needed for
     * them.
     */
    @Nonnull
    private IndexerData loadIndexerData(final List<SearchableId> ids) {
        // Keyed by document id in a set multimap, so duplicate ids collapse to one METADATA entry.
        ImmutableSetMultimap.Builder<DocumentId, SolrIndexType> documents = ImmutableSetMultimap.builder();
        ids.forEach((id) -> {
            documents.put(SearchUtils.toDocumentId(id), SolrIndexType.METADATA);
        });
        return _searchIndexDataService.getIndexData(documents.build());
    }

    @Nonnull
    private Map<SearchableId, JustSocialMetadataAtomicUpdateSolrDocument> loadMetaData(final List<SearchableId> ids,
                                                                                       final IndexerData indexData) {
        // retrieve all rootFolderIds of shared items for the changed documents, because we need them as parentIds for the
        // metadata update
        Set<ItemId> shareIds = ids.stream()
                .map(id -> indexData.getCurrentDocumentVersion(SearchUtils.toDocumentId(id)))
                .filter(version -> version != null && version.getItemId().getType().equals(ItemType.SHARE))
                .map(DocumentVersionBO::getItemId)
                .collect(Collectors.toSet());
        // Share ids come only from current versions whose item is a SHARE, with missing versions
        // filtered out first. The map gives each share's root folder document id, used below as
        // the parent of versions inside the share.
        ImmutableMap<ItemId, DocumentId> rootFolderIds = _sharesService.getRootFolderIds(shareIds);
        // create metadata update solr documents
        ImmutableMap.Builder<SearchableId, JustSocialMetadataAtomicUpdateSolrDocument> result = ImmutableMap.builder();
        // Copying into a HashSet drops duplicate ids, which ImmutableMap.Builder.build would
        // reject. The map then follows set order, not input order.
        new HashSet<>(ids).forEach((id) -> {
            JustSocialMetadataAtomicUpdateSolrDocument solrDocument =
                    createMetadataAtomicUpdateSolrDocument(id, rootFolderIds, indexData);
            // Ids without a searchable current version get no entry, so the map can be smaller
            // than ids.
            if (solrDocument != null) {
                result.put(id, solrDocument);
            }
        });
        return result.build();
    }


    /**
     * Performs the computation of the {@link JustSocialMetadataAtomicUpdateSolrDocument} for the given
     * document id.
     */
    @CheckForNull
    private static JustSocialMetadataAtomicUpdateSolrDocument createMetadataAtomicUpdateSolrDocument(final SearchableId searchableId,
                                                                                                     final ImmutableMap<ItemId,
                                                                                                             DocumentId> rootFolderIds,
                                                                                                     final IndexerData indexData) {
        DocumentId documentId = SearchUtils.toDocumentId(searchableId);
        DocumentVersionBO documentVersion = indexData.getCurrentDocumentVersion(documentId);
        // Null versions and versions excluded by their item type's searchability produce no
        // document.
        if (!SearchUtils.isSearchable(documentVersion)) {
            return null;
        }
        // The version's own item id serves as its parent: a share, a post or another item type.
        ItemId parentId = documentVersion.getItemId();
        boolean parentIsShare = parentId.getType().equals(ItemType.SHARE);
        // Example: the root version of a SHARE item is the share itself, so isShare is true and
        // the type is DRIVE_SHARE. A non-root version under a share has isShare false and is
        // parented to the share's root folder.
        boolean isShare = documentVersion.isRoot() && parentIsShare;
        // For share members the parent is the share's root folder document id. If the map lacks
        // that id, toSearchableId(null) yields null.
        SearchableId searchableParentId = toSearchableId(parentIsShare ? rootFolderIds.get(parentId) : parentId);
        ItemBO parentItem = indexData.getItem(parentId);
        // For a root version the item's name wins when the item was loaded, so shares are indexed
        // under their share name.
        String name = getName(documentVersion, parentItem);
        SearchType searchType = isShare ? SearchType.DRIVE_SHARE : documentVersion.accept(
                file -> SearchType.DRIVE_FILE,
                folder -> SearchType.DRIVE_FOLDER);
        // Share documents carry tenant and visible roles and no parent. All others carry the
        // parent in both parent slots and null tenant and roles. The name is passed twice.
        return new JustSocialMetadataAtomicUpdateSolrDocument(
                searchableId,
                name,
                getApp(parentId),
                searchType,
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
                getSearchableFields(documentVersion, indexData),
                getAdditionalFields(documentVersion, isShare, indexData)
        );
    }

    @Nonnull
    private static Instant getPublicationDate(final DocumentVersionBO documentVersion, final IndexerData indexData) {
        // Uses the first published date of the version's first public change. If that change is
        // not in the snapshot, or has no date, the version's change date is used.
        ChangeBO firstPublicChange = indexData.getChange(documentVersion.getFirstPublicChange());
        return Optional.ofNullable(firstPublicChange != null ? firstPublicChange.getFirstPublishedDate() : null)
                .orElseGet(documentVersion::getChangeDate);
    }

    @Nonnull
    private static JustApp getApp(final ItemId parentId) {
        // Only POST parents map to NEWS.
        if (ItemType.POST.equals(parentId.getType())) {
            return JustApp.NEWS;
        } else {
            // DRIVE is the default.
            return JustApp.DRIVE;
        }
    }

    @Nonnull
    private static String getName(final DocumentVersionBO documentVersion, @Nullable final ItemBO item) {
        // A null item, for example one absent from the snapshot, falls back to the version's own
        // name.
        if (documentVersion.isRoot() && item != null) {
            // use share name instead of documentVersion name
            return item.getName();
        } else {
            return documentVersion.getName();
        }
    }

    @Nonnull
    private static Set<String> getVisibleRoles(final DocumentVersionBO documentVersion,
                                               final IndexerData indexData) {
        ItemBO item = indexData.getItem(documentVersion.getItemId());
        // An item absent from the snapshot also yields an empty set.
        if (item == null || item.isDeleted()) {
            // in case the share is already deleted, no roles are visible
            return ImmutableSet.of();
        } else {
            // The action depends on the version: public versions use DOCUMENT_READ, others
            // DOCUMENT_READ_PRIVATE. The roles are flattened to their role strings.
            ImmutableSet<Role> v = indexData.getVisibilities(documentVersion.getItemId(), readActionForDocument(documentVersion));
            return v.stream().map(Role::getRoleString).collect(Collectors.toSet());
        }
    }

    @CheckForNull
    private static TenantId getTenantId(@Nullable final ItemBO parentItem) {
        // Also returns null when the item is not in the snapshot.
        if (parentItem == null || parentItem.isDeleted()) {
            // in case the share is already deleted, don't return any tenant.
            return null;
        } else {
            // Converts the drive tenant id into the search model's TenantId through its id value.
            de.braretix.drive.common.tenant.model.TenantId tenantId = parentItem.getTenantId();
            if (tenantId == null) {
                return null;
            } else {
                return new TenantId(tenantId.getId());
            }
        }
    }

    @Nonnull
    private static StaticAction readActionForDocument(final DocumentVersionBO document) {
        // Picks the read permission that decides which roles can see a share.
        return document.isPublic() ? StaticAction.DOCUMENT_READ : StaticAction.DOCUMENT_READ_PRIVATE;
    }

    @Nonnull
    private static List<String> getTags(final DocumentVersionBO documentVersion, final IndexerData indexData) {
        DocumentBO metadata = indexData.getDocument(documentVersion.getDocumentId());
        if (metadata != null) {
            // Splits on every comma without trimming, so tags "a, b" become "a" and " b". No
            // document in the snapshot means no tags.
            return Lists.newArrayList(Splitter.on(',').split(metadata.getTags()));
        } else {
            return ImmutableList.of();
        }
    }

    @Nonnull
    private static Map<String, List<String>> getSearchableFields(final DocumentVersionBO documentVersion,
                                                                 final IndexerData indexData) {
        DocumentBO metadata = indexData.getDocument(documentVersion.getDocumentId());
        if (metadata != null) {
            // The description is the only searchable field, stored as a one-element list. Without
            // a document the map is empty.
            return Map.of(
                    "description", ImmutableList.of(metadata.getDescription())
            );
        } else {
            return Map.of();
        }
    }

    @Nonnull
    private static Map<String, List<String>> getAdditionalFields(final DocumentVersionBO documentVersion,
                                                                 final boolean isShare, final IndexerData indexData) {
        // Files contribute size, MIME type and a file type derived from the MIME type, while
        // folders start empty. Both maps are mutable HashMaps because entries are added below.
        HashMap<String, List<String>> result = documentVersion.accept(
                file -> {
                    HashMap<String, List<String>> map = new HashMap<>();
                    map.put(GlobalAdditionalFields.FILE_SIZE.name(), List.of(String.valueOf(file.getFileSize())));
                    map.put(GlobalAdditionalFields.MIME_TYPE.name(), List.of(file.getMimeType()));
                    map.put(GlobalAdditionalFields.FILE_TYPE.name(),
                            List.of(FileMetaInfoUtil.getFileType(file.getMimeType()).toSearchDriveFileType().toString()));
                    return map;
                },
                folder -> new HashMap<>()
        );
        if (isShare) {
            SearchableId searchableId = toSearchableId(documentVersion.getItemId());
            // Only shares get share_id, which is the SearchableId of their item.
            result.put("share_id", searchableId != null ? List.of(searchableId.toString()) : null);
        }
        DocumentVersionId documentVersionId = documentVersion.getId();
        // Parent folders come from the snapshot path of this version. The version itself is
        // dropped, path entries that are not folders are skipped, and each folder is indexed by
        // its document search id in path order.
        List<String> parentFolders = indexData.getPath(documentVersionId).stream()
                // don't set the documentVersion itself as parentFolder
                .filter(pathId -> !pathId.equals(documentVersionId))
                .map(indexData::getFolder)
                // if a documentVersion is a file and not a folder, there is no value for folder ==> filter these folderVersions
                .filter(Objects::nonNull)
                .map(DocumentVersionBO::getDocumentId)
                .map(DocumentId::toSearchId)
                .collect(Collectors.toList());
        // Set for every document, possibly as an empty list.
        result.put("drive_parent_folder_id", parentFolders);
        return result;
    }

    @CheckForNull
    private static SearchableId toSearchableId(@Nullable final AbstractId<?> id) {
        // ItemIds keep their raw value and type name, and DocumentIds go through their canonical
        // search id. Null or any other id type gives null.
        if (id instanceof ItemId itemId) {
            return new SearchableId(itemId.getValue(), itemId.getType().name());
        } else if (id instanceof DocumentId) {
            return SearchableId.Companion.fromCanonicalId(((DocumentId) id).toSearchId());
        } else {
            return null;
        }
    }

}
