/*
 * Spring REST controller that exposes document operations under the /api prefix: uploading,
 * listing, creating, renaming, moving, copying, deleting, locking and downloading files and
 * folders, plus details, version lists, ZIP export and sync-client URIs. Each endpoint first
 * authorizes the caller. It does so either with AuthorizationContext.check against a static
 * action, or with DocumentFrontendService.checkRead, which returns a PublishedFilter that then
 * limits which versions the later service queries may see. Requests are handled by resolving ids
 * through the business services into BO objects keyed by id, then turning them into REST models
 * with a CreateDocumentVisitor from DocumentFrontendService. Endpoints addressed by item id first
 * resolve that item's root folder and then behave like the folder-based variants.
 */
package de.braretix.drive.rest.controllers;

import static de.braretix.drive.common.authorization.model.StaticAction.DOCUMENT_DELETE;
import static de.braretix.drive.common.authorization.model.StaticAction.DOCUMENT_WRITE;
import static org.springframework.web.bind.annotation.RequestMethod.DELETE;
import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.POST;
import static org.springframework.web.bind.annotation.RequestMethod.PUT;

import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.io.ByteSource;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.document.DocumentListService;
import de.braretix.drive.business.document.DocumentService;
import de.braretix.drive.business.document.DocumentTreeModificationService;
import de.braretix.drive.business.document.DocumentVersionCountService;
import de.braretix.drive.business.document.NameValidation;
import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.business.exception.ShareAccessDeniedException;
import de.braretix.drive.business.file.FileLockService;
import de.braretix.drive.business.file.FileService;
import de.braretix.drive.business.folder.CurrentVersionData;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.shares.SharesService;
import de.braretix.drive.business.sync.FileSyncService;
import de.braretix.drive.business.sync.FileSyncUsage;
import de.braretix.drive.common.document.model.DocumentBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentListBO;
import de.braretix.drive.common.document.model.DocumentSortField;
import de.braretix.drive.common.document.model.DocumentSortParams;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.model.SortDirection;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.shares.model.ShareBO;
import de.braretix.drive.common.sync.model.FileSyncUsageBO;
import de.braretix.drive.common.util.ObjectUtil;
import de.braretix.drive.rest.document.DocumentFrontendService;
import de.braretix.drive.rest.exceptions.UnknownResourceException;
import de.braretix.drive.rest.exceptions.ZipException;
import de.braretix.drive.rest.file.FileLockFrontendService;
import de.braretix.drive.rest.models.DocumentDetails;
import de.braretix.drive.rest.models.DocumentList;
import de.braretix.drive.rest.models.DocumentPath;
import de.braretix.drive.rest.models.DocumentType;
import de.braretix.drive.rest.models.File;
import de.braretix.drive.rest.models.FileDetails;
import de.braretix.drive.rest.models.FileLock;
import de.braretix.drive.rest.models.FileUpdate;
import de.braretix.drive.rest.models.Folder;
import de.braretix.drive.rest.models.FolderDetails;
import de.braretix.drive.rest.models.GetFileSyncURIResult;
import de.braretix.drive.rest.models.Item;
import de.braretix.drive.rest.models.NewDocument;
import de.braretix.drive.rest.models.SimpleReturnStatus;
import de.braretix.drive.rest.util.ContentDispositionUtil;
import de.braretix.drive.rest.util.MultipartUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Controller for just-drive's document api, related functionality should be put here
 */
@RestController
@RequestMapping(value = DocumentController.API_MAPPING, produces = MediaType.APPLICATION_JSON_VALUE)
@Schema(description = "Documents")
@ParametersAreNonnullByDefault
public class DocumentController {
    /**
     * Base prefix for every mapping in this class, so a download URL is API_MAPPING plus one of
     * the download constants, for example "/api/documents/{documentId}/download".
     */
    public static final String API_MAPPING = "/api";
    public static final String FILE_VERSION_DOWNLOAD_MAPPING
            = "/documents/fileversion/{fileVersionId}/download";
    public static final String DOCUMENT_DOWNLOAD_MAPPING = "/documents/{documentId}/download";

    /**
     * Shared not-found message, reused for missing files, empty version lists and I/O failures
     * while streaming a download.
     */
    private static final String REQUESTED_FILE_WAS_NOT_FOUND = "Requested file was not found";
    private static final String NOT_ALLOWED_MESSAGE = "not allowed";

    /**
     * All collaborators are final and set once by the constructor; the controller keeps no other
     * state between requests.
     */
    private final DocumentTreeModificationService _documentTreeModificationService;
    private final FileService _fileService;
    private final FolderService _folderService;
    private final DocumentService _documentService;
    private final DocumentListService _documentListService;
    private final DocumentFrontendService _documentFrontendService;
    private final FileSyncService _fileSyncService;
    private final SharesService _sharesService;
    private final ChangeModificationService _changeModificationService;
    private final FileLockFrontendService _fileLockFrontendService;
    private final FileLockService _fileLockService;
    private final DocumentVersionCountService _documentVersionCountService;

    /**
     * Spring injects every service here; the constructor only stores them and performs no checks.
     */
    @Autowired
    public DocumentController(final DocumentTreeModificationService documentTreeModificationService,
            final DocumentListService documentListService, final FileService fileService, final
            DocumentFrontendService documentFrontendService, final FolderService folderService, final
            DocumentService documentService, final FileSyncService fileSyncService, final SharesService sharesService,
            final ChangeModificationService changeModificationService,
            final FileLockFrontendService fileLockFrontendService, final FileLockService fileLockService,
            final DocumentVersionCountService documentVersionCountService) {
        _documentTreeModificationService = documentTreeModificationService;
        _documentListService = documentListService;
        _fileService = fileService;
        _documentFrontendService = documentFrontendService;
        _folderService = folderService;
        _documentService = documentService;
        _fileSyncService = fileSyncService;
        _sharesService = sharesService;
        _changeModificationService = changeModificationService;
        _fileLockFrontendService = fileLockFrontendService;
        _fileLockService = fileLockService;
        _documentVersionCountService = documentVersionCountService;
    }

    /**
     * Uploads new files to the root folder of the item with the given id.
     */
    @RequestMapping(value = "/documents/item/{itemId}/upload", method = POST)
    @Nonnull
    public ImmutableSet<DocumentId> uploadFiles(final AuthorizationContext authCtx,
            @PathVariable final ItemId itemId, final MultipartFile... files) {
        // Write permission on the item is checked before any work; getRootFolderId then also runs
        // a read check against the same item.
        authCtx.check(itemId, DOCUMENT_WRITE);
        final PersonId personId = authCtx.getPersonId();
        // Resolving the root folder goes through getOrCreateNewestChange, so uploading to an item
        // may create a new change for it as a side effect.
        final DocumentId folderId = getRootFolderId(authCtx, itemId);
        // Each multipart file is wrapped lazily as a ByteSource through the FluentIterable
        // transform; addFiles returns a map keyed by the new version ids, and only those keys are
        // kept.
        final ImmutableSet<DocumentVersionId> versionIds = _documentTreeModificationService.addFiles
                (folderId, FluentIterable.from(files)
                        .transform(MultipartUtil.MULTIPART_FILE_TO_BYTESOURCE), personId, null,
                        NameValidation.CLEAN_NAME).keySet();
        // Version ids are mapped back to document ids; copying into an ImmutableSet drops
        // duplicate document ids while keeping the map's value order.
        return ImmutableSet.copyOf(_documentService.getDocumentIdsOfVersions(versionIds).values());
    }

    /**
     * Uploads new files to the folder with the given documentId and returns that folder's id.
     */
    @RequestMapping(value = "/documents/{folderId}/upload", method = POST)
    @Nonnull
    public DocumentId uploadFiles(final AuthorizationContext authCtx,
            @PathVariable final DocumentId folderId, final MultipartFile... files)
            {
        // Unlike the item-based upload, the result of addFiles is discarded and the caller only
        // gets back the folder id it sent.
        authCtx.check(folderId, DOCUMENT_WRITE);
        final PersonId personId = authCtx.getPersonId();
        _documentTreeModificationService.addFiles
                (folderId, FluentIterable.from(files)
                        .transform(MultipartUtil.MULTIPART_FILE_TO_BYTESOURCE), personId, null,
                        NameValidation.CLEAN_NAME);
        return folderId;
    }

    /**
     * Gets the documents in the root folder of the given item.
     *
     * Sorting of documents happens with the given sortField, direction and language for nested documents
     * @return The root documents with nested documents
     */
    @RequestMapping(value = "/documents/item/{itemId}", method = GET)
    @Nonnull
    public DocumentList documentsByItemId(final AuthorizationContext authCtx,
            @PathVariable final ItemId itemId,
            @RequestParam(value = "sortField",
                    defaultValue = "NAME") final DocumentSortField sortField,
            @RequestParam(value = "offset",
                    defaultValue = "0") final int offset,
            @RequestParam(value = "limit",
                    defaultValue = "100") final int limit,
            @RequestParam(value = "direction",
                    defaultValue = "ASC") final SortDirection direction,
            @RequestParam(value = "language",
                    defaultValue = "de") final String language)
            {
        // Delegates to the folder listing after resolving the root folder, so the caller passes
        // both the item read check and the folder read check with share fallback.
        final DocumentId rootFolderId = getRootFolderId(authCtx, itemId);
        return documentsByDocumentId(authCtx, rootFolderId, sortField, offset, limit, direction,
                language);
    }

    /**
     * Gets the documents in the given folder.
     *
     * Sorting of documents happens with the given sortField, direction and language for nested documents
     * @return The root documents with nested documents
     */
    @RequestMapping(value = "/documents/folder/{folderId}", method = GET)
    @Nonnull
    public DocumentList documentsByDocumentId(final AuthorizationContext authCtx,
            @PathVariable final DocumentId folderId,
            @RequestParam(value = "sortField",
                    defaultValue = "NAME") final DocumentSortField sortField,
            @RequestParam(value = "offset",
                    defaultValue = "0") final int offset,
            @RequestParam(value = "limit",
                    defaultValue = "100") final int limit,
            @RequestParam(value = "direction",
                    defaultValue = "ASC") final SortDirection direction,
            @RequestParam(value = "language",
                    defaultValue = "de") final String language)
            {
        // The returned filter decides whether private versions appear in the listing; a denied
        // read may turn into ShareAccessDeniedException instead of PermissionDeniedException.
        final PublishedFilter publishedFilter = checkReadWithShareFallback(authCtx, folderId);
        // Offset and limit are passed as given; the language string becomes a Locale for
        // language-aware sorting, so the default "de" yields a German locale.
        final DocumentSortParams params = new DocumentSortParams(sortField, direction, offset,
                limit, new Locale(language));
        final DocumentListBO documentListBO = _documentListService.getCurrentDocumentList(folderId,
                params,
                publishedFilter);
        // The BO list is converted with the caller's context, so per-user fields in the result
        // depend on authCtx.
        return _documentFrontendService.convertDocumentList(documentListBO, authCtx);
    }

    /**
     * Check that the user has read permissions on the given document.
     * If not, then check whether the folder is part of a share.
     * If yes, then throw a {@link ShareAccessDeniedException}.
     * If not, then throw the {@link PermissionDeniedException} that occurred in the first place
     */
    @Nonnull
    private PublishedFilter checkReadWithShareFallback(final AuthorizationContext authCtx,
            final DocumentId documentId) {
        // Assigned only in the try block; every path through the catch block ends in a throw, so a
        // returned value always comes from checkRead.
        final PublishedFilter publishedFilter;
        try {
            publishedFilter = _documentFrontendService.checkRead(authCtx, documentId);
        } catch (final PermissionDeniedException e) {
            // check whether this folder is part of a share
            final CurrentVersionData versionData =
                    _folderService.getCurrentVersionDataOfDocuments(ImmutableSet.of(documentId),
                            PublishedFilter.ONLY_PUBLISHED)
                            .get(documentId);
            // No published version data means there is nothing to relate to a share, so the
            // original permission error is rethrown.
            if (versionData == null) {
                throw e;
            }
            // The item of the newest change tells whether the document lives in a share; for any
            // other item type the original error is rethrown.
            final ItemId itemId = versionData.getNewestChange().getItemId();
            if (!itemId.getType().equals(ItemType.SHARE)) {
                throw e;
            }

            // The first entry of the version path is taken as the share's root folder version; an
            // empty path rethrows the original error.
            final DocumentVersionId rootFolderVersionId = Iterables.getFirst(versionData.getPath(), null);
            if (rootFolderVersionId == null) {
                throw e;
            }
            final ShareBO share = _sharesService.getShareDetails(itemId);
            // The root folder version id is translated to its document id; if the mapping has no
            // entry, Preconditions.checkNotNull raises a NullPointerException instead of a
            // permission error.
            ImmutableMap<DocumentVersionId, DocumentId> folderVersionsByIds = _documentService.getDocumentIdsOfVersions(ImmutableSet.of(rootFolderVersionId));
            final DocumentId shareRootFolderId = Preconditions.checkNotNull(folderVersionsByIds.get(rootFolderVersionId));
            // The new exception keeps the original one as its cause and carries the share root
            // folder id and share name for the response.
            throw new ShareAccessDeniedException(e, shareRootFolderId, share.getName());
        }
        return publishedFilter;
    }

    /**
     * Rename the folder with the given documentId.
     */
    @Operation(description = "Renames the given folder.")
    @RequestMapping(value = "/documents/folder/{folderId}", method = PUT)
    @Nonnull
    public Folder renameFolder(final AuthorizationContext authCtx,
            @PathVariable final DocumentId folderId, @RequestBody final String newName)
            {
        // Write permission is checked before the rename; the folder is then reloaded to return its
        // new state.
        authCtx.check(folderId, DOCUMENT_WRITE);
        _documentTreeModificationService.renameFolder(folderId, authCtx.getPersonId(), newName);
        // Private versions are included when reloading, so the freshly renamed version is found
        // even if it is not published.
        final PublishedFilter publishedFilter = PublishedFilter.PUBLISHED_OR_PRIVATE;
        final FolderVersionBO newestVersionsByIds = _folderService.getNewestVersionsByIds(ImmutableSet.of
                (folderId), publishedFilter).get(folderId);
        // The visitor is given the single folder version as its context list before visiting that
        // same version.
        final DocumentFrontendService.CreateDocumentVisitor documentCreator =
                _documentFrontendService.documentCreator(ImmutableList.of(newestVersionsByIds),
                        authCtx, publishedFilter);
        return documentCreator.visit(newestVersionsByIds);
    }

    /**
     * Moves the files with the given IDs to the folder with the given folderId.
     */
    @Operation(description = "Move the given files to the given folder.")
    @RequestMapping(value = "/documents/folder/{folderId}/move", method = POST)
    public void moveToFolder(final AuthorizationContext authCtx,
            @PathVariable final DocumentId folderId, @RequestBody final Set<DocumentId> documents) {
        // Checks access on the target folder and on every moved document; the returned
        // per-document filter map is not needed for a move and is ignored.
        _documentFrontendService.checkReadWrite(authCtx, Collections.singleton(folderId), documents);
        _documentTreeModificationService.moveToFolder(folderId, documents, authCtx.getPersonId());
    }

    /**
     * Copies the files with the given IDs to the folder with the given folderId
     */
    @Operation(description = "Copy the given files to the given folder.")
    @RequestMapping(value = "/documents/folder/{folderId}/copy", method = POST)
    public void copyToFolder(final AuthorizationContext authCtx,
            @PathVariable final DocumentId folderId, @RequestBody final Set<DocumentId> documents) {
        // The map pairs each copied document with the PublishedFilter the caller may read it with,
        // and the copy receives that map so it sees the same versions.
        ImmutableMap<DocumentId, PublishedFilter> documentsAndFilter = _documentFrontendService.checkReadWrite(authCtx, Collections.singleton(folderId), documents);
        _documentTreeModificationService.copyToFolder(folderId, documentsAndFilter, authCtx.getPersonId());
    }


    /**
     * Creates a new Document
     */
    @RequestMapping(value = "/document", method = POST)
    @Nonnull
    public DocumentId createDocument(final AuthorizationContext authCtx, @RequestBody final NewDocument newDocument)
            {
        // Permission is checked on the parent folder, since the new document has no id yet.
        final DocumentId parentId = newDocument.getParentId();
        final String name = newDocument.getName();
        authCtx.check(parentId, DOCUMENT_WRITE);
        final PersonId personId = authCtx.getPersonId();
        // Only DocumentType.FOLDER creates a subfolder; any other type value falls through to
        // creating an empty file.
        if (newDocument.getType() == DocumentType.FOLDER) {
            return _documentTreeModificationService.addSubFolder(parentId, name, personId)
                    .getDocumentId();
        }

        // Name handling uses NameValidation.THROW_EXCEPTION here, whereas the upload endpoints
        // pass NameValidation.CLEAN_NAME.
        final DocumentVersionId newVersionId = _documentTreeModificationService.addEmptyFile(parentId, name, personId,
                null, NameValidation.THROW_EXCEPTION);
        // addEmptyFile returns a version id, which is mapped back to the document id the client
        // expects.
        return _documentService.getDocumentIdsOfVersions(ImmutableSet.of(newVersionId)).get(newVersionId);
    }

    /**
     * Uploads a new version of the given file.
     */
    @RequestMapping(value = "/documents/file/{fileId}/upload", method = POST)
    @Nonnull
    public FileDetails uploadNewFileVersion(
            final AuthorizationContext authCtx, @PathVariable final DocumentId fileId,
            final MultipartFile... files) {
        // Iterables.getOnlyElement requires exactly one part: zero parts raise
        // NoSuchElementException and two or more raise IllegalArgumentException, both before the
        // permission check.
        final MultipartFile file = Iterables.getOnlyElement(ImmutableList.copyOf(files));
        authCtx.check(fileId, DOCUMENT_WRITE);
        final PersonId personId = authCtx.getPersonId();
        _documentTreeModificationService.uploadNewFileVersion(fileId,
                MultipartUtil.multipartFileToByteSource(file), personId, null);
        // Details are rebuilt through the public details endpoint, which runs the read check with
        // share fallback again; the result is cast because a file id is expected.
        return (FileDetails) getDocumentDetails(authCtx, fileId);
    }

    /**
     * Returns details of a document with the given id, should only be used to differentiate between different document types internally
     */
    @Operation(description = "Get detailed information for a given document. Can be a file or " +
            "folder.")
    @RequestMapping(value = "/documents/document/{documentId}", method = GET)
    @Nonnull
    public DocumentDetails getDocumentDetails(final AuthorizationContext authCtx,
            @PathVariable final DocumentId documentId) {
        // Tries to resolve the id as a file first and falls back to a folder; both lookups use the
        // filter from the read check.
        final PublishedFilter publishedFilter = checkReadWithShareFallback(authCtx, documentId);
        final FileVersionBO file = _fileService.getLastFileVersion(documentId, publishedFilter);
        if (file != null) {
            return createFileDetails(authCtx, publishedFilter, file);
        }
        // Folder lookup takes two steps: the last version id for the document, then the folder BO
        // for that version.
        final DocumentVersionId versionId = _folderService.getLastVersionsOfDocuments(ImmutableSet.of
                (documentId), publishedFilter).get(documentId);
        final FolderVersionBO folder = _folderService.getFolderVersionsByIds(ImmutableSet.of(versionId)).get(versionId);
        if (folder != null) {
            return createFolderDetails(authCtx, publishedFilter, folder);
        }
        // Reached when the id matches neither a file nor a folder under the caller's filter.
        throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
    }

    @Nonnull
    private DocumentBO getEnsuredExistingDocument(final DocumentId documentId) {
        // Turns a missing DocumentBO into UnknownResourceException so the detail builders can
        // dereference the result without null checks.
        final DocumentBO document = _documentService.getDocument(documentId);
        if (document == null) {
            throw new UnknownResourceException("No document with the ID " + documentId + " can " +
                    "be found. This should not happen.");
        }
        return document;
    }

    @Nonnull
    private FolderDetails createFolderDetails(final AuthorizationContext authCtx, final PublishedFilter publishedFilter, final FolderVersionBO folder) {
        // The breadcrumb is the ancestor path from getPathBOs followed by the folder itself, so
        // the folder appears as the last element; ImmutableSet keeps insertion order and drops
        // repeats.
        final DocumentVersionId versionId = folder.getId();
        final ImmutableSet.Builder<FolderVersionBO> folderPath = ImmutableSet.builder();
        folderPath.addAll(_folderService.getPathBOs(ImmutableSet.of(versionId), publishedFilter).get(versionId));
        folderPath.add(folder);
        // The visitor gets the whole path as context before it converts the folder and each path
        // entry.
        final DocumentFrontendService.CreateDocumentVisitor createDocumentVisitor = _documentFrontendService.documentCreator(folderPath.build(), authCtx, publishedFilter);
        final Folder resultFolder = createDocumentVisitor.visit(folder);
        ImmutableList<Folder> resultPath = folderPath.build().stream()
                .map(createDocumentVisitor.toFolder()::apply)
                .collect(ImmutableList.toImmutableList());
        // The owning item is added to the path model so the breadcrumb can start at the item.
        final Item item = _documentFrontendService.getItem(folder.getItemId(), authCtx);
        final DocumentBO document = getEnsuredExistingDocument(folder.getDocumentId());
        // Download counts are looked up by document id; the map's Integer value is unboxed into an
        // int.
        int downloads = _documentVersionCountService.getCountForDocument(ImmutableSet.of(document.getId())).get(document.getId());
        return new FolderDetails(resultFolder, new DocumentPath(resultPath, item), downloads);
    }

    @Nonnull
    private FileDetails createFileDetails(final AuthorizationContext authCtx, final PublishedFilter
            publishedFilter, final FileVersionBO file) {
        // Unlike folder details, the path here excludes the file; the file is only added to the
        // visitor's context set alongside its ancestors.
        final DocumentVersionId versionId = file.getId();
        final ImmutableList<FolderVersionBO> documentPath =
                _folderService.getPathBOs(ImmutableSet.of(versionId), publishedFilter).get(versionId);
        final DocumentFrontendService.CreateDocumentVisitor createDocumentVisitor = _documentFrontendService.documentCreator(
                FluentIterable.concat(ImmutableSet.of(file), documentPath).toSet(), authCtx,
                publishedFilter);
        final File resultFile = createDocumentVisitor.visit(file);
        // Each ancestor version is converted with the visitor's toFolder function, keeping the
        // order returned by getPathBOs.
        final ImmutableList<Folder> path = FluentIterable.from(documentPath)
                .transform(createDocumentVisitor.toFolder())
                .toList();
        final Item item = _documentFrontendService.getItem(file.getItemId(), authCtx);
        final DocumentBO document = getEnsuredExistingDocument(file.getDocumentId());
        int downloads = _documentVersionCountService.getCountForDocument(ImmutableSet.of(document.getId())).get(document.getId());
        // File details add description and tags read from the DocumentBO, which folder details do
        // not include.
        return new FileDetails(resultFile, new DocumentPath(path, item), document.getDescription(),
                document.getTags(), downloads);
    }

    /**
     * Return an URI which launches just-filesync to open the given document
     *
     * @param fileId the given document
     * @return {@link GetFileSyncURIResult} containing an URI which launches just-filesync to open the given document
     */
    @Operation(description = "Return just-filesync:// URI to command just-filesync to open a "
            + "file")
    @RequestMapping(value = "/documents/filesync-uri/{fileId}",
            produces = "application/json; charset=UTF-8")
    @Nonnull
    public GetFileSyncURIResult getFileSyncURI(final AuthorizationContext authCtx,
            @PathVariable final DocumentId fileId) {
        // Uses a plain read check without share fallback, so a denied read surfaces as
        // PermissionDeniedException here.
        final PublishedFilter publishedFilter = _documentFrontendService.checkRead(authCtx, fileId);
        final FileVersionBO file = _fileService.getLastFileVersion(fileId, publishedFilter);
        if (file == null) {
            throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
        }
        // The URI is built from the latest version id visible under the caller's filter and the
        // caller's person id.
        return new GetFileSyncURIResult(_fileSyncService.getOpenDocumentUri(file.getId(),
                authCtx.getPersonId()));
    }

    /**
     * Returns the last usage of just-filesync for the current user, if any.
     *
     * @return {@link FileSyncUsage} if there is an entry, null otherwise
     */
    @Operation(description = "Last just-filesync usage for the current user")
    @RequestMapping(value = "/documents/last-filesync-usage",
            produces = "application/json; charset=UTF-8")
    @CheckForNull
    public FileSyncUsage getLastFileSyncUsage(final AuthorizationContext authCtx) {
        // A null usage record produces a null response body rather than an error.
        final FileSyncUsageBO usage =
                _fileSyncService.getLastFileSyncUsage(authCtx.getPersonId());
        return usage == null ? null : new FileSyncUsage(
                usage.getVersionId(), usage.getDownloadDate());
    }

    /**
     * Deletes file.
     */
    @Operation(description = "Deletes the given file.")
    @RequestMapping(value = "/documents/file/{fileId}", method = DELETE)
    @Nonnull
    public SimpleReturnStatus deleteFile(final AuthorizationContext authCtx,
            @PathVariable final DocumentId fileId) {
        // Deletion needs DOCUMENT_DELETE, a separate action from the DOCUMENT_WRITE used by rename
        // and update.
        authCtx.check(fileId, DOCUMENT_DELETE);
        _documentTreeModificationService.deleteDocument(fileId, authCtx.getPersonId());
        return SimpleReturnStatus.OK;
    }

    /**
     * Updates the name and metadata of a file.
     */
    @Operation(description = "Updates the metadata of the given file.")
    @RequestMapping(value = "/documents/file/{fileId}", method = PUT)
    @Nonnull
    public FileDetails updateFile(final AuthorizationContext authCtx,
            @PathVariable final DocumentId fileId, @RequestBody final FileUpdate updateModel) {
        // Write permission covers both the optional rename and the metadata update.
        authCtx.check(fileId, DOCUMENT_WRITE);

        final String newName = updateModel.getName();
        // A null name leaves the file name unchanged; updateMetadata runs on every call with the
        // description and tags exactly as sent.
        if (newName != null) {
            _documentTreeModificationService.renameFile(fileId, authCtx.getPersonId(),
                    newName);
        }

        _fileService.updateMetadata(fileId, updateModel.getDescription(),
                updateModel.getTags());

        // The updated file is reloaded including private versions so the response reflects the
        // change just written.
        final FileVersionBO currentFileVersion = _fileService
                .getLastFileVersion(fileId, PublishedFilter.PUBLISHED_OR_PRIVATE);
        if (currentFileVersion == null) {
            throw new UnknownResourceException("this should not happen: the file was " +
                    "updated but is inexistent for some reason: " + fileId);
        }
        return createFileDetails(authCtx, PublishedFilter.PUBLISHED_OR_PRIVATE, currentFileVersion);
    }

    /**
     * Returns the latest versions of the given file, at most the given limit.
     */
    @Operation(description =
            "Returns latest versions of a given file. By default only the last 50 " +
            "versions are returned.")
    @RequestMapping(value = "/documents/file/{fileId}/versions", method = GET)
    @Nonnull
    public List<File> getFileVersions(
            final AuthorizationContext authCtx, @PathVariable final DocumentId fileId,
            @Parameter(description = "limits the number of version in the result")
            @RequestParam(name = "limit", defaultValue = "50")
                final int limit) {
        // The limit is passed through to the service; with the default, a file with 80 versions
        // returns its latest 50.
        final PublishedFilter publishedFilter = _documentFrontendService.checkRead(authCtx, fileId);
        final ImmutableList<FileVersionBO> versions =
                _fileService.getLatestVersions(fileId, publishedFilter, limit);
        // An empty result is reported as not found, whether the file is missing or has no versions
        // under the filter.
        if (versions.isEmpty()) {
            throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
        }
        // The visitor is built over all returned versions before each one is mapped with toFile.
        final DocumentFrontendService.CreateDocumentVisitor documentCreator = _documentFrontendService.documentCreator(
                versions, authCtx, publishedFilter);
        return FluentIterable.from(versions).transform(documentCreator.toFile()).toList();
    }

    /**
     * Downloads the binary of the requested document.
     */
    @Operation(description = "Returns the binary content of the requested document for download.")
    @RequestMapping(value = DOCUMENT_DOWNLOAD_MAPPING, method = GET)
    public void downloadDocument(final AuthorizationContext authCtx,
            final HttpServletResponse response, @PathVariable final DocumentId documentId,
            @RequestParam(name = "view", defaultValue = "false") final boolean view,
            @RequestParam(name = "withCache", defaultValue = "false") final boolean withCache) {
        // Picks the latest version visible under the caller's filter; a null result is handled by
        // the shared helper.
        final PublishedFilter publishedFilter = _documentFrontendService.checkRead(authCtx, documentId);
        final FileVersionBO fileVersion = _fileService.getLastFileVersion(documentId, publishedFilter);
        downloadFileVersion(response, publishedFilter, fileVersion, view, withCache);
    }

    /**
     * Downloads the binary of the requested file version..
     *
     * The parameter 'view' indicates, whether the content should be displayed in the browser or
     * should be downloaded.
     */
    @Operation(description = "Returns the binary content of the requested file version for " +
            "download.")
    @RequestMapping(value = FILE_VERSION_DOWNLOAD_MAPPING, method = GET)
    public void downloadFileVersion(
            final AuthorizationContext authCtx, final HttpServletResponse response,
            @PathVariable final DocumentVersionId fileVersionId,
            @RequestParam(name = "view", defaultValue = "false") final boolean view,
            @RequestParam(name = "withCache", defaultValue = "false") final boolean withCache) {
        // The read check runs against the version id, but getSingleVersionById takes no filter, so
        // the helper re-checks the version's public flag.
        final PublishedFilter publishedFilter = _documentFrontendService.checkRead(authCtx, fileVersionId);
        final FileVersionBO fileVersion = _fileService.getSingleVersionById(fileVersionId);
        downloadFileVersion(response, publishedFilter, fileVersion, view, withCache);
    }

    private void downloadFileVersion(
            final HttpServletResponse response,
            final PublishedFilter publishedFilter,
            @Nullable
            final FileVersionBO fileVersion,
            final boolean view, final boolean withCache) {
        // Shared by both download endpoints; a missing version becomes a not-found error before
        // any header is written.
        if (fileVersion == null) {
            throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
        }
        // A non-public version needs PUBLISHED_OR_PRIVATE access; for example, a caller with
        // ONLY_PUBLISHED requesting a private version gets PermissionDeniedException.
        if (!fileVersion.isPublic() && publishedFilter != PublishedFilter.PUBLISHED_OR_PRIVATE) {
            //non-public versions may only be viewed with access to private versions
            throw new PermissionDeniedException(NOT_ALLOWED_MESSAGE);
        }

        // The byte source is fetched before headers are set, so a failure here occurs before the
        // response is touched.
        final ByteSource fileSource = _fileService.getFileByteSource(fileVersion);

        try {
            // The stored MIME type is sent with nosniff and a script-src 'none' policy, so
            // browsers keep the declared type and run no scripts when content is shown inline.
            response.setContentType(fileVersion.getMimeType());
            response.setHeader("X-Content-Type-Options", "nosniff");
            response.setHeader("Content-Security-Policy", "script-src 'none'");
            // Content length comes from the stored file size rather than from counting the
            // streamed bytes.
            response.setContentLengthLong(fileVersion.getFileSize());
            // Only non-view requests are counted and marked as attachments; view=true displays
            // inline without incrementing the download count. The count is incremented before
            // streaming starts, so it also rises if copying later fails.
            if (!view) {
                //download
                _documentVersionCountService.increment(ImmutableSet.of(fileVersion.getId()));
                ContentDispositionUtil.setContentDispositionAttachment(
                        response::setHeader,
		        fileVersion.getName());
            }
            // With withCache set, the header becomes Cache-Control: max-age=86400, since one day
            // is 86400 seconds.
            if (withCache) {
                final CacheControl cacheControl = CacheControl.maxAge(Duration.ofDays(1));
                response.setHeader(HttpHeaders.CACHE_CONTROL, cacheControl.getHeaderValue());
            }
            // The file is streamed straight to the servlet output; any IOException in this block
            // is reported with the not-found message.
            fileSource.copyTo(response.getOutputStream());
        } catch (final IOException e) {
            throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
        }
    }

    /**
     * Locks a file so no one else can modify it
     *
     * @param fileId the id of the file to lock
     */
    @Nonnull
    @Operation(description = "Lock a file")
    @RequestMapping(
            value = "/documents/file/{fileId}/lock",
            method = PUT)
    public FileLock lockFile(final AuthorizationContext authCtx, @PathVariable final DocumentId fileId) {
        // After locking, the lock is read back through the frontend service so the response shows
        // the stored lock state.
        authCtx.check(fileId, DOCUMENT_WRITE);
        _fileLockService.lockFile(fileId, authCtx.getPersonId());
        final FileLock fileLock = _fileLockFrontendService.getFileLocks(ImmutableSet.of(fileId)).get(fileId);
        return ObjectUtil.checkNotNull(fileLock);
    }

    /**
     * Releases the lock of a locked file
     *
     * @param fileId the id of the file to release the lock
     */
    @Operation(description = "Release a locked file")
    @RequestMapping(
            value = "/documents/file/{fileId}/lock",
            method = DELETE)
    public void releaseFileLock(final AuthorizationContext authCtx, @PathVariable final DocumentId fileId) {
        // Releasing needs only write permission, and release takes the file id without the
        // caller's person id.
        authCtx.check(fileId, DOCUMENT_WRITE);
        _fileLockService.release(fileId);
    }

    /**
     * Downloads the given folder as a ZIP file
     *
     * @param folderId the id of the folder
     */
    @Operation(description = "Download a folder and all of its files as a single ZIP file")
    @RequestMapping(
        value = "/documents/folder/{folderId}/zip",
        method = GET)
    public void downloadFolderAsZip(
            final AuthorizationContext authCtx,
            @PathVariable final DocumentId folderId,
            final HttpServletResponse resp) throws IOException, ZipException {
        // Read access on the folder is checked first; the latest visible folder version id and its
        // BO are then resolved and handed to the frontend service, which writes the ZIP to the
        // response.
        final PublishedFilter publishedFilter = _documentFrontendService.checkRead(authCtx, folderId);
        final DocumentVersionId latestVersionOfFolder = _folderService.getLastVersionsOfDocuments(ImmutableSet.of(folderId), publishedFilter).get(folderId);
        final FolderVersionBO folderVersionBO = _folderService.getFolderVersionsByIds(ImmutableSet.of(latestVersionOfFolder)).get(latestVersionOfFolder);
        _documentFrontendService.downloadFolderAsZip(resp, latestVersionOfFolder, folderVersionBO);
    }

    @Nonnull
    private DocumentId getRootFolderId(
            final AuthorizationContext authCtx, final ItemId itemId) {
        // Read access on the item yields the filter used to pick the newest change.
        final PublishedFilter publishedFilter = _documentFrontendService.checkRead(authCtx, itemId);
        // The id of the newest change is used directly as the version id of the item's root
        // folder; if no change exists, getOrCreateNewestChange creates one for the caller.
        final DocumentVersionId rootFolderVersionId = _changeModificationService
                .getOrCreateNewestChange(itemId,
                        authCtx.getPersonId(), publishedFilter, null)
                .getId();
        final FolderVersionBO rootFolderVersionBO = _folderService
                .getFolderVersionsByIds(ImmutableSet.of(rootFolderVersionId)).get
                        (rootFolderVersionId);
        // A change without a matching folder version is reported as a missing resource, naming the
        // item id.
        if (rootFolderVersionBO == null) {
            throw new UnknownResourceException("missing folder for item " + itemId);
        }
        return rootFolderVersionBO.getDocumentId();
    }
}
