/*
 * Serves the document REST API under /api: uploading and creating files and folders, listing
 * folders, renaming, moving, copying, deleting, file versions, downloads, file locks, folder zips,
 * video teasers and file-sync links. Most handlers first check the caller's rights through the
 * AuthorizationContext or DocumentFrontendService and only then call a business service. Results
 * come back as business objects and are turned into REST models by a CreateDocumentVisitor from
 * DocumentFrontendService, built over the versions it will convert. Item-based routes first map
 * the item to its root folder through getRootFolderId and then reuse the folder-based logic.
 */
package de.braretix.drive.rest.controllers;

import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.io.ByteSource;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.document.ByteSourceWithFilename;
import de.braretix.drive.business.document.DocumentListService;
import de.braretix.drive.business.document.DocumentService;
import de.braretix.drive.business.document.DocumentTreeModificationService;
import de.braretix.drive.business.document.DocumentVersionCountService;
import de.braretix.drive.business.document.NameValidation;
import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.business.exception.ShareAccessDeniedException;
import de.braretix.drive.business.file.FileLockService;
import de.braretix.drive.business.file.FileService;
import de.braretix.drive.business.file.VideoTeaserService;
import de.braretix.drive.business.folder.CurrentVersionData;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.shares.SharesService;
import de.braretix.drive.business.sync.FileSyncService;
import de.braretix.drive.business.sync.FileSyncUsage;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.document.model.AdjacentDocuments;
import de.braretix.drive.common.document.model.DocumentBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentListBO;
import de.braretix.drive.common.document.model.DocumentSortField;
import de.braretix.drive.common.document.model.DocumentSortParams;
import de.braretix.drive.common.document.model.DocumentVersionId;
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
import de.braretix.drive.rest.models.FolderRename;
import de.braretix.drive.rest.models.GetFileSyncURIResult;
import de.braretix.drive.rest.models.Item;
import de.braretix.drive.rest.models.NewDocument;
import de.braretix.drive.rest.models.SimpleReturnStatus;
import de.braretix.drive.rest.util.ContentDispositionUtil;
import de.braretix.drive.rest.util.MultipartUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.async.AsyncRequestNotUsableException;
import org.springframework.web.multipart.MultipartFile;

/**
 * Every route is prefixed with API_MAPPING and produces JSON by default; the two file-sync routes
 * override this with an explicit UTF-8 JSON content type.
 */
@RestController
@RequestMapping(value = DocumentController.API_MAPPING, produces = MediaType.APPLICATION_JSON_VALUE)
public class DocumentController {

  /**
   * These constants are public, so code outside the class can build full paths, for example
   * API_MAPPING plus DOCUMENT_DOWNLOAD_MAPPING gives /api/documents/{documentId}/download.
   */
  public static final String API_MAPPING = "/api";

  /**
   * This route takes a DocumentVersionId rather than a DocumentId, so it can serve one specific
   * stored version instead of the current one.
   */
  public static final String FILE_VERSION_DOWNLOAD_MAPPING =
      "/documents/fileversion/{fileVersionId}/download";

  public static final String DOCUMENT_DOWNLOAD_MAPPING = "/documents/{documentId}/download";

  /**
   * This is the shared message for UnknownResourceException whenever a file, version or folder
   * lookup comes back empty.
   */
  private static final String REQUESTED_FILE_WAS_NOT_FOUND = "Requested file was not found";

  /**
   * This message is used when streaming a download fails with an IOException; the caught exception
   * is not passed on as a cause.
   */
  private static final String UNKNOWN_IO_EXCEPTION = "IO exception when downloading a file";

  /**
   * The services are injected once through the constructor and held in final fields; the
   * controller keeps no per-request state of its own.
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

  private final VideoTeaserService _videoTeaserService;

  /**
   * The constructor parameter order differs from the field declaration order; each assignment
   * matches by name, so reordering either list is harmless.
   */
  @Autowired
  public DocumentController(
      final DocumentTreeModificationService documentTreeModificationService,
      final DocumentListService documentListService,
      final FileService fileService,
      final DocumentFrontendService documentFrontendService,
      final FolderService folderService,
      final DocumentService documentService,
      final FileSyncService fileSyncService,
      final SharesService sharesService,
      final ChangeModificationService changeModificationService,
      final FileLockFrontendService fileLockFrontendService,
      final FileLockService fileLockService,
      final DocumentVersionCountService documentVersionCountService,
      final VideoTeaserService videoTeaserService) {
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
    _videoTeaserService = videoTeaserService;
  }

  /**
   * Uploads into an item's root folder and returns the document IDs of the stored files. addFiles
   * returns a map keyed by the new version IDs, and these are translated back to document IDs
   * through getDocumentIdsOfVersions.
   */
  @RequestMapping(
      value = "/documents/item/{itemId}/upload",
      method = RequestMethod.POST)
  public ImmutableSet<DocumentId> uploadFiles(
      final AuthorizationContext authCtx,
      @PathVariable final ItemId itemId,
      final MultipartFile... files) {
    // The write check runs before getRootFolderId, which itself checks read access and calls
    // getOrCreateNewestChange for the item.
    authCtx.check(itemId, StaticAction.DOCUMENT_WRITE);
    final PersonId personId = authCtx.getPersonId();

    final DocumentId folderId = getRootFolderId(authCtx, itemId);
    // FluentIterable.transform is a lazy view, so each MultipartFile is converted to a ByteSource
    // only when addFiles iterates over it.
    final ImmutableSet<DocumentVersionId> versionIds = _documentTreeModificationService
        .addFiles(
            folderId,
            FluentIterable.from(files).transform(MultipartUtil.MULTIPART_FILE_TO_BYTESOURCE),
            personId,
            NameValidation.CLEAN_NAME)
        .keySet();
    // copyOf drops duplicate values. If two new versions mapped to the same document ID, the
    // result would hold that ID once.
    return ImmutableSet.copyOf(
        _documentService.getDocumentIdsOfVersions(versionIds).values());
  }

  /**
   * This overload of uploadFiles is told apart from the item variant only by its path. It discards
   * the result of addFiles and echoes back the folder ID it was given, not the IDs of the new
   * files.
   */
  @RequestMapping(
      value = "/documents/{folderId}/upload",
      method = RequestMethod.POST)
  public DocumentId uploadFiles(
      final AuthorizationContext authCtx,
      @PathVariable final DocumentId folderId,
      final MultipartFile... files) {
    // Write permission is checked on the folder document itself rather than on an item.
    authCtx.check(folderId, StaticAction.DOCUMENT_WRITE);
    final PersonId personId = authCtx.getPersonId();
    _documentTreeModificationService.addFiles(
        folderId,
        FluentIterable.from(files).transform(MultipartUtil.MULTIPART_FILE_TO_BYTESOURCE),
        personId,
        NameValidation.CLEAN_NAME);
    return folderId;
  }

  /**
   * Resolves the item to its root folder and then reuses the folder listing. The defaults are sort
   * by NAME ascending, offset 0, limit 100 and language "de". The folder listing runs its own read
   * check again on the resolved root folder.
   */
  @RequestMapping(value = "/documents/item/{itemId}", method = RequestMethod.GET)
  public DocumentList documentsByItemId(
      final AuthorizationContext authCtx,
      @PathVariable final ItemId itemId,
      @RequestParam(value = "sortField", defaultValue = "NAME") final DocumentSortField sortField,
      @RequestParam(value = "offset", defaultValue = "0") final int offset,
      @RequestParam(value = "limit", defaultValue = "100") final int limit,
      @RequestParam(value = "direction", defaultValue = "ASC") final SortDirection direction,
      @RequestParam(value = "language", defaultValue = "de") final String language) {
    final DocumentId rootFolderId = getRootFolderId(authCtx, itemId);

    return documentsByDocumentId(
        authCtx, rootFolderId, sortField, offset, limit, direction, language);
  }

  /**
   * Only the first uploaded part is used as the teaser; any further parts are converted but
   * ignored. The result is a one-element list holding the UUID returned by the service. This
   * method performs no permission check itself and hands authCtx on to VideoTeaserService.
   */
  @RequestMapping(value = "/documents/video/{videoId}/teaser", method = RequestMethod.POST)
  public List<UUID> setVideoTeaser(
      final AuthorizationContext authCtx,
      @PathVariable final UUID videoId,
      final MultipartFile... files) {
    // Every part is converted eagerly by stream().toList(), even though only index 0 is read
    // afterwards.
    final List<ByteSourceWithFilename> teasers = FluentIterable.from(files)
        .transform(MultipartUtil.MULTIPART_FILE_TO_BYTESOURCE).stream().toList();
    final ByteSourceWithFilename teaser = teasers.isEmpty() ? null : teasers.get(0);
    // A request with no multipart parts gives an empty list, so teaser is null here and the
    // request fails with IllegalArgumentException.
    if (teaser == null) {
      throw new IllegalArgumentException("Teaser file is null");
    }
    return List.of(_videoTeaserService.setVideoTeaser(teaser, videoId, authCtx));
  }

  @RequestMapping(value = "/documents/video/{videoId}/teaser", method = RequestMethod.DELETE)
  public boolean removeVideoTeaser(
      final AuthorizationContext authCtx,
      @PathVariable final UUID videoId) {
    // The boolean from deleteVideoTeaser is returned to the client unchanged; any permission
    // handling happens inside the service, which receives authCtx.
    return _videoTeaserService.deleteVideoTeaser(videoId, authCtx);
  }

  /**
   * Lists one page of a folder. The share-aware read check comes first, so a denied folder inside
   * a share yields ShareAccessDeniedException rather than a bare PermissionDeniedException.
   */
  @RequestMapping(value = "/documents/folder/{folderId}", method = RequestMethod.GET)
  public DocumentList documentsByDocumentId(
      final AuthorizationContext authCtx,
      @PathVariable final DocumentId folderId,
      @RequestParam(value = "sortField", defaultValue = "NAME") final DocumentSortField sortField,
      @RequestParam(value = "offset", defaultValue = "0") final int offset,
      @RequestParam(value = "limit", defaultValue = "100") final int limit,
      @RequestParam(value = "direction", defaultValue = "ASC") final SortDirection direction,
      @RequestParam(value = "language", defaultValue = "de") final String language) {
    checkReadWithShareFallback(authCtx, folderId);

    // The language string is used directly as a Locale language code, so the default "de" gives a
    // German Locale; offset and limit travel in the same params object.
    final DocumentSortParams params = new DocumentSortParams(sortField, direction, offset, limit,
        new Locale(language));
    final DocumentListBO documentListBO = _documentListService
        .getCurrentDocumentList(folderId, params);
    // authCtx is passed on so the conversion can take the caller into account when building the
    // REST list.
    return _documentFrontendService.convertDocumentList(documentListBO, authCtx);
  }

  /**
   * Check that the current person can read the corresponding document. This checks normal
   * permissions and shares. If no permission can be detected, check whether the document should be
   * contained in a share. If so, reply with a 403-type error
   * ({@link ShareAccessDeniedException}) that includes the share's root folder ID and the share
   * name.
   *
   * @param authCtx This information describes the person who wants to read.
   * @param documentId ID of the document that should be read
   * @throws PermissionDeniedException If the current user is not allowed to read the given
   *     document.
   */
  private void checkReadWithShareFallback(final AuthorizationContext authCtx,
      final DocumentId documentId) {
    // Only PermissionDeniedException is intercepted; any other exception from checkRead propagates
    // unchanged.
    try {
      _documentFrontendService.checkRead(authCtx, documentId);
    } catch (final PermissionDeniedException ex) {
      // permission denied. Check whether we should give a better error
      // message because it's inside a share

      final CurrentVersionData versionData = _folderService
          .getCurrentVersionDataOfDocuments(ImmutableSet.of(documentId)).get(documentId);
      if (versionData == null) {
        // folder info was not created?
        throw ex;
      }
      // The item of the newest change decides whether the document belongs to a share.
      final ItemId itemId = versionData.getNewestChange().getItemId();
      // Only SHARE items get the richer error. The first entry of the version's path is taken as
      // the share's root folder version, and an empty path rethrows the original exception through
      // orElseThrow.
      if (itemId.getType().equals(ItemType.SHARE)) {
        // the resource could be part of a share: answer with share info
        // in case of an error
        final DocumentVersionId rootFolderVersionId = versionData.getPath().stream().findFirst()
            .orElseThrow(() -> ex);

        // The share's name is loaded only for the error message.
        final ShareBO share = _sharesService.getShareDetails(itemId);
        final ImmutableMap<DocumentVersionId, DocumentId> folderVersionsByIds =
            _documentService.getDocumentIdsOfVersions(ImmutableSet.of(rootFolderVersionId));
        // If the root version has no document ID, checkNotNull throws NullPointerException instead
        // of the permission error.
        final DocumentId shareRootFolderId =
            Preconditions.checkNotNull(folderVersionsByIds.get(rootFolderVersionId));
        // The original denial is kept as the cause, and the share root folder ID and name travel
        // with the new exception.
        throw new ShareAccessDeniedException(ex, shareRootFolderId, share.getName());
      }

      // Items of any type other than SHARE rethrow the original denial unchanged.
      throw ex;
    }
  }

  /**
   * Renames a folder and returns its refreshed REST model. The newest version is read after the
   * rename, so the returned Folder already carries the new name.
   */
  @RequestMapping(value = "/documents/folder/{folderId}", method = RequestMethod.PUT)
  public Folder renameFolder(
      final AuthorizationContext authCtx,
      @PathVariable final DocumentId folderId,
      @RequestBody final FolderRename model) {
    authCtx.check(folderId, StaticAction.DOCUMENT_WRITE);

    _documentTreeModificationService
        .renameFolder(folderId, authCtx.getPersonId(), model.name());

    // get returns null if no newest version exists for folderId; requireNonNull below then throws
    // NullPointerException.
    final FolderVersionBO newestVersionsByIds = _folderService
        .getNewestVersionsByIds(ImmutableSet.of(folderId)).get(folderId);

    // The visitor is built over exactly the versions it will visit, here a one-element list
    // holding the renamed folder.
    final DocumentFrontendService.CreateDocumentVisitor documentCreator =
        _documentFrontendService.documentCreator(
            ImmutableList.of(Objects.requireNonNull(newestVersionsByIds)),
            authCtx);

    return documentCreator.visit(newestVersionsByIds);
  }

  /**
   * Moves the given documents into folderId. checkReadWrite receives the target folder as a
   * one-element set together with the moved documents, and runs before any change is made.
   */
  @RequestMapping(value = "/documents/folder/{folderId}/move", method = RequestMethod.POST)
  public void moveToFolder(
      final AuthorizationContext authCtx,
      @PathVariable final DocumentId folderId,
      @RequestBody final Set<DocumentId> documents) {
    _documentFrontendService.checkReadWrite(authCtx, Collections.singleton(folderId), documents);
    _documentTreeModificationService.moveToFolder(folderId, documents, authCtx.getPersonId());
  }

  /**
   * Copying uses the same permission call as moving; only the tree operation differs.
   */
  @RequestMapping(value = "/documents/folder/{folderId}/copy", method = RequestMethod.POST)
  public void copyToFolder(
      final AuthorizationContext authCtx,
      @PathVariable final DocumentId folderId,
      @RequestBody final Set<DocumentId> documents) {
    _documentFrontendService.checkReadWrite(authCtx, Collections.singleton(folderId), documents);
    _documentTreeModificationService.copyToFolder(folderId, documents, authCtx.getPersonId());
  }

  /**
   * Creates an empty folder or file under the parent named in the body and returns the new
   * document ID. FOLDER selects addSubFolder; any other DocumentType creates an empty file.
   */
  @RequestMapping(value = "/document", method = RequestMethod.POST)
  public DocumentId createDocument(
      final AuthorizationContext authCtx,
      @RequestBody final NewDocument newDocument) {
    // The parent comes from the request body, not the path, so the write check below targets the
    // body's parent ID.
    final DocumentId parentId = newDocument.getParentId();
    final String name = newDocument.getName();
    authCtx.check(parentId, StaticAction.DOCUMENT_WRITE);
    final PersonId personId = authCtx.getPersonId();
    if (newDocument.getType() == DocumentType.FOLDER) {
      return _documentTreeModificationService
          .addSubFolder(parentId, name, personId)
          .getDocumentId();
    } else {
      // addEmptyFile returns a version ID, which must be mapped back to the document ID the client
      // expects.
      final DocumentVersionId newVersionId = _documentTreeModificationService.addEmptyFile(
          parentId,
          name,
          personId,
          NameValidation.THROW_EXCEPTION);

      // If the new version has no document mapping, requireNonNull throws NullPointerException.
      return Objects.requireNonNull(
          _documentService
              .getDocumentIdsOfVersions(ImmutableSet.of(newVersionId))
              .get(newVersionId));
    }
  }

  /**
   * Stores exactly one uploaded part as a new version of an existing file and returns the
   * refreshed details.
   */
  @RequestMapping(value = "/documents/file/{fileId}/upload", method = RequestMethod.POST)
  public FileDetails uploadNewFileVersion(
      final AuthorizationContext authCtx,
      @PathVariable final DocumentId fileId,
      final MultipartFile... files) {
    // getOnlyElement throws NoSuchElementException for zero parts and IllegalArgumentException for
    // more than one, and both happen before the write check.
    final MultipartFile file = Iterables.getOnlyElement(ImmutableList.copyOf(files));
    authCtx.check(fileId, StaticAction.DOCUMENT_WRITE);
    final PersonId personId = authCtx.getPersonId();
    _documentTreeModificationService.uploadNewFileVersion(
        fileId,
        MultipartUtil.multipartFileToByteSource(file),
        personId);
    // The cast relies on getDocumentDetails taking its file branch, which happens when
    // getLastFileVersion finds a version for fileId.
    return (FileDetails) getDocumentDetails(authCtx, fileId);
  }

  /**
   * Returns FileDetails when the ID has a last file version, and otherwise tries the document's
   * last version as a folder and returns FolderDetails.
   */
  @RequestMapping(value = "/documents/document/{documentId}", method = RequestMethod.GET)
  public DocumentDetails getDocumentDetails(
      final AuthorizationContext authCtx,
      @PathVariable final DocumentId documentId) {
    checkReadWithShareFallback(authCtx, documentId);

    final FileVersionBO file = _fileService.getLastFileVersion(documentId);
    if (file != null) {
      return createFileDetails(authCtx, file);
    } else {
      // A missing last version gives null here, and requireNonNull below throws
      // NullPointerException before the folder lookup.
      final DocumentVersionId versionId = _folderService
          .getLastVersionsOfDocuments(ImmutableSet.of(documentId))
          .get(documentId);

      final FolderVersionBO folder = _folderService
          .getFolderVersionsByIds(ImmutableSet.of(Objects.requireNonNull(versionId)))
          .get(versionId);
      if (folder != null) {
        return createFolderDetails(authCtx, folder);
      } else {
        // The document has a version, but it is neither a file nor a known folder version.
        throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
      }
    }
  }

  /**
   * File details together with the previous and next documents in the given sort order. The sort
   * params carry no offset or limit, since they only order the neighbours.
   */
  @RequestMapping(value = "/documents/document/file/{documentId}", method = RequestMethod.GET)
  public FileDetails getFileDetails(
      final AuthorizationContext authCtx,
      @PathVariable final DocumentId documentId,
      @RequestParam(value = "sortField", defaultValue = "NAME") final DocumentSortField sortField,
      @RequestParam(value = "direction", defaultValue = "ASC") final SortDirection direction,
      @RequestParam(value = "language", defaultValue = "de") final String language) {
    final DocumentSortParams params = new DocumentSortParams(
        sortField,
        direction,
        new Locale(language));

    checkReadWithShareFallback(authCtx, documentId);

    final FileVersionBO file = _fileService.getLastFileVersion(documentId);
    // Folders and unknown IDs both end here, because only file versions are accepted.
    if (file == null) {
      throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
    }
    final AdjacentDocuments adjacentDocuments =
        _documentListService.getPreviousAndNextDocuments(documentId, params);
    return createFileDetails(authCtx, file, adjacentDocuments);
  }

  /**
   * Turns a missing document into UnknownResourceException whose message includes the ID, rather
   * than returning null.
   */
  private DocumentBO getEnsuredExistingDocument(final DocumentId documentId) {
    final DocumentBO document = _documentService.getDocument(documentId);
    if (document == null) {
      throw new UnknownResourceException(
          "No document with the ID "
              + documentId
              + " can be found. This should not happen.");
    }
    return document;
  }

  /**
   * Builds folder details whose path list ends with the folder itself: the ancestors from
   * getPathBOs are added first, then the folder. ImmutableSet keeps insertion order and drops
   * repeats, so in a tree A/B/C the folder C would be the last entry.
   */
  private FolderDetails createFolderDetails(
      final AuthorizationContext authCtx,
      final FolderVersionBO folder) {
    final DocumentVersionId versionId = folder.getId();
    final ImmutableSet.Builder<FolderVersionBO> folderPath = ImmutableSet.builder();
    // If getPathBOs has no entry for versionId, get returns null and addAll throws
    // NullPointerException.
    folderPath.addAll(_folderService.getPathBOs(ImmutableSet.of(versionId)).get(versionId));
    folderPath.add(folder);
    final DocumentFrontendService.CreateDocumentVisitor createDocumentVisitor =
        _documentFrontendService.documentCreator(folderPath.build(), authCtx);
    final Folder resultFolder = createDocumentVisitor.visit(folder);

    // build() can be called more than once on a Guava builder; each call yields a set with the
    // same contents, so this list matches the set the visitor was built over.
    final ImmutableList<Folder> resultPath = folderPath.build().stream()
        .map(path -> createDocumentVisitor.toFolder().apply(path))
        .collect(ImmutableList.toImmutableList());

    // The item is turned into its REST model and placed in DocumentPath next to the folder chain.
    final Item item = _documentFrontendService.getItem(folder.getItemId(), authCtx);
    final DocumentBO document = getEnsuredExistingDocument(folder.getDocumentId());
    return new FolderDetails(
        resultFolder,
        new DocumentPath(resultPath, item),
        getDownloads(document.getId()));
  }

  /**
   * Reads the stored download count for one document; a document with no count entry yields 0.
   */
  private int getDownloads(final DocumentId documentId) {
    // note: this can be null. Cf.
    // de.braretix.drive.db.model.document.DocumentVersionCount
    @Nullable
    final Integer downloads = _documentVersionCountService
        .getCountForDocument(ImmutableSet.of(documentId)).get(documentId);
    return downloads != null ? downloads : 0;
  }

  /**
   * Convenience overload without neighbours; getDocumentDetails, updateFile and
   * uploadNewFileVersion reach details through it or its caller, and adjacentDocuments is then
   * null.
   */
  private FileDetails createFileDetails(
      final AuthorizationContext authCtx,
      final FileVersionBO file) {
    return createFileDetails(authCtx, file, null);
  }

  /**
   * Unlike folder details, the path here lists only the containing folders and not the file
   * itself. The response also carries the document's tags and download count.
   */
  private FileDetails createFileDetails(
      final AuthorizationContext authCtx,
      final FileVersionBO file,
      @Nullable final AdjacentDocuments adjacentDocuments) {
    final DocumentVersionId versionId = file.getId();
    final ImmutableList<FolderVersionBO> documentPath = _folderService
        .getPathBOs(ImmutableSet.of(versionId))
        .get(versionId);
    final DocumentFrontendService.CreateDocumentVisitor createDocumentVisitor =
        _documentFrontendService.documentCreator(
            FluentIterable.concat(ImmutableSet.of(file), documentPath).toSet(),
            authCtx);
    final File resultFile = createDocumentVisitor.visit(file);

    final ImmutableList<Folder> path = FluentIterable.from(documentPath)
        .transform(createDocumentVisitor.toFolder())
        .toList();

    final Item item = _documentFrontendService.getItem(file.getItemId(), authCtx);
    final DocumentBO document = getEnsuredExistingDocument(file.getDocumentId());
    return new FileDetails(
        resultFile,
        new DocumentPath(path, item),
        document.getTags(),
        getDownloads(document.getId()),
        adjacentDocuments);
  }

  /**
   * No HTTP method is set, so Spring maps every method to this route. Only a plain read check is
   * done, without the share fallback, and the link is requested for the file's last version and
   * the caller.
   */
  @RequestMapping(
      value = "/documents/filesync-uri/{fileId}",
      produces = "application/json; charset=UTF-8")
  public GetFileSyncURIResult getFileSyncURI(
      final AuthorizationContext authCtx,
      @PathVariable final DocumentId fileId) {
    _documentFrontendService.checkRead(authCtx, fileId);

    final FileVersionBO file = _fileService.getLastFileVersion(fileId);
    if (file == null) {
      throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
    }

    return new GetFileSyncURIResult(_fileSyncService
        .getOpenDocumentUri(file.getId(), authCtx.getPersonId()));
  }

  /**
   * No permission check happens here; the lookup is limited to the caller's own person ID.
   */
  @RequestMapping(
      value = "/documents/last-filesync-usage",
      produces = "application/json; charset=UTF-8")
  @Nullable
  public FileSyncUsage getLastFileSyncUsage(final AuthorizationContext authCtx) {
    final FileSyncUsageBO usage = _fileSyncService.getLastFileSyncUsage(authCtx.getPersonId());
    // When there is no recorded usage, null is returned; otherwise only the version ID and
    // download date are copied into the REST model.
    return usage == null
        ? null
        : new FileSyncUsage(
            usage.getVersionId(),
            usage.getDownloadDate());
  }

  /**
   * Needs DOCUMENT_DELETE rather than write permission. OK is returned whenever deleteDocument
   * completes without throwing.
   */
  @RequestMapping(value = "/documents/file/{fileId}", method = RequestMethod.DELETE)
  public SimpleReturnStatus deleteFile(
      final AuthorizationContext authCtx,
      @PathVariable final DocumentId fileId) {
    authCtx.check(fileId, StaticAction.DOCUMENT_DELETE);
    _documentTreeModificationService.deleteDocument(fileId, authCtx.getPersonId());

    return SimpleReturnStatus.OK;
  }

  /**
   * Partial update: a null name skips the rename and null tags skip the metadata update. The last
   * version is reloaded afterwards, so the response reflects both changes.
   */
  @RequestMapping(value = "/documents/file/{fileId}", method = RequestMethod.PUT)
  public FileDetails updateFile(
      final AuthorizationContext authCtx,
      @PathVariable final DocumentId fileId,
      @RequestBody final FileUpdate updateModel) {
    authCtx.check(fileId, StaticAction.DOCUMENT_WRITE);
    final String newName = updateModel.getName();
    if (newName != null) {
      _documentTreeModificationService.renameFile(fileId, authCtx.getPersonId(), newName);
    }

    if (updateModel.getTags() != null) {
      // Tags are written with updateMetadata, which does not go through the tree-modification
      // service used for renames.
      _fileService.updateMetadata(fileId, updateModel.getTags());
    }

    final FileVersionBO currentFileVersion = _fileService.getLastFileVersion(fileId);

    if (currentFileVersion == null) {
      throw new UnknownResourceException(
          "this should not happen: the file was updated but is inexistent for some reason: "
              + fileId);
    }
    return createFileDetails(authCtx, currentFileVersion);
  }

  /**
   * Returns up to limit (default 50) of the newest versions as File models.
   */
  @RequestMapping(value = "/documents/file/{fileId}/versions", method = RequestMethod.GET)
  public List<File> getFileVersions(
      final AuthorizationContext authCtx,
      @PathVariable final DocumentId fileId,
      @RequestParam(name = "limit", defaultValue = "50") final int limit) {
    _documentFrontendService.checkRead(authCtx, fileId);

    final ImmutableList<FileVersionBO> versions = _fileService
        .getLatestVersions(fileId, limit);
    // An empty result is reported as not found, which covers IDs that have no file versions.
    if (versions.isEmpty()) {
      throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
    }

    final DocumentFrontendService.CreateDocumentVisitor documentCreator = _documentFrontendService
        .documentCreator(versions, authCtx);
    return FluentIterable.from(versions).transform(documentCreator.toFile()).toList();
  }

  /**
   * Streams the current version of a file. GET and HEAD share this handler, and the request method
   * is passed down so HEAD can skip both the body and the counter.
   */
  @RequestMapping(value = DOCUMENT_DOWNLOAD_MAPPING,
      method = {RequestMethod.GET, RequestMethod.HEAD})
  public void downloadDocument(
      final AuthorizationContext authCtx,
      final HttpServletRequest request, final HttpServletResponse response,
      @PathVariable final DocumentId documentId,
      @RequestParam(name = "view", defaultValue = "false") final boolean view,
      @RequestParam(name = "withCache", defaultValue = "false") final boolean withCache) {
    _documentFrontendService.checkRead(authCtx, documentId);
    final FileVersionBO fileVersion = _fileService.getLastFileVersion(documentId);
    if (fileVersion == null) {
      throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
    }

    // Download permission is checked on the item that owns the file version, in addition to read
    // access on the document.
    authCtx.check(fileVersion.getItemId(), StaticAction.DOCUMENT_DOWNLOAD);

    downloadFileVersion(
        response, fileVersion, view, withCache, authCtx, HttpMethod.valueOf(request.getMethod()));
  }

  /**
   * Streams one specific version. The download check runs only when the version exists; a null
   * version is passed on, and the private overload turns it into UnknownResourceException.
   */
  @RequestMapping(value = FILE_VERSION_DOWNLOAD_MAPPING,
      method = {RequestMethod.GET, RequestMethod.HEAD})
  public void downloadFileVersion(
      final AuthorizationContext authCtx,
      final HttpServletRequest request, final HttpServletResponse response,
      @PathVariable final DocumentVersionId fileVersionId,
      @RequestParam(name = "view", defaultValue = "false") final boolean view,
      @RequestParam(name = "withCache", defaultValue = "false") final boolean withCache) {
    // Read access is checked on the version ID itself, not on its document.
    _documentFrontendService.checkRead(authCtx, fileVersionId);

    final FileVersionBO fileVersion = _fileService.getSingleVersionById(fileVersionId);
    if (fileVersion != null) {
      authCtx.check(fileVersion.getItemId(), StaticAction.DOCUMENT_DOWNLOAD);
    }

    downloadFileVersion(
        response, fileVersion, view, withCache, authCtx, HttpMethod.valueOf(request.getMethod()));
  }

  /**
   * Writes headers from the version metadata and then the bytes. view=false sets an attachment
   * Content-Disposition and, for non-HEAD requests, raises the download count. withCache adds a
   * one-day max-age, which is max-age=86400.
   */
  private void downloadFileVersion(
      final HttpServletResponse response,
      @Nullable final FileVersionBO fileVersion,
      final boolean view,
      final boolean withCache,
      final AuthorizationContext authorizationContext,
      final HttpMethod method) {
    if (fileVersion == null) {
      throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
    }

    // The byte source is resolved for the caller's tenant before any header is written.
    final ByteSource fileSource =
        _fileService.getFileByteSource(fileVersion, authorizationContext.getNonnullTenantId());

    // The AsyncRequestNotUsableException catch must come before the IOException catch, because it
    // is a subtype of IOException in Spring; it ends the request quietly, while any other
    // IOException becomes UnknownResourceException.
    try {
      response.setContentType(fileVersion.getMimeType());
      // The length comes from stored metadata, so a HEAD response reports the real size without
      // sending the body.
      response.setContentLengthLong(fileVersion.getFileSize());

      // With view=true, no attachment header is set and no download is counted.
      if (!view) {
        if (!method.equals(HttpMethod.HEAD)) {
          // HEAD requests are excluded, so probing a download never increases the counter.
          _documentVersionCountService.increment(ImmutableSet.of(fileVersion.getId()));
        }
        ContentDispositionUtil
            .setContentDispositionAttachment(response::setHeader, fileVersion.getName());
      }

      if (withCache) {
        final CacheControl cacheControl = CacheControl.maxAge(Duration.ofDays(1));
        response.setHeader(HttpHeaders.CACHE_CONTROL,
            cacheControl.getHeaderValue());
      }

      // For HEAD, flushing commits the headers without copying any file bytes.
      if (method.equals(HttpMethod.HEAD)) {
        response.getOutputStream().flush();
      } else {
        fileSource.copyTo(response.getOutputStream());
      }
    } catch (final AsyncRequestNotUsableException ignored) {
    } catch (final IOException e) {
      throw new UnknownResourceException(UNKNOWN_IO_EXCEPTION);
    }
  }

  /**
   * Locks the file for the caller and returns the lock as now stored. If no lock is found
   * afterwards, ObjectUtil.checkNotNull fails.
   */
  @RequestMapping(value = "/documents/file/{fileId}/lock", method = RequestMethod.PUT)
  public FileLock lockFile(
      final AuthorizationContext authCtx,
      @PathVariable final DocumentId fileId) {
    authCtx.check(fileId, StaticAction.DOCUMENT_WRITE);
    _fileLockService.lockFile(fileId, authCtx.getPersonId());

    return ObjectUtil.checkNotNull(_fileLockFrontendService.getFileLocks(ImmutableSet.of(fileId))
        .get(fileId));
  }

  /**
   * Needs only write permission on the file; this method does not compare the lock holder with the
   * caller before releasing.
   */
  @RequestMapping(value = "/documents/file/{fileId}/lock", method = RequestMethod.DELETE)
  public void releaseFileLock(
      final AuthorizationContext authCtx,
      @PathVariable final DocumentId fileId) {
    authCtx.check(fileId, StaticAction.DOCUMENT_WRITE);
    _fileLockService.release(fileId);
  }

  /**
   * Streams a folder as a zip. It checks read access, resolves the folder's latest version, and
   * then checks download permission on that version's item before anything is written.
   */
  @RequestMapping(value = "/documents/folder/{folderId}/zip", method = RequestMethod.GET)
  public void downloadFolderAsZip(
      final AuthorizationContext authCtx,
      @PathVariable final DocumentId folderId,
      final HttpServletResponse resp) throws IOException, ZipException {
    _documentFrontendService.checkRead(authCtx, folderId);

    final DocumentVersionId latestVersionOfFolder = Objects.requireNonNull(
        _folderService.getLastVersionsOfDocuments(ImmutableSet.of(folderId))
            .get(folderId));
    // If the latest version is not a folder version, get returns null and requireNonNull throws
    // NullPointerException.
    final FolderVersionBO folderVersionBO = Objects.requireNonNull(
        _folderService.getFolderVersionsByIds(ImmutableSet.of(latestVersionOfFolder))
            .get(latestVersionOfFolder));

    authCtx.check(folderVersionBO.getItemId(), StaticAction.DOCUMENT_DOWNLOAD);

    _documentFrontendService.downloadFolderAsZip(
        resp,
        latestVersionOfFolder,
        folderVersionBO,
        authCtx.getNonnullTenantId());
  }

  /**
   * Maps an item to the document ID of its root folder. It checks read access, takes the newest
   * change from getOrCreateNewestChange, and uses its ID as the root folder's version ID.
   */
  private DocumentId getRootFolderId(
      final AuthorizationContext authCtx,
      final ItemId itemId) {
    _documentFrontendService.checkRead(authCtx, itemId);

    final DocumentVersionId rootFolderVersionId =
        _changeModificationService
            .getOrCreateNewestChange(itemId, authCtx.getPersonId())
            .getId();

    final FolderVersionBO rootFolderVersionBO = _folderService
        .getFolderVersionsByIds(ImmutableSet.of(rootFolderVersionId))
        .get(rootFolderVersionId);

    // A newest change without a matching folder version is reported as UnknownResourceException
    // naming the item.
    if (rootFolderVersionBO == null) {
      throw new UnknownResourceException("missing folder for item " + itemId);
    }

    return rootFolderVersionBO.getDocumentId();
  }
}
