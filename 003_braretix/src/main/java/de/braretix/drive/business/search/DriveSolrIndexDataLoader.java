/*
 * Supplies the shared Solr indexing framework with index documents for drive documents. Each load
 * maps the requested searchable ids to document ids and fetches the needed data in one IndexerData
 * call. It then builds one metadata document for each id that has a current, searchable version,
 * leaving the other ids out of the result. loadFullData turns those into full-update documents and
 * registers a callback that publishes content indexing for each file after the documents reach the
 * search service. Content-only loads return null, and reindex enumeration yields ids only for
 * DRIVE_FILE and only across all tenants.
 */
package de.braretix.drive.business.search;

import static de.braretix.drive.business.search.SearchUtils.isSearchable;
import static de.braretix.drive.business.search.SearchUtils.toDocumentId;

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
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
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

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DriveSolrIndexDataLoader extends DefaultSolrIndexDataLoader
{
  private final SearchIndexDataService _searchIndexDataService;
  private final SharesService _sharesService;
  private final DocumentService _documentService;
  private final SearchIndexPublisher _searchIndexPublisher;

  public DriveSolrIndexDataLoader(final SearchIndexDataService searchIndexDataService, final SolrIndexQueue solrIndexQueue, final SharesService sharesService,
                                  final DocumentService documentService,
                                  final SearchIndexPublisher searchIndexPublisher)
  {
    // Registers this loader with the base class for the DRIVE app, with a fixed version string and
    // the shared queue.
    super(JustApp.DRIVE, "26.9.9-5290", solrIndexQueue);
    this._searchIndexDataService = searchIndexDataService;
    this._sharesService = sharesService;
    this._documentService = documentService;
    this._searchIndexPublisher = searchIndexPublisher;
  }

  public Map<SearchableId, JustSocialFullUpdateSolrDocument> loadFullData(final List<SearchableId> ids, final LoaderContext loaderContext)
  {
    var indexData = loadIndexerData(ids);

    var loadMetaData = loadMetaData(ids, indexData);

    var result = loadMetaData
      .entrySet()
      .stream()
      .collect(
        Collectors.toMap(
          Map.Entry::getKey,
          e -> e.getValue().toFullUpdateSolrDocument(null)));

    // Runs only after the documents have been sent. It looks up each document's version again in
    // the same preloaded data and publishes the document id, storage id and size for files;
    // folders do nothing.
    loaderContext.doAfterSendToSearchService(() -> result.values().forEach(document -> {
      var documentId = toDocumentId(document.getId());
      var documentVersion = indexData.getCurrentDocumentVersion(documentId);
      if (documentVersion != null)
      {
        documentVersion.<Void>accept(file -> {
          _searchIndexPublisher.publishIndexContent(file.getDocumentId(), file.getStorageId(), file.getFileSize());
          return null;
        }, folder -> null);
      }
    }));

    return result;
  }

  /**
   * Metadata-only loads fetch fresh index data per call, then reuse the same builder as full
   * loads.
   */
  public Map<SearchableId, JustSocialMetadataAtomicUpdateSolrDocument> loadMetaData(final List<SearchableId> ids, final LoaderContext loaderContext)
  {
    var indexData = loadIndexerData(ids);
    return loadMetaData(ids, indexData);
  }

  @Nullable
  public Map<SearchableId, JustSocialContentAtomicUpdateSolrDocument> loadContentData(final List<SearchableId> ids, final LoaderContext loaderContext)
  {
    // Always null, whatever ids are passed, so this loader produces no content-only update
    // documents.
    return null;
  }

  @Override
  @Transactional
  public void handleReindexForTypes(final Set<? extends SearchType> types, @Nullable final TenantId tenantId)
  {
    // Only adds a transaction around the base implementation.
    super.handleReindexForTypes(types, tenantId);
  }

  @Transactional
  public Stream<SearchableId> getAllSearchableIdForType(final SearchType type, @Nullable final TenantId tenantId)
  {
    // Folder and share types yield an empty stream, so only the file type enumerates ids.
    if (!SearchType.DRIVE_FILE.equals(type))
    {
      return Stream.empty();
    }

    // A tenant-scoped reindex is rejected with an exception; only a null tenant, meaning all
    // documents, is handled.
    if (tenantId != null)
    {
      throw new UnsupportedOperationException("Retrieving DocumentIds depending on tenantId is not supported.");
    }

    return _documentService.streamAllSearchableDocumentIds()
      .map(documentId -> SearchableId.Companion.fromCanonicalId(documentId.toSearchId()));
  }

  private IndexerData loadIndexerData(final List<SearchableId> ids)
  {
    // Every id is requested with the METADATA index type. The set multimap stores a repeated id
    // only once.
    var documents = ImmutableSetMultimap.<DocumentId, SolrIndexType>builder();
    ids.forEach(v -> documents.put(toDocumentId(v), SolrIndexType.METADATA));
    return _searchIndexDataService.getIndexData(documents.build());
  }

  private Map<SearchableId, JustSocialMetadataAtomicUpdateSolrDocument> loadMetaData(final List<SearchableId> ids, final IndexerData indexData)
  {
    // Collects the item ids of versions whose item is a share, so that their root folders are
    // resolved in one call to the shares service.
    Set<ItemId> shareIds = ids.stream()
      .map(id -> indexData.getCurrentDocumentVersion(toDocumentId(id)))
      .filter(v -> v != null && v.getItemId().getType().equals(ItemType.SHARE))
      .map(DocumentVersionBO::getItemId)
      .collect(Collectors.toSet());
    var rootFolderIds = _sharesService.getRootFolderIds(shareIds);

    var result = ImmutableMap.<SearchableId, JustSocialMetadataAtomicUpdateSolrDocument>builder();

    // Copying into a set drops repeated ids; ImmutableMap.Builder.build throws
    // IllegalArgumentException on duplicate keys.
    new HashSet<>(ids).forEach(id -> {
      var solrDocument = createMetadataAtomicUpdateSolrDocument(id, rootFolderIds, indexData);
      if (solrDocument != null)
      {
        result.put(id, solrDocument);
      }
    });

    return result.build();
  }

  @Nullable
  private static JustSocialMetadataAtomicUpdateSolrDocument createMetadataAtomicUpdateSolrDocument(final SearchableId searchableId,
                                                                                                   final ImmutableMap<ItemId, DocumentId> rootFolderIds,
                                                                                                   final IndexerData indexData)
  {
    DocumentId documentId = toDocumentId(searchableId);
    DocumentVersionBO documentVersion = indexData.getCurrentDocumentVersion(documentId);
    // Null means the id is skipped; this happens when there is no current version or the item
    // type's searchability rules exclude it.
    if ((documentVersion == null) || !isSearchable(documentVersion))
    {
      return null;
    }

    ItemId parentId = documentVersion.getItemId();

    var parentIsShare = parentId.getType().equals(ItemType.SHARE);
    // A version counts as a share only when it is a root and its item is a share. For example, a
    // share's root folder is indexed as DRIVE_SHARE, while a subfolder of that share remains
    // DRIVE_FOLDER.
    var isShare = documentVersion.isRoot() && parentIsShare;

    // For a share item, the parent is that share's root folder from rootFolderIds, otherwise the
    // item itself. An item with no map entry yields null.
    var searchableParentId = toSearchableId(parentIsShare ? rootFolderIds.get(parentId) : parentId);

    var parentItem = indexData.getItem(parentId);

    String name = getName(documentVersion, parentItem);

    SearchType searchType = isShare ? SearchType.DRIVE_SHARE : documentVersion.accept(
      file -> SearchType.DRIVE_FILE,
      folder -> SearchType.DRIVE_FOLDER);

    // For shares, the tenant and the visible roles are filled and the parent is null. For
    // everything else, the parent is set and the tenant and roles are null. The name and the
    // parent each appear in two argument positions.
    return new JustSocialMetadataAtomicUpdateSolrDocument(searchableId, name, getApp(parentId), searchType,
                                                          documentVersion.getChangeDate(),
                                                          getPublicationDate(documentVersion, indexData),
                                                          isShare ? getTenantId(parentItem) : null,
                                                          isShare ? null : searchableParentId, false,
                                                          isShare ? getVisibleRoles(documentVersion, indexData) : null, null,
                                                          name, isShare ? null : searchableParentId,
                                                          getTags(documentVersion, indexData),
                                                          Map.of(), getAdditionalFields(documentVersion, isShare, indexData));
  }

  /**
   * Uses the first published date of the version's first public change, and falls back to the
   * version's change date when that change is not loaded or has no date.
   */
  private static Instant getPublicationDate(final DocumentVersionBO documentVersion, final IndexerData indexData)
  {
    final ChangeBO firstPublicChange = indexData.getChange(documentVersion.getFirstPublicChange());
    return Optional.ofNullable(firstPublicChange != null ? firstPublicChange.getFirstPublishedDate() : null)
      .orElseGet(documentVersion::getChangeDate);
  }

  private static JustApp getApp(final ItemId parentId)
  {
    // Documents attached to a post item are indexed under NEWS; everything else is indexed under
    // DRIVE.
    if (ItemType.POST.equals(parentId.getType()))
    {
      return JustApp.NEWS;
    }
    return JustApp.DRIVE;
  }

  private static String getName(final DocumentVersionBO documentVersion, @Nullable final ItemBO item)
  {
    // A root version takes its owning item's name when that item was loaded, otherwise its own
    // name.
    if (documentVersion.isRoot() && item != null)
    {
      return item.getName();
    }

    return documentVersion.getName();
  }

  /**
   * Lists the role strings holding DOCUMENT_READ on the version's item, or an empty set when the
   * item is missing or deleted.
   */
  private static Set<String> getVisibleRoles(final DocumentVersionBO documentVersion, final IndexerData indexData)
  {
    var item = indexData.getItem(documentVersion.getItemId());
    if (item != null && !item.isDeleted())
    {
      var v = indexData.getVisibilities(documentVersion.getItemId(), StaticAction.DOCUMENT_READ);
      return v.stream().map(Role::getRoleString).collect(Collectors.toSet());
    }
    return ImmutableSet.of();
  }

  /**
   * Null when the item is missing, is deleted or has no tenant; otherwise the tenant is converted
   * to the search model's id type.
   */
  @Nullable
  private static TenantId getTenantId(@Nullable final ItemBO parentItem)
  {
    if (parentItem != null && !parentItem.isDeleted())
    {
      var tenantId = parentItem.getTenantId();
      if (tenantId == null)
      {
        return null;
      }

      return new TenantId(tenantId.getId());
    }
    return null;
  }

  private static List<String> getTags(final DocumentVersionBO documentVersion, final IndexerData indexData)
  {
    var metadata = indexData.getDocument(documentVersion.getDocumentId());
    if (metadata == null)
    {
      return ImmutableList.of();
    }
    // Splits the tags on commas and keeps empty pieces, so "a,,b" gives three entries.
    return Lists.newArrayList(Splitter.on(',').split(metadata.getTags()));
  }

  private static Map<String, List<String>> getAdditionalFields(final DocumentVersionBO documentVersion, final boolean isShare, final IndexerData indexData)
  {
    // Files get size, MIME type and derived file type entries; folders start empty. Both results
    // are mutable, because entries are added below.
    Map<String, List<String>> result = documentVersion.<HashMap<String, List<String>>>accept(
      file -> {
        HashMap<String, List<String>> map = new HashMap<>();
        map.put(GlobalAdditionalFields.FILE_SIZE.name(), List.of(String.valueOf(file.getFileSize())));
        map.put(GlobalAdditionalFields.MIME_TYPE.name(), List.of(file.getMimeType()));
        map.put(
          GlobalAdditionalFields.FILE_TYPE.name(),
          List.of(FileMetaInfoUtil.getFileType(file.getMimeType()).toSearchDriveFileType().toString()));
        return map;
      },
      folder -> new HashMap<>());

    if (isShare)
    {
      var searchableId = toSearchableId(documentVersion.getItemId());
      // Shares also record their own item id under share_id.
      result.put("share_id", searchableId != null ? List.of(searchableId.toString()) : null);
    }

    var documentVersionId = documentVersion.getId();
    // Keeps every id on the version's path except the version's own id, drops those that do not
    // resolve to a folder, and stores the remaining folders' document search ids. This is the
    // field the search builder filters on.
    var parentFolders = indexData.getPath(documentVersionId)
      .stream()
      .filter(pathId -> !pathId.equals(documentVersionId))
      .map(indexData::getFolder)
      .filter(Objects::nonNull)
      .map(DocumentVersionBO::getDocumentId)
      .map(DocumentId::toSearchId)
      .collect(Collectors.toList());
    result.put("drive_parent_folder_id", parentFolders);

    return result;
  }

  /**
   * Item ids keep their value and type name, document ids go through their canonical search id,
   * and null or any other id type yields null.
   */
  @Nullable
  private static SearchableId toSearchableId(@Nullable final AbstractId<?> id)
  {
    if (id instanceof ItemId v)
    {
      return new SearchableId(v.getValue(), v.getType().name());
    }
    else if (id instanceof DocumentId v)
    {
      return SearchableId.Companion.fromCanonicalId(v.toSearchId());
    }
    return null;
  }
}
