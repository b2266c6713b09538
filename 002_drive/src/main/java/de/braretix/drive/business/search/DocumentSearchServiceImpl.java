/*
 * Runs drive searches through the shared search connector and turns its hits into drive business
 * objects. search builds a SearchParam from the caller's tenant, person and DriveSearchParameters,
 * applying limit 50 and offset 0 when paging is unset. transformSearchResults maps hit ids to
 * document ids, asks the folder service for each document's current version, loads those versions
 * from both the file and the folder service, and keeps the hits whose version was found, in
 * response order. The total count is copied from the response unchanged.
 */
package de.braretix.drive.business.search;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.authorization.PersonAuthorizationContext;
import de.braretix.drive.business.file.FileService;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.search.shared.SearchServiceInternalConnector;
import de.braretix.search.shared.model.JustApp;
import de.braretix.search.shared.model.ProfileId;
import de.braretix.search.shared.model.SearchParam;
import de.braretix.search.shared.model.SearchResponse;
import de.braretix.search.shared.model.SearchResult;
import de.braretix.search.shared.model.SearchType;
import de.braretix.search.shared.model.SortBy;
import de.braretix.search.shared.model.SortDirection;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DocumentSearchServiceImpl implements DocumentSearchService
{
  private static final int DEFAULT_SEARCH_LIMIT = 50;

  private final FolderService _folderService;
  private final FileService _fileService;
  private final SearchServiceInternalConnector _searchServiceInternalConnector;

  @SuppressWarnings("unused")
  @Autowired
  public DocumentSearchServiceImpl(
      final FolderService folderService,
      final FileService fileService,
      final SearchServiceInternalConnector searchServiceInternalConnector)
  {
    _folderService = folderService;
    _fileService = fileService;
    _searchServiceInternalConnector = searchServiceInternalConnector;
  }

  @Override
  public DocumentSearchResultBO search(
      final PersonAuthorizationContext authCtx,
      final DriveSearchParameters searchParameters)
      throws DocumentSearchException
  {
    // The person id must be set before build, which dereferences it; null folder and sort options
    // leave the builder defaults in place.
    final SearchParam searchParam = SearchParamBuilder.forTenant(authCtx.getNonnullTenantId())
        .query(searchParameters._searchText)
        .limit(searchParameters._limit.or(DEFAULT_SEARCH_LIMIT))
        .offset(searchParameters._offset.or(0))
        .parentFolderId(searchParameters._searchInFolder.orNull())
        .sortParams(searchParameters._sortParams.orNull())
        .personId(authCtx.getPersonId())
        .build();

    final SearchResponse searchResponse = _searchServiceInternalConnector.search(searchParam);

    // The total comes straight from the backend, so it may be larger than the entry list when hits
    // are dropped during resolution.
    return new DocumentSearchResultBO(
        transformSearchResults(searchResponse.getResults()),
        searchResponse.getTotalCount());
  }

  private ImmutableList<DocumentSearchResultEntryBO> transformSearchResults(final List<SearchResult> entries)
  {
    final Set<DocumentId> documents = entries.stream()
        .map(result -> SearchUtils.toDocumentId(result.getId()))
        .collect(Collectors.toSet());
    // Documents without a current version are absent from this map; their hits then look up a null
    // version id, miss in the HashMap and are filtered out below.
    final ImmutableMap<DocumentId, DocumentVersionId> currentVersions =
        _folderService.getCurrentVersionsOfDocuments(documents);
    final Set<DocumentVersionId> ids =
        currentVersions.values().stream().collect(Collectors.toUnmodifiableSet());

    final Map<DocumentVersionId, DocumentVersionBO> existingDocumentVersions =
        new HashMap<>(currentVersions.size());
    // Both services are asked for the same ids because a hit can be a file or a folder; their
    // results are merged into one map, and a folder entry for an id would replace a file entry for
    // it.
    existingDocumentVersions.putAll(_fileService.getVersionsByIds(ids));
    existingDocumentVersions.putAll(_folderService.getFolderVersionsByIds(ids));

    return entries.stream()
        .map(input -> {
          final DocumentVersionId versionId = currentVersions.get(SearchUtils.toDocumentId(input.getId()));
          final DocumentVersionBO documentVersionBO = existingDocumentVersions.get(versionId);
          // Parent folder ids are always left empty for search results.
          return documentVersionBO != null ?
              new DocumentSearchResultEntryBO(documentVersionBO, ImmutableSet.of()) : null;
        })
        .filter(Predicates.notNull())
        .collect(ImmutableList.toImmutableList());
  }


  /**
   * Package-private builder that fills the many positional SearchParam arguments; it starts at
   * score-descending order, offset 0 and limit 50.
   */
  static final class SearchParamBuilder
  {
    private final TenantId _tenantId;
    private @Nullable String _query = null;
    private int _offset = 0;
    private int _limit = DEFAULT_SEARCH_LIMIT;
    private PersonId _personId;
    private SortBy _sortBy = SortBy.SCORE;
    private SortDirection _sortDirection = SortDirection.DESC;
    private final Map<String, List<String>> _additionalFields = new HashMap<>();

    private SearchParamBuilder(TenantId tenantId)
    {
      _tenantId = tenantId;
    }

    static SearchParamBuilder forTenant(TenantId tenantId)
    {
      return new SearchParamBuilder(tenantId);
    }

    SearchParamBuilder query(String query)
    {
      _query = query;
      return this;
    }

    SearchParamBuilder offset(int offset)
    {
      _offset = offset;
      return this;
    }

    SearchParamBuilder limit(int limit)
    {
      _limit = limit;
      return this;
    }

    SearchParamBuilder personId(PersonId personId)
    {
      _personId = personId;
      return this;
    }

    SearchParamBuilder sortParams(final @Nullable SearchSortParams sortParams)
    {
      if (sortParams != null)
      {
        // Any direction other than DESC, including null, maps to ascending.
        _sortDirection = sortParams._direction == de.braretix.drive.common.model.SortDirection.DESC
            ? SortDirection.DESC : SortDirection.ASC;
        // NAME and LAST_MODIFIED map to the backend's NAME and MODIFY_DATE; every other field
        // falls back to relevance score. For example LAST_MODIFIED with ASC gives MODIFY_DATE
        // ascending.
        switch (sortParams._field)
        {
        case NAME:
          _sortBy = SortBy.NAME;
          break;
        case LAST_MODIFIED:
          _sortBy = SortBy.MODIFY_DATE;
          break;
        default:
          _sortBy = SortBy.SCORE;
          break;
        }
      }

      return this;
    }

    SearchParamBuilder parentFolderId(final @Nullable DocumentId parentFolderId)
    {
      if (parentFolderId != null)
      {
        // The folder restriction travels as an additional field keyed drive_parent_folder_id
        // holding the folder's search-form id; a later call replaces the earlier value.
        _additionalFields.put("drive_parent_folder_id", List.of(parentFolderId.toSearchId()));
      }

      return this;
    }

    /**
     * Restricts the query to drive files and drive folders within the drive app; throws
     * NullPointerException if personId was never set.
     */
    SearchParam build() {
      return new SearchParam(
          new de.braretix.search.shared.model.TenantId(_tenantId.getId()),
          new ProfileId(_personId.getId()),
          _query,
          Set.of(SearchType.DRIVE_FILE, SearchType.DRIVE_FOLDER),
          Set.of(JustApp.DRIVE),
          "", "", Collections.emptySet(), Collections.emptySet(), Collections.emptySet(), Collections.emptySet(),
          Map.of(),
          _additionalFields,
          Map.of(), null, null, false,
          _offset, _limit, _sortBy, _sortDirection, null);
    }
  }
}
