/*
 * Spring service that turns drive document ids into Solr documents for the shared search indexing
 * framework. Each load turns the ids into a METADATA request, fetches one IndexerData snapshot,
 * and builds one metadata document per searchable document. Share root folders are resolved in a
 * single batch through SharesService. Full loads turn these into full-update documents and
 * register a callback that runs once the batch has been sent and publishes the current file
 * content of each indexed file to SearchIndexPublisher; folders publish nothing. Reindex
 * enumeration yields ids only for drive files, and only when no tenant is given.
 */
package de.braretix.drive.business.search;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Lists;

import de.braretix.drive.business.document.DocumentService;
import de.braretix.drive.business.document.util.FileMetaInfoUtil;
import de.braretix.drive.business.shares.SharesService;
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
import de.braretix.permission.client.model.Role;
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
public class DriveSolrIndexDataLoader
	extends
		DefaultSolrIndexDataLoader
{

	/**
	 * Source of the IndexerData snapshot that every load works from.
	 */
	private final SearchIndexDataService _searchIndexDataService;

	/**
	 * Maps share item ids to the document ids of their root folders.
	 */
	private final SharesService _sharesService;

	/**
	 * Streams every searchable document id for reindexing.
	 */
	private final DocumentService _documentService;

	/**
	 * Receives file content after a full load has been sent.
	 */
	private final SearchIndexPublisher _searchIndexPublisher;

	public DriveSolrIndexDataLoader(
		final SearchIndexDataService searchIndexDataService,
		final SolrIndexQueue solrIndexQueue,
		final SharesService sharesService,
		final DocumentService documentService,
		final SearchIndexPublisher searchIndexPublisher)
	{
		// Registers with the base loader as the drive app and hands it the shared index queue.
		super(JustApp.DRIVE, "27.1.0-6639", solrIndexQueue);
		_searchIndexDataService = searchIndexDataService;
		_sharesService = sharesService;
		_documentService = documentService;
		_searchIndexPublisher = searchIndexPublisher;
	}

	@Override
	public Map<SearchableId, JustSocialFullUpdateSolrDocument> loadFullData(
		final List<SearchableId> ids,
		final LoaderContext context)
	{
		// The same snapshot serves both the metadata build and the after-send callback, so both
		// see the same current versions.
		final IndexerData indexData = loadIndexerData(ids);
		// Documents that are missing or not searchable are absent from this map, so no content is
		// published for them either.
		Map<SearchableId, JustSocialFullUpdateSolrDocument> result =
			loadMetaData(ids, indexData)
				.entrySet()
				.stream()
				.collect(
					Collectors.toMap(
						Map.Entry::getKey,
						e -> e.getValue().toFullUpdateSolrDocument(null)));

		// after sending, publish the content of the current file versions for
		// content indexing
		context.doAfterSendToSearchService(() -> result.values().forEach(d -> {
			DocumentId documentId = SearchUtils.toDocumentId(d.getId());
			DocumentVersionBO documentVersion =
				indexData.getCurrentDocumentVersion(documentId);

			if (documentVersion != null) {
				// Only file versions carry storage data, so folders return without publishing
				// anything; the visitor's return value is unused.
				documentVersion.accept((final FileVersionBO file) -> {

					_searchIndexPublisher.publishIndexContent(
						file.getDocumentId(),
						file.getStorageId(),
						file.getFileSize());
					return this;
				}, (final FolderVersionBO folder) -> {
					return this;
				});
			}
		}));
		return result;
	}

	@Override
	public Map<SearchableId, JustSocialMetadataAtomicUpdateSolrDocument> loadMetaData(
		final List<SearchableId> ids,
		final LoaderContext context)
	{
		IndexerData indexData = loadIndexerData(ids);
		return loadMetaData(ids, indexData);
	}

	@Override
	public @Nullable Map<SearchableId, JustSocialContentAtomicUpdateSolrDocument> loadContentData(
		final List<SearchableId> ids,
		final LoaderContext context)
	{
		// Content is not built here; file content reaches the index through the publisher call
		// that loadFullData registers.
		return null;
	}

	@Transactional
	@Override
	public void handleReindexForTypes(
		final Set<? extends SearchType> types,
		final @Nullable TenantId tenantId)
	{
		// Delegates unchanged; the annotation runs the base reindex inside a Spring transaction.
		super.handleReindexForTypes(types, tenantId);
	}

	@Transactional
	@Override
	public Stream<SearchableId> getAllSearchableIdForType(
		final SearchType type,
		final @Nullable TenantId tenantId)
	{
		// The type is checked before the tenant, so every type other than DRIVE_FILE returns an
		// empty stream even when a tenant is given.
		if (SearchType.DRIVE_FILE != type) {
			return Stream.empty();
		}
		if (tenantId != null) {
			throw new UnsupportedOperationException(
				"Retrieving DocumentIds depending on tenantId is not supported.");
		}
		return _documentService
			.streamAllSearchableDocumentIds()
			.map(d -> SearchableId.Companion.fromCanonicalId(d.toSearchId()));
	}

	private IndexerData loadIndexerData(final List<SearchableId> ids)
	{
		ImmutableSetMultimap.Builder<DocumentId, SolrIndexType> documents =
			ImmutableSetMultimap.builder();
		ids.forEach(id -> {
			documents.put(
				SearchUtils.toDocumentId(id),
				SolrIndexType.METADATA);
		});
		return _searchIndexDataService.getIndexData(documents.build());
	}

	private Map<SearchableId, JustSocialMetadataAtomicUpdateSolrDocument> loadMetaData(
		final List<SearchableId> ids,
		final IndexerData indexData)
	{
		// Collects the share items that own current versions, so their root folders are resolved
		// in one batch call rather than one call per document.
		final Set<ItemId> shareIds =
			ids
				.stream()
				.map(
					id -> indexData
						.getCurrentDocumentVersion(SearchUtils.toDocumentId(id)))
				.filter(
					v -> v != null
						&& v
							.getItemId()
							.getType()
							.equals(ItemType.SHARE))
				.map(
					DocumentVersionBO::getItemId)
				.collect(Collectors.toSet());
		final ImmutableMap<ItemId, DocumentId> rootFolderIds =
			_sharesService.getRootFolderIds(shareIds);

		ImmutableMap.Builder<SearchableId, JustSocialMetadataAtomicUpdateSolrDocument> result =
			ImmutableMap.builder();
		// Copying into a HashSet drops duplicate ids, which ImmutableMap.Builder.build would
		// otherwise reject with an exception on the repeated key; iteration follows the set's
		// order, not the input's.
		new HashSet<SearchableId>(ids)
			.forEach(id -> {
				JustSocialMetadataAtomicUpdateSolrDocument solrDocument =
					createMetadataAtomicUpdateSolrDocument(
						id,
						rootFolderIds,
						indexData);
				// Documents with no current version, or that fail isSearchable, are left out
				// rather than mapped to null.
				if (solrDocument != null) {
					result.put(id, solrDocument);
				}
			});
		return result.build();
	}

	private static @Nullable JustSocialMetadataAtomicUpdateSolrDocument createMetadataAtomicUpdateSolrDocument(
		final SearchableId searchableId,
		final ImmutableMap<ItemId, DocumentId> rootFolderIds,
		final IndexerData indexData)
	{

		DocumentId documentId = SearchUtils.toDocumentId(searchableId);
		DocumentVersionBO documentVersion =
			indexData.getCurrentDocumentVersion(documentId);
		if (documentVersion != null && SearchUtils.isSearchable(documentVersion)) {
			ItemId parentId = documentVersion.getItemId();

			boolean parentIsShare =
				parentId
					.getType()
					.equals(ItemType.SHARE);
			// A share is the root version of a document owned by a share item; a non-root document
			// under a share item is indexed as an ordinary file or folder.
			boolean isShare = documentVersion.isRoot() && parentIsShare;
			// For a share-owned document the parent becomes the share's root folder document id.
			// If rootFolderIds lacks that id, toSearchableId receives null and both parent fields
			// stay null.
			SearchableId searchableParentId = toSearchableId(
				parentIsShare
					? rootFolderIds.get(parentId)
					: parentId);

			ItemBO parentItem = indexData.getItem(parentId);

			final String name = getName(
				documentVersion,
				parentItem);

			final SearchType searchType = isShare
				? SearchType.DRIVE_SHARE
				: documentVersion.accept(
					(final FileVersionBO file) -> SearchType.DRIVE_FILE,
					(final FolderVersionBO folder) -> SearchType.DRIVE_FOLDER);
			// Shares and other documents fill complementary fields. Shares get a tenant id and
			// visible roles but no parent id. All others get the parent id twice, as direct parent
			// and as parent folder, but no tenant and no roles.
			return new JustSocialMetadataAtomicUpdateSolrDocument(
				searchableId,
				name /* title */,
				getApp(parentId),
				searchType,
				documentVersion.getChangeDate(),
				getPublicationDate(documentVersion, indexData),
				null /* expirationDate - never expires */,
				isShare
					? getTenantId(
						parentItem)
					: null,
				isShare
					? null
					: searchableParentId /*
										 * get all search results for the
										 * current share/folder
										 */,
				false /* is_folder */,
				isShare
					? getVisibleRoles(
						documentVersion,
						indexData)
					: null /* visible_for_roles */,
				null /* share_id */,
				name /* name_sort */,
				isShare
					? null
					: searchableParentId /*
										 * drive_parent_folder_id - to get all
										 * results for the current share/folder
										 * including subfolders
										 */,
				getTags(documentVersion, indexData) /* tags */,
				Map.of() /* fields */,
				getAdditionalFields(documentVersion, isShare, indexData));
		}
		return null;
	}

	private static Instant getPublicationDate(
		final DocumentVersionBO documentVersion,
		final IndexerData indexData)
	{
		final ChangeBO firstPublicChange =
			indexData.getChange(
				documentVersion
					.getFirstPublicChange());

		// Falls back to the version's change date when there is no first public change, or when
		// that change has no published date.
		return Optional
			.ofNullable(
				firstPublicChange != null
					? firstPublicChange
						.getFirstPublishedDate()
					: null)
			.orElseGet(documentVersion::getChangeDate);
	}

	private static JustApp getApp(final ItemId parentId)
	{
		// Documents owned by a POST item are indexed under the news app; all others are indexed
		// under drive.
		if (ItemType.POST.equals(parentId.getType())) {
			return JustApp.NEWS;
		}
		return JustApp.DRIVE;
	}

	private static String getName(
		final DocumentVersionBO documentVersion,
		final @Nullable ItemBO item)
	{
		// Root versions take the name of their owning item, so a share's root folder is titled
		// with the share's name; if the item is not loaded, the version's own name is used.
		if (documentVersion.isRoot() && item != null) {
			return item.getName();
		}
		return documentVersion.getName();
	}

	private static Set<String> getVisibleRoles(
		final DocumentVersionBO documentVersion,
		final IndexerData indexData)
	{
		ItemBO item = indexData.getItem(documentVersion.getItemId());
		// A missing or deleted item yields an empty visible_for_roles set.
		if (item != null && !item.isDeleted()) {
			final ImmutableSet<Role> v =
				indexData
					.getVisibilities(
						documentVersion.getItemId(),
						StaticAction.DOCUMENT_READ);
			return v
				.stream()
				.map(Role::asString)
				.collect(Collectors.toSet());
		}
		return ImmutableSet.of();
	}

	private static @Nullable TenantId getTenantId(
		final @Nullable ItemBO parentItem)
	{
		// Returns null when the item is missing, deleted or has no tenant; otherwise it converts
		// the drive tenant id into the search tenant type by its id.
		if (parentItem != null && !parentItem.isDeleted()) {
			de.braretix.drive.common.tenant.model.TenantId tenantId =
				parentItem.getTenantId();
			if (tenantId == null) {
				return null;
			}
			return new TenantId(tenantId.getId());
		}
		return null;
	}

	private static List<String> getTags(
		final DocumentVersionBO documentVersion,
		final IndexerData indexData)
	{
		DocumentBO metadata =
			indexData.getDocument(documentVersion.getDocumentId());
		if (metadata == null) {
			return ImmutableList.of();
		}
		// Splits on every comma without trimming, e.g. "a,b c" gives ["a", "b c"] and "a, b" gives
		// ["a", " b"].
		return Lists.newArrayList(
			Splitter.on(',').split(metadata.getTags()));
	}

	private static Map<String, List<String>> getAdditionalFields(
		final DocumentVersionBO documentVersion,
		final boolean isShare,
		final IndexerData indexData)
	{
		HashMap<String, List<String>> result =
			documentVersion.accept((final FileVersionBO file) -> {
				HashMap<String, List<String>> map = new HashMap<>();
				// The size is stored as its decimal string, e.g. 2048 becomes "2048".
				map.put(
					GlobalAdditionalFields.FILE_SIZE.name(),
					List.of(String.valueOf(file.getFileSize())));
				map.put(
					GlobalAdditionalFields.MIME_TYPE.name(),
					List.of(file.getMimeType()));
				// The file type is derived from the mime type rather than read from a separate
				// value.
				map.put(
					GlobalAdditionalFields.FILE_TYPE.name(),
					List.of(
						FileMetaInfoUtil
							.getFileType(file.getMimeType())
							.toSearchDriveFileType()
							.toString()));
				return map;
			}, (final FolderVersionBO folder) -> {
				return new HashMap<String, List<String>>();
			});
		// Shares also carry their own item id under the key share_id.
		if (isShare) {
			SearchableId searchableId = toSearchableId(documentVersion.getItemId());
			result.put(
				"share_id",
				searchableId != null
					? List.of(searchableId.toString())
					: null);
		}
		DocumentVersionId documentVersionId = documentVersion.getId();
		// Walks the version's path, skips the version itself, keeps only entries that resolve to
		// folders and emits their document search ids in path order; e.g. a path of root, A and
		// the version itself gives the ids of root and A.
		List<String> parentFolders =
			indexData
				.getPath(documentVersionId)
				.stream()
				.filter(pathId -> !pathId.equals(documentVersionId))
				.map(indexData::getFolder)
				.filter(Objects::nonNull)
				.map(DocumentVersionBO::getDocumentId)
				.map(DocumentId::toSearchId)
				.collect(Collectors.toList());
		result.put(
			SolrField.DRIVE_PARENT_FOLDER_ID,
			parentFolders);
		return result;
	}

	/**
	 * Item ids keep their value and take the item type name as the search type; document ids go
	 * through their canonical search form; a null id or any other id type gives null.
	 */
	private static @Nullable SearchableId toSearchableId(
		final @Nullable AbstractId<?> id)
	{
		if (id instanceof ItemId) {
			ItemId itemId = (ItemId) id;
			return new SearchableId(
				itemId.getValue(),
				itemId
					.getType()
					.name());
		}
		if (id instanceof DocumentId) {
			return SearchableId.Companion.fromCanonicalId(
				((DocumentId) id).toSearchId());
		}
		return null;
	}
}
