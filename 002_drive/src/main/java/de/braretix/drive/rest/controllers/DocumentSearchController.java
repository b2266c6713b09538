/*
 * Serves GET /api/documents/search. It turns the optional query, folder and parent item type, plus
 * sort and paging, into search parameters, runs the search for the caller, and converts the hit
 * versions into frontend documents. When a folder is given, read access is checked first, and the
 * response carries the folder's ancestor path and the folder item. One CreateDocumentVisitor,
 * built from all hit versions, converts both the result entries and the path folders.
 */
package de.braretix.drive.rest.controllers;

import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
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
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.drive.common.model.SortDirection;
import de.braretix.drive.rest.document.DocumentFrontendService;
import de.braretix.drive.rest.models.DocumentList;
import de.braretix.drive.rest.models.DocumentPath;
import de.braretix.drive.rest.models.Folder;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = DocumentSearchController.API_MAPPING, produces = "application/json")
@Schema(description = "Documents Search")
public class DocumentSearchController {
  static final int MAX_SEARCH_LIMIT = 1000;
  static final String API_MAPPING = "/api/documents/search";

  private final DocumentSearchService _documentSearchService;
  private final DocumentFrontendService _documentFrontendService;
  private final FolderService _folderService;

  @Autowired
  public DocumentSearchController(
      final DocumentSearchService documentSearchService,
      final DocumentFrontendService documentFrontendService,
      final FolderService folderService,
      final ChangeModificationService changeModificationService) {
    _documentSearchService = documentSearchService;
    _documentFrontendService = documentFrontendService;
    _folderService = folderService;
  }

  @Operation(description = "Search in drive documents")
  @RequestMapping(method = RequestMethod.GET)
  public DocumentList search(
      final PersonAuthorizationContext authCtx,
      @Parameter(description = "limit the search to contents and subfolder of the given folder")
          @RequestParam(value = "folderId", required = false)
          final @Nullable DocumentId folderId,
      @Parameter(description = "text to search for")
          @RequestParam(value = "query", required = false)
          final @Nullable String query,
      @Parameter(
              description =
                  "return only documents which are located below a parent of the provided item type")
          @RequestParam(value = "parentItemType", required = false)
          final @Nullable ItemType parentItemType,
      @RequestParam(value = "sortField", defaultValue = "RELEVANCE")
          final SearchSortParams.SearchSortField sortField,
      @RequestParam(value = "direction", defaultValue = "DESC") final SortDirection direction,
      @RequestParam(value = "offset", defaultValue = "0") final int offset,
      @RequestParam(value = "limit", defaultValue = "20") @Max(MAX_SEARCH_LIMIT)
          final int limit) {

    final DriveSearchParamsBuilder params = DriveSearchParameters.builder();
    // A null or empty query adds no search text, so the search runs on the folder and item-type
    // filters alone.
    if (!Strings.isNullOrEmpty(query)) {
      params.searchText(query);
    }
    // Read access to the folder is checked before the folder is used as a search scope.
    if (folderId != null) {
      _documentFrontendService.checkRead(authCtx, (AbstractId) folderId);
    }
    if (folderId != null) {
      params.searchInFolder(folderId);
    }
    if (parentItemType != null) {
      params.parentItemType(parentItemType);
    }

    // Sort and paging are always applied. With the defaults, offset 0 and limit 20 ask for the
    // first 20 hits ordered by relevance, descending.
    final DocumentSearchResultBO documentSearchResultBO =
        _documentSearchService.search(
            authCtx, params.sort(sortField, direction).paging(offset, limit).build());

    // FluentIterable.transform is a lazy view, so the mapping to DocumentVersionBO runs again each
    // time versions is iterated, for example by documentCreator and by the final transform.
    final FluentIterable<DocumentVersionBO> versions =
        FluentIterable.from(documentSearchResultBO.getResultEntries())
            .transform(DocumentSearchResultEntryBO.TO_DOCUMENT_VERSION_BO);
    // The creator sees the whole page of versions up front and is reused by getPath to build the
    // path folders.
    final DocumentFrontendService.CreateDocumentVisitor creator =
        _documentFrontendService.documentCreator(versions, authCtx);

    final DocumentPath path = getPath(authCtx, folderId, creator);
    // toList copies the lazily converted page into an immutable list. The path is null when no
    // folder was given or its version data is missing.
    return new DocumentList(path, versions.transform(creator).toList(),
        documentSearchResultBO.getNumberOfResults());
  }

  private @Nullable DocumentPath getPath(
      final PersonAuthorizationContext authCtx,
      final @Nullable DocumentId folderId,
      final DocumentFrontendService.CreateDocumentVisitor creator) {
    if (folderId != null) {
      final CurrentVersionData versionData =
          _folderService.getCurrentVersionDataOfDocuments(ImmutableSet.of(folderId)).get(folderId);
      // An unknown folder id gives no map entry, and the response then has no path rather than
      // failing here.
      if (versionData == null) {
        return null;
      }
      final ImmutableMap<DocumentVersionId, FolderVersionBO> pathBOs =
          _folderService.getFolderVersionsByIds(versionData.getPath());
      // Ids without a loaded FolderVersionBO are skipped and the order of getPath is kept. For a
      // path [A, B, C] where only A and C load, the folders are [A, C].
      final List<Folder> folders = versionData.getPath().stream()
          .filter(pathBOs::containsKey)
          .map(key -> Objects.requireNonNull(pathBOs.get(key)))
          .map(creator.toFolder())
          .collect(Collectors.toList());
      // Besides the ancestors, the path carries the item of the folder's newest change, resolved
      // for the caller.
      return new DocumentPath(
          folders,
          _documentFrontendService.getItem(versionData.getNewestChange().getItemId(), authCtx));
    } else {
      return null;
    }
  }
}
