/*
 * Handles GET /api/documents/search. Optional query, folder, parent item type and grandma item
 * arguments become search parameters, along with sort and paging, and the search service runs the
 * search. The hits are converted into frontend documents. A breadcrumb path is added for the
 * folder or grandma-item scope. The published filter is decided first, from a read check on that
 * scope. The same filter then governs both result conversion and path lookup.
 */
package de.braretix.drive.rest.controllers;

import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.authorization.PersonAuthorizationContext;
import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.folder.CurrentVersionData;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.search.DocumentSearchResultBO;
import de.braretix.drive.business.search.DocumentSearchResultEntryBO;
import de.braretix.drive.business.search.DocumentSearchService;
import de.braretix.drive.business.search.DriveSearchParameters;
import de.braretix.drive.business.search.DriveSearchParamsBuilder;
import de.braretix.drive.business.search.SearchSortParams;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.MicroblogEntryId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.model.SortDirection;
import de.braretix.drive.rest.document.DocumentFrontendService;
import de.braretix.drive.rest.models.DocumentList;
import de.braretix.drive.rest.models.DocumentPath;
import de.braretix.drive.rest.models.Folder;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Objects;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

@RestController
@RequestMapping(value = DocumentSearchController.API_MAPPING, produces = { MediaType.APPLICATION_JSON_VALUE })
@Api(value = "Documents Search")
@ParametersAreNonnullByDefault
public class DocumentSearchController {

  // Package-private, so the mapping can be referenced from other classes in the controllers
  // package.
  static final String API_MAPPING = "/api/documents/search";

  private final DocumentSearchService _documentSearchService;
  private final DocumentFrontendService _documentFrontendService;
  private final FolderService _folderService;
  private final ChangeModificationService _changeModificationService;

  @Autowired
  public DocumentSearchController(final DocumentSearchService documentSearchService,
      final DocumentFrontendService documentFrontendService,
      final FolderService folderService,
      final ChangeModificationService changeModificationService) {

    _documentSearchService = documentSearchService;
    _documentFrontendService = documentFrontendService;
    _folderService = folderService;
    _changeModificationService = changeModificationService;
  }

  // The defaults are relevance sort, descending, offset 0 and limit 20. The DocumentList carries
  // the page of documents, the optional path and the total hit count.
  @ApiOperation(value = "Search in drive documents")
  @RequestMapping(method = RequestMethod.GET)
  @Nonnull
  public DocumentList search(@ApiIgnore final PersonAuthorizationContext authCtx,
      @ApiParam(value = "limit the search to contents and subfolder of the given folder") @RequestParam(value = "folderId", required = false) @Nullable final DocumentId folderId,
      @ApiParam(value = "text to search for") @RequestParam(value = "query", required = false) @Nullable final String query,
      @ApiParam(value = "return only documents which are located below a parent of the provided item type") @RequestParam(value = "parentItemType", required = false) @Nullable final ItemType parentItemType,
      @RequestParam(value = "grandmaItemId", required = false) @Nullable final ItemId grandmaItemId,
      @RequestParam(value = "sortField", defaultValue = "RELEVANCE") final SearchSortParams.SearchSortField sortField,
      @RequestParam(value = "direction", defaultValue = "DESC") final SortDirection direction,
      @RequestParam(value = "offset", defaultValue = "0") final int offset,
      @RequestParam(value = "limit", defaultValue = "20") final int limit) {

    DriveSearchParamsBuilder params = DriveSearchParameters.builder();
    // Null and empty queries are treated alike: no search text is set, and only the other criteria
    // restrict the result.
    if (!Strings.isNullOrEmpty(query)) {
      params.searchText(query);
    }

    final PublishedFilter publishedFilter;
    // folderId takes precedence over grandmaItemId for the read check. With neither given, the
    // filter falls back to ONLY_PUBLISHED. For example, folderId=null with grandmaItemId=X checks
    // read access on X.
    if (folderId != null) {
      publishedFilter = _documentFrontendService.checkRead(authCtx, folderId);
    } else if (grandmaItemId != null) {
      publishedFilter = _documentFrontendService.checkRead(authCtx, grandmaItemId);
    } else {
      publishedFilter = PublishedFilter.ONLY_PUBLISHED;
    }

    // Unlike the filter and the path, which use only one scope, both restrictions are added if
    // both ids are passed.
    if (folderId != null) {
      params.searchInFolder(folderId);
    }
    if (parentItemType != null) {
      params.parentItemType(parentItemType);
    }
    if (grandmaItemId != null) {
      params.grandmaItemId(grandmaItemId);
    }

    DocumentSearchResultBO documentSearchResultBO = _documentSearchService.search(authCtx,
        params.sort(sortField, direction).paging(offset, limit).build());

    // FluentIterable.transform is a lazy view. Each iteration of versions applies
    // TO_DOCUMENT_VERSION_BO again to the result entries.
    FluentIterable<DocumentVersionBO> versions =
        FluentIterable.from(documentSearchResultBO.getResultEntries())
            .transform(DocumentSearchResultEntryBO.TO_DOCUMENT_VERSION_BO);
    // The creator receives the whole page of versions before any single document is converted. It
    // is then reused for both the result list and the path folders.
    DocumentFrontendService.CreateDocumentVisitor creator =
        _documentFrontendService.documentCreator(versions, authCtx, publishedFilter);
    
    DocumentPath path = getPath(authCtx, folderId, grandmaItemId, publishedFilter, creator);
    // The total comes from the search result, not from the page size, so a client can compute
    // further pages.
    return new DocumentList(path,
        versions.transform(creator).toList(),
        documentSearchResultBO.getNumberOfResults());
  }

  // Returns null when no scope is given, when the folder has no current version data under the
  // filter, or when the grandma item's newest version is not a known folder version.
  @CheckForNull
  private DocumentPath getPath(final PersonAuthorizationContext authCtx,
      final DocumentId folderId, final ItemId grandmaItemId, final PublishedFilter publishedFilter,
      final DocumentFrontendService.CreateDocumentVisitor creator) {

    if (folderId != null) {
      
      ImmutableMap<DocumentId, CurrentVersionData> folderPaths =
          _folderService.getCurrentVersionDataOfDocuments(ImmutableSet.of(folderId), publishedFilter);
      
      // The folder can be absent from the map, for example when the filter excludes it. In that
      // case the method falls through and returns null.
      CurrentVersionData folderPath = folderPaths.get(folderId);
      if (folderPath != null) {
        ImmutableMap<DocumentVersionId, FolderVersionBO> pathBOs =
            _folderService.getFolderVersionsByIds(folderPath.getPath());
        
        // Keeps the order of the path ids but drops ids without a loaded folder version. For
        // example, a path [A, B, C] whose B is missing yields [A, C].
        FluentIterable<FolderVersionBO> documentPath = FluentIterable.from(folderPath.getPath())
            .transform(versionId -> pathBOs.get(versionId))
            .filter(folderVersion -> Objects.nonNull(folderVersion));

        // The path's item comes from the newest change of the requested folder.
        return new DocumentPath(documentPath.transform(creator.toFolder()).toList(),
            _documentFrontendService.getItem(folderPath.getNewestChange().getItemId(), authCtx));
      }
    } else if (grandmaItemId != null) {
      // This can create a newest change, not only look one up. Its version id is then loaded as a
      // folder version.
      DocumentVersionId newestChange = _changeModificationService
          .getOrCreateNewestChange(grandmaItemId, authCtx.getPersonId(), publishedFilter, null)
          .getId();
      FolderVersionBO folderVersionBO =
          _folderService.getFolderVersionsByIds(ImmutableSet.of(newestChange)).get(newestChange);
      if (folderVersionBO != null) {
        // A grandma-item path holds a single folder: the newest version of that item. It also
        // carries a microblog entry id built from the same item id.
        ImmutableList<Folder> folderPath = ImmutableList.of(creator.toFolder().apply(folderVersionBO));

        return new DocumentPath(folderPath,
            _documentFrontendService.getItem(grandmaItemId, authCtx),
            new MicroblogEntryId(grandmaItemId));
      }
    }
    return null;
  }
}
