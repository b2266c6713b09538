/*
 * Exposes the document tree of items over HTTP: listing folder contents; uploading files and new
 * file versions; creating, renaming, moving, copying and deleting documents; editing file
 * metadata; locking files; and streaming file versions, image previews and whole folders as ZIP.
 * Each endpoint first checks the caller's AuthorizationContext. Changes need DOCUMENT_WRITE, and
 * reads use a read check that returns a PublishedFilter, which is then passed to the business
 * services so lookups use the same visibility. Item-based endpoints resolve the item's root folder
 * through getRootFolderId and then reuse the folder-based logic. JSON responses are built by
 * DocumentFrontendService visitors from version BOs, while downloads and ZIP exports write
 * straight into the servlet response and increment download counts.
 */
package de.braretix.drive.rest.controllers;

import static de.braretix.drive.common.authorization.model.StaticAction.DOCUMENT_WRITE;
import static de.braretix.drive.common.document.model.PublishedFilter.PUBLISHED_OR_PRIVATE;
import static de.braretix.drive.common.item.model.ItemType.SHARE;
import static de.braretix.drive.rest.util.MultipartUtil.MULTIPART_FILE_TO_BYTESOURCE;
import static de.braretix.drive.rest.util.MultipartUtil.multipartFileToByteSource;
import static java.util.Collections.singleton;
import static org.apache.commons.lang3.ObjectUtils.NULL;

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
import de.braretix.drive.business.item.ItemReadService;
import de.braretix.drive.business.shares.SharesService;
import de.braretix.drive.business.sync.FileSyncService;
import de.braretix.drive.business.sync.FileSyncUsage;
import de.braretix.drive.business.thumbor.ThumborService;
import de.braretix.drive.common.document.model.DocumentBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentListBO;
import de.braretix.drive.common.document.model.DocumentSortField;
import de.braretix.drive.common.document.model.DocumentSortParams;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FilePreviewByteSource;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.model.SortDirection;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.shares.model.ShareBO;
import de.braretix.drive.common.sync.model.FileSyncUsageBO;
import de.braretix.drive.rest.document.DocumentFrontendService;
import de.braretix.drive.rest.document.DocumentFrontendService.CreateDocumentVisitor;
import de.braretix.drive.rest.exceptions.UnknownResourceException;
import de.braretix.drive.rest.exceptions.ZipException;
import de.braretix.drive.rest.file.FileLockFrontendService;
import de.braretix.drive.rest.models.DocumentList;
import de.braretix.drive.rest.models.DocumentPath;
import de.braretix.drive.rest.models.DocumentType;
import de.braretix.drive.rest.models.File;
import de.braretix.drive.rest.models.FileDetails;
import de.braretix.drive.rest.models.FileLock;
import de.braretix.drive.rest.models.FileUpdate;
import de.braretix.drive.rest.models.Folder;
import de.braretix.drive.rest.models.GetFileSyncURIResult;
import de.braretix.drive.rest.models.Item;
import de.braretix.drive.rest.models.NewDocument;
import de.braretix.drive.rest.models.SimpleReturnStatus;
import de.braretix.toolbox.ObjectUtil;
import de.braretix.toolbox.http.ContentDispositionUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.lang3.ObjectUtils.Null;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import springfox.documentation.annotations.ApiIgnore;

@RestController
@RequestMapping(value = DocumentController.API_MAPPING,
                produces = MediaType.APPLICATION_JSON_VALUE)
@Api(value = "Documents")
@ParametersAreNonnullByDefault
public class DocumentController {

	/**
	 * Class-level prefix, so the download template below is served at
	 * /api/documents/fileversion/{fileVersionId}/download.
	 */
	public static final String API_MAPPING = "/api";
	public static final String FILE_VERSION_DOWNLOAD_MAPPING = "/documents/fileversion/{fileVersionId}/download";

	/**
	 * Shared message for UnknownResourceException, used both when a lookup finds no file and when
	 * streaming content fails with an IOException.
	 */
	private static final String REQUESTED_FILE_WAS_NOT_FOUND = "Requested file was not found";
	/**
	 * Message for the PermissionDeniedException raised when a non-public version is requested
	 * under a filter other than PUBLISHED_OR_PRIVATE.
	 */
	private static final String NOT_ALLOWED_MESSAGE = "not allowed";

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
	private final ItemReadService _itemService;
	private final FileLockService _fileLockService;
	private final ThumborService _thumborService;
	private final DocumentVersionCountService _documentVersionCountService;

	/**
	 * Constructor injection of the fourteen collaborating services; all fields are final, so the
	 * controller keeps no mutable state of its own between requests.
	 */
	@Autowired
	public DocumentController(final ItemReadService itemService,
	                          final DocumentTreeModificationService documentTreeModificationService,
	                          final DocumentListService documentListService,
	                          final FileService fileService,
	                          final DocumentFrontendService documentFrontendService,
	                          final FolderService folderService, final DocumentService documentService,
	                          final FileSyncService fileSyncService, final SharesService sharesService,
	                          final ChangeModificationService changeModificationService,
	                          final FileLockFrontendService fileLockFrontendService,
	                          final FileLockService fileLockService, final ThumborService thumborService,
	                          final DocumentVersionCountService documentVersionCountService) {
		_itemService = itemService;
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
		_thumborService = thumborService;
		_documentVersionCountService = documentVersionCountService;
	}

	/**
	 * Uploads into an item's root folder. The write check runs on the item, and getRootFolderId
	 * then also runs a read check and resolves the folder. The ids of the new versions are mapped
	 * back to document ids, and because both steps collect into sets, versions that resolve to the
	 * same document appear once.
	 */
	@RequestMapping(value = "/documents/item/{itemId}/upload",
	                method = RequestMethod.POST)
	@Nonnull
	public ImmutableSet<DocumentId> uploadFiles(@ApiIgnore final AuthorizationContext authCtx,
	                                            @PathVariable final ItemId itemId,
	                                            @RequestParam("files") final MultipartFile... files) {

		authCtx.check(itemId, DOCUMENT_WRITE);
		final PersonId personId = authCtx.getPersonId();

		final DocumentId folderId = getRootFolderId(authCtx, itemId);
		// addFiles returns a map keyed by the created version ids, and only the keys are used.
		// FluentIterable.transform is lazy, so each multipart file becomes a ByteSource only as
		// addFiles iterates.
		final ImmutableSet<DocumentVersionId> versionIds = _documentTreeModificationService.addFiles(
				folderId, FluentIterable.from(files)
				                        .transform(MULTIPART_FILE_TO_BYTESOURCE),
				personId, null, NameValidation.CLEAN_NAME)
		                                                                                   .keySet();
		return ImmutableSet.copyOf(_documentService.getDocumentIdsOfVersions(versionIds)
		                                           .values());
	}

	/**
	 * Folder-addressed overload: it makes the same addFiles call with CLEAN_NAME, but it discards
	 * the result and returns the folder id the caller sent, not the ids of the new documents.
	 */
	@RequestMapping(value = "/documents/{folderId}/upload",
	                method = RequestMethod.POST)
	@Nonnull
	public DocumentId uploadFiles(@ApiIgnore final AuthorizationContext authCtx,
	                              @PathVariable final DocumentId folderId,
	                              @RequestParam("files") final MultipartFile... files) {

		authCtx.check(folderId, DOCUMENT_WRITE);
		final PersonId personId = authCtx.getPersonId();

		_documentTreeModificationService.addFiles(folderId,
		                                          FluentIterable.from(files)
		                                                        .transform(MULTIPART_FILE_TO_BYTESOURCE),
		                                          personId, null, NameValidation.CLEAN_NAME);
		return folderId;
	}

	@RequestMapping(value = "/documents/item/{itemId}",
	                method = RequestMethod.GET)
	@Nonnull
	public DocumentList documentsByItemId(@ApiIgnore final AuthorizationContext authCtx,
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
	                                                    defaultValue = "de") final String language) {
		/*
		Returns all documents that exist in the current version of the item's root folder.
		*/
		final DocumentId rootFolderId = getRootFolderId(authCtx, itemId);
		// Delegating after resolving the root folder means sorting, paging and the share-aware
		// read check behave exactly as for folder listings.
		return documentsByDocumentId(authCtx, rootFolderId, sortField, offset, limit, direction, language);
	}

	@RequestMapping(value = "/documents/folder/{folderId}",
	                method = RequestMethod.GET)
	@Nonnull
	public DocumentList documentsByDocumentId(@ApiIgnore final AuthorizationContext authCtx,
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
	                                                        defaultValue = "de") final String language) {
		/*
		Returns all sub-documents of the given folder.
		*/
		final PublishedFilter publishedFilter = checkReadWithShareFallback(authCtx, folderId);
		// Paging and sorting come straight from the query string. With the defaults, offset 0 and
		// limit 100 ask for the first hundred entries by NAME ascending, and the language "de"
		// becomes the Locale carried in the sort parameters.
		final DocumentSortParams params = new DocumentSortParams(sortField, direction, offset, limit,
		                                                         new Locale(language));
		// The filter granted by the read check is passed through, so the listing uses the same
		// visibility that permitted the read.
		final DocumentListBO documentListBO = _documentListService.getCurrentDocumentList(folderId, params,
		                                                                                  publishedFilter);
		return _documentFrontendService.convertDocumentList(documentListBO, authCtx);
	}

	/**
	 * Performs the normal read check and returns its filter; only when that check is denied does
	 * it look for a share. On a denied read it never returns normally. It rethrows the original
	 * exception unless the document's newest published change belongs to an item of type SHARE
	 * with a non-empty path. In that case it throws ShareAccessDeniedException carrying the share
	 * root folder id and share name, so the client can point the user to the share.
	 */
	@Nonnull
	private PublishedFilter checkReadWithShareFallback(final AuthorizationContext authCtx,
	                                                   final DocumentId documentId) {
		try {
			return _documentFrontendService.checkRead(authCtx, documentId);
		} catch (final PermissionDeniedException ex) {
			/*
			This might be a document inside a share. To determine this, we fetch the item
			that this document belongs to.
			*/
			@Nullable
			final CurrentVersionData versionData =
					_folderService.getCurrentVersionDataOfDocuments(ImmutableSet.of(documentId),
					                                                PublishedFilter.ONLY_PUBLISHED)
					              .get(documentId);
			if (versionData == null) {
				// No published version data for this document.
				throw ex;
			}

			// The newest change of the published version data identifies the owning item, and only
			// that item's type is inspected.
			final ItemId itemId = versionData.getNewestChange()
			                                 .getItemId();
			if (!itemId.getType()
			           .equals(SHARE)) {

				// Only documents of shares get the share fallback, so the permission
				// denied exception is the correct result.
				throw ex;
			}

			// The first element of the path is the root folder
			final DocumentVersionId rootFolderVersionId =
					Iterables.getFirst(versionData.getPath(), null);
			// An empty path leaves no root folder to report, so the original denial is kept.
			if (rootFolderVersionId == null) {
				throw ex;
			}

			// The document belongs to a share
			final ShareBO share = _sharesService.getShareDetails(itemId);

			// Resolve the document id of the share's root folder
			final ImmutableMap<DocumentVersionId, DocumentId> folderVersionsByIds =
					_documentService.getDocumentIdsOfVersions(ImmutableSet.of(rootFolderVersionId));

			// The root version was taken from the document's own path, so a missing mapping is
			// treated as a broken invariant and fails in checkNotNull instead of producing the
			// share exception.
			final DocumentId shareRootFolderId =
					Preconditions.checkNotNull(folderVersionsByIds.get(rootFolderVersionId));
			// The original denial is kept as the cause, and the client receives the share root
			// folder and name instead of a bare denial.
			throw new ShareAccessDeniedException(ex, shareRootFolderId, share.getName());

		}
	}

	@ApiOperation("Renames the given folder.")
	@RequestMapping(value = "/documents/folder/{folderId}",
	                method = RequestMethod.PUT)
	@Nonnull
	public Folder renameFolder(@ApiIgnore final AuthorizationContext authCtx,
	                           @PathVariable final DocumentId folderId, @RequestBody final String newName) {

		authCtx.check(folderId, DOCUMENT_WRITE);

		_documentTreeModificationService.renameFolder(folderId, authCtx.getPersonId(), newName);

		// The folder is re-read with PUBLISHED_OR_PRIVATE after the rename, whatever filter the
		// caller would get from a read check, since the rename already required DOCUMENT_WRITE.
		final PublishedFilter publishedFilter = PublishedFilter.PUBLISHED_OR_PRIVATE;
		final FolderVersionBO newestVersionsByIds =
				_folderService.getNewestVersionsByIds(ImmutableSet.of(folderId), publishedFilter)
				              .get(folderId);

		// documentCreator is given the same version it then visits, as createFileDetails and
		// getFileVersions also pass every version they convert.
		final CreateDocumentVisitor documentCreator =
				_documentFrontendService.documentCreator(ImmutableList.of(newestVersionsByIds), authCtx,
				                                         publishedFilter);
		return documentCreator.visit(newestVersionsByIds);
	}

	@ApiOperation("Move the given files to the given folder.")
	@RequestMapping(value = "/documents/folder/{folderId}/move",
	                method = RequestMethod.POST)
	public void moveToFolder(@ApiIgnore final AuthorizationContext authCtx,
	                         @PathVariable final DocumentId folderId,
	                         @RequestBody final Set<DocumentId> documents) {

		// checkReadWrite decides permission for the target folder and every listed document before
		// anything moves; the per-document filters it returns are not needed for a move.
		_documentFrontendService.checkReadWrite(authCtx, singleton(folderId), documents);

		_documentTreeModificationService.moveToFolder(folderId, documents, authCtx.getPersonId());
	}

	@ApiOperation("Copy the given files to the given folder.")
	@RequestMapping(value = "/documents/folder/{folderId}/copy",
	                method = RequestMethod.POST)
	public void copyToFolder(@ApiIgnore final AuthorizationContext authCtx,
	                         @PathVariable final DocumentId folderId,
	                         @RequestBody final Set<DocumentId> documents) {

		// Unlike a move, a copy passes the filter granted for each source document, so the map
		// from checkReadWrite goes to copyToFolder unchanged.
		final ImmutableMap<DocumentId, PublishedFilter> documentsAndFilter =
				_documentFrontendService.checkReadWrite(authCtx, singleton(folderId), documents);

		_documentTreeModificationService.copyToFolder(folderId, documentsAndFilter, authCtx.getPersonId());
	}

	@RequestMapping(value = "/document", method = RequestMethod.POST)
	@Nonnull
	public DocumentId createDocument(@ApiIgnore final AuthorizationContext authCtx,
	                                 @RequestBody final NewDocument newDocument) {

		final DocumentId parentId = newDocument.getParentId();
		final String name = newDocument.getName();

		// Write permission is checked on the parent because the new document does not exist yet.
		authCtx.check(parentId, DOCUMENT_WRITE);

		final PersonId personId = authCtx.getPersonId();
		// Only FOLDER creates a subfolder; every other DocumentType takes the else branch and
		// creates an empty file.
		if (newDocument.getType() == DocumentType.FOLDER) {
			return _documentTreeModificationService.addSubFolder(parentId, name, personId)
			                                       .getDocumentId();
		} else {
			// Explicit creation passes NameValidation.THROW_EXCEPTION where the uploads pass
			// CLEAN_NAME; the new version id is then mapped to its document id for the response.
			final DocumentVersionId newVersionId =
					_documentTreeModificationService.addEmptyFile(parentId, name, personId, null,
					                                              NameValidation.THROW_EXCEPTION);
			return _documentService.getDocumentIdsOfVersions(ImmutableSet.of(newVersionId))
			                       .get(newVersionId);
		}
	}

	@RequestMapping(value = "/documents/file/{fileId}/upload",
	                method = RequestMethod.POST)
	@Nonnull
	public FileDetails uploadNewFileVersion(@ApiIgnore final AuthorizationContext authCtx,
	                                        @PathVariable final DocumentId fileId,
	                                        @RequestParam("files") final MultipartFile... files) {

		// Exactly one part named files is accepted. getOnlyElement throws NoSuchElementException
		// for none and IllegalArgumentException for two or more, and it does so before the
		// permission check.
		final MultipartFile file = Iterables.getOnlyElement(ImmutableList.copyOf(files));
		authCtx.check(fileId, DOCUMENT_WRITE);

		final PersonId personId = authCtx.getPersonId();
		_documentTreeModificationService.uploadNewFileVersion(fileId, multipartFileToByteSource(file),
		                                                      personId, null);

		// The response goes through getFileDetails, so it also runs the share-aware read check and
		// shows the latest version visible under the resulting filter.
		return getFileDetails(authCtx, fileId);
	}

	@RequestMapping(value = "/documents/file/{fileId}",
	                method = RequestMethod.GET)
	@Nonnull
	public FileDetails getFileDetails(@ApiIgnore final AuthorizationContext authCtx,
	                                  @PathVariable final DocumentId fileId) {
		// The share-aware check is used here, so a denied document inside a share surfaces as
		// ShareAccessDeniedException instead of a plain denial.
		final PublishedFilter publishedFilter = checkReadWithShareFallback(authCtx, fileId);
		@Nullable
		final FileVersionBO file = _fileService.getLastFileVersion(fileId, publishedFilter);

		// When no version is visible under the granted filter, the request fails as an unknown
		// resource, not as a permission error.
		if (file == null) {
			throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
		}

		return createFileDetails(authCtx, publishedFilter, file);
	}

	/**
	 * Assembles the detail view from the file, the folder path leading to it, the owning item, the
	 * document's description and tags, and its download count. One visitor is built over the file
	 * plus all path folders so it can render the file and each path entry.
	 */
	@Nonnull
	private FileDetails createFileDetails(final AuthorizationContext authCtx,
	                                      final PublishedFilter publishedFilter,
	                                      final FileVersionBO file) {
		final DocumentVersionId versionId = file.getId();
		// The path is looked up by the file's version id, with the same filter used for the file.
		final ImmutableList<FolderVersionBO> documentPath =
				_folderService.getPathBOs(ImmutableSet.of(versionId), publishedFilter)
				              .get(versionId);
		final CreateDocumentVisitor createDocumentVisitor =
				_documentFrontendService.documentCreator(
						FluentIterable.concat(ImmutableSet.of(file), documentPath)
						               .toSet(), authCtx, publishedFilter);
		final File resultFile = createDocumentVisitor.visit(file);

		final ImmutableList<Folder> path =
				FluentIterable.from(documentPath)
				               .transform(createDocumentVisitor.toFolder())
				               .toList();

		final Item item = _documentFrontendService.getItem(file.getItemId(), authCtx);

		final DocumentBO document = _documentService.getDocument(file.getDocumentId());
		// A file version whose document cannot be loaded is an inconsistent state, so this fails
		// with IllegalStateException rather than a not-found response.
		if (document == null) {
			throw new IllegalStateException("No document with the ID " + file.getDocumentId() +
			                                " can be found. This should not happen.");
		}

		// Counts are incremented per version id in downloadFileVersion and downloadFolderAsZip but
		// read here per document id, so the figure is whatever the count service reports for the
		// whole document.
		final int downloads =
				_documentVersionCountService.getCountForDocument(ImmutableSet.of(file.getDocumentId()))
				                             .get(file.getDocumentId());

		return new FileDetails(resultFile, new DocumentPath(path, item),
		                       document.getDescription(), document.getTags(), downloads);
	}

	@ApiOperation("Return just-filesync:// URI to command just-filesync to open a file")
	@RequestMapping(value = "/documents/filesync-uri/{fileId}",
	                produces = "application/json; charset=UTF-8")
	@Nonnull
	public GetFileSyncURIResult getFileSyncURI(@ApiIgnore final AuthorizationContext authCtx,
	                                           @PathVariable final DocumentId fileId) {

		// Only the plain read check runs here, without the share fallback, so a denied document
		// fails with PermissionDeniedException.
		final PublishedFilter publishedFilter = _documentFrontendService.checkRead(authCtx, fileId);

		@Nullable
		final FileVersionBO file = _fileService.getLastFileVersion(fileId, publishedFilter);

		if (file == null) {
			throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
		}

		// The URI is requested for the latest visible version id together with the calling person.
		return new GetFileSyncURIResult(
				_fileSyncService.getOpenDocumentUri(file.getId(), authCtx.getPersonId()));
	}

	@ApiOperation("Last just-filesync usage for the current user")
	@RequestMapping(value = "/documents/last-filesync-usage",
	                produces = "application/json; charset=UTF-8")
	@CheckForNull
	public FileSyncUsage getLastFileSyncUsage(@ApiIgnore final AuthorizationContext authCtx) {
		// A null usage, meaning none is recorded for this person, is passed on as null, as the
		// CheckForNull annotation tells callers.
		final FileSyncUsageBO usage =
				_fileSyncService.getLastFileSyncUsage(authCtx.getPersonId());
		return usage == null
		       ? null
		       : new FileSyncUsage(usage.getVersionId(), usage.getDownloadDate());
	}

	@ApiOperation("Deletes the given file.")
	@RequestMapping(value = "/documents/file/{fileId}",
	                method = RequestMethod.DELETE)
	@Nonnull
	public SimpleReturnStatus deleteFile(@ApiIgnore final AuthorizationContext authCtx,
	                                     @PathVariable final DocumentId fileId) {

		// DOCUMENT_WRITE on the document is the only check before deletion, and the response
		// carries only the OK status.
		authCtx.check(fileId, DOCUMENT_WRITE);

		_documentTreeModificationService.deleteDocument(fileId, authCtx.getPersonId());
		return SimpleReturnStatus.OK;
	}

	@ApiOperation("Updates the metadata of the given file.")
	@RequestMapping(value = "/documents/file/{fileId}",
	                method = RequestMethod.PUT)
	@Nonnull
	public FileDetails updateFile(@ApiIgnore final AuthorizationContext authCtx,
	                              @PathVariable final DocumentId fileId,
	                              @RequestBody final FileUpdate updateModel) {
		authCtx.check(fileId, DOCUMENT_WRITE);

		final String newName = updateModel.getName();
		// A null name leaves the name unchanged, while description and tags are always handed to
		// updateMetadata, whatever they hold.
		if (newName != null) {
			_documentTreeModificationService.renameFile(fileId, authCtx.getPersonId(), newName);
		}
		_fileService.updateMetadata(fileId, updateModel.getDescription(), updateModel.getTags());

		// The file is re-read with PUBLISHED_OR_PRIVATE regardless of the caller's read filter,
		// since the update already required DOCUMENT_WRITE; createFileDetails then uses that same
		// filter.
		final FileVersionBO currentFileVersion =
				_fileService.getLastFileVersion(fileId, PublishedFilter.PUBLISHED_OR_PRIVATE);
		if (currentFileVersion == null) {
			throw new UnknownResourceException(
					"this should not happen: the file was updated but is inexistent for some reason: " +
					fileId);
		}

		return createFileDetails(authCtx, PublishedFilter.PUBLISHED_OR_PRIVATE, currentFileVersion);
	}

	@ApiOperation(
			"Returns latest versions of a given file. By default only the last 50 versions are returned.")
	@RequestMapping(value = "/documents/file/{fileId}/versions",
	                method = RequestMethod.GET)
	@Nonnull
	public List<File> getFileVersions(@ApiIgnore final AuthorizationContext authCtx,
	                                  @PathVariable final DocumentId fileId, @ApiParam(
			"limits the number of version in the result") @RequestParam(name = "limit",
	                                                                    defaultValue = "50") final int limit) {

		// limit caps how many versions are fetched, 50 by default. An empty result, whether the
		// file is unknown or nothing is visible under the filter, becomes
		// UnknownResourceException.
		final PublishedFilter publishedFilter = _documentFrontendService.checkRead(authCtx, fileId);
		final ImmutableList<FileVersionBO> versions =
				_fileService.getLatestVersions(fileId, publishedFilter, limit);
		if (versions.isEmpty()) {
			throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
		}

		// All fetched versions go to one visitor, which converts each to a File in the order the
		// service returned them.
		final CreateDocumentVisitor documentCreator =
				_documentFrontendService.documentCreator(versions, authCtx, publishedFilter);

		return FluentIterable.from(versions)
		                      .transform(documentCreator.toFile())
		                      .toList();
	}

	@ApiOperation("Returns the binary content of the requested file version for download.")
	@RequestMapping(value = FILE_VERSION_DOWNLOAD_MAPPING,
	                method = RequestMethod.GET)
	public void downloadFileVersion(@ApiIgnore final AuthorizationContext authCtx,
	                                final HttpServletResponse response,
	                                @PathVariable final DocumentVersionId fileVersionId,
	                                @RequestParam(
			                                name = "view",
			                                defaultValue = "false") final boolean view) {

		// The read check takes the version id. A non-public version is then refused unless the
		// filter is PUBLISHED_OR_PRIVATE, so a caller limited to published content cannot fetch a
		// private version by its id.
		final PublishedFilter publishedFilter = _documentFrontendService.checkRead(authCtx, fileVersionId);
		final FileVersionBO fileVersion = _fileService.getSingleVersionById(fileVersionId);

		if (fileVersion == null) {
			throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
		}

		if (!fileVersion.isPublic() && publishedFilter != PUBLISHED_OR_PRIVATE) {
			throw new PermissionDeniedException(NOT_ALLOWED_MESSAGE);
		}

		// Headers are set before any bytes are copied. nosniff stops browsers from guessing a type
		// other than the stored mime type, and script-src 'none' keeps scripts in the served
		// content from running.
		final ByteSource fileSource = _fileService.getFileByteSource(fileVersion);
		try {
			response.setContentType(fileVersion.getMimeType());
			response.setContentLengthLong(fileVersion.getFileSize());
			response.setHeader("X-Content-Type-Options", "nosniff");
			response.setHeader("Content-Security-Policy", "script-src 'none'");

			// With view=false the download is counted and sent as an attachment under the
			// version's name; with view=true the content is streamed inline and the count is left
			// unchanged.
			if (!view) {
				_documentVersionCountService.increment(ImmutableSet.of(fileVersion.getId()));
				ContentDispositionUtil.setContentDispositionAttachment(response::setHeader,
				                                                       fileVersion.getName());
			}
			fileSource.copyTo(response.getOutputStream());

		} catch (final IOException e) {
			// An IOException while reading the stored content or writing the response is reported
			// as not found.
			throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
		}
	}

	@ApiOperation("Returns the binary content of the requested image file version for preview.")
	@RequestMapping(value = "/documents/fileversion/{fileVersionId}/previewImage",
	                method = RequestMethod.GET)
	@Deprecated
	public void previewForImage(@ApiIgnore final AuthorizationContext authCtx,
	                            final HttpServletResponse response,
	                            @PathVariable final DocumentVersionId fileVersionId) {

		// Applies the same visibility checks as downloadFileVersion. Previews are never counted as
		// downloads.
		final PublishedFilter publishedFilter = _documentFrontendService.checkRead(authCtx, fileVersionId);
		final FileVersionBO fileVersion = _fileService.getSingleVersionById(fileVersionId);

		if (fileVersion == null) {
			throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
		}

		if (!fileVersion.isPublic() && publishedFilter != PUBLISHED_OR_PRIVATE) {
			throw new PermissionDeniedException(NOT_ALLOWED_MESSAGE);
		}

		try {
			// ThumborService receives the stored mime type, the file's storage URL, and 1920 and
			// 1080 as size arguments.
			final FilePreviewByteSource preview = _thumborService.getImage(fileVersion.getMimeType(),
			                                                               _fileService.getFileStorageUrl(
					                                                               fileVersion), 1920, 1080);
			// Type and length come from the returned preview, not from the stored version, since
			// the image served can differ from the original.
			response.setContentType(preview.getContentType());
			response.setContentLengthLong(preview.getSize());

			preview.getByteSource()
			       .copyTo(response.getOutputStream());
		} catch (final IOException e) {
			throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
		}
	}

	@Nonnull
	@ApiOperation("Lock a file")
	@RequestMapping(value = "/documents/file/{fileId}/lock",
	                method = RequestMethod.PUT)
	public FileLock lockFile(@ApiIgnore final AuthorizationContext authCtx,
	                         @PathVariable final DocumentId fileId) {
		authCtx.check(fileId, DOCUMENT_WRITE);
		// The lock is taken for the calling person.
		_fileLockService.lockFile(fileId, authCtx.getPersonId());

		// The lock is read back through the frontend service, so the response uses the same
		// FileLock model as other views.
		final FileLock fileLock = _fileLockFrontendService.getFileLocks(ImmutableSet.of(fileId))
		                                                  .get(fileId);
		return ObjectUtil.checkNotNull(fileLock);
	}

	@ApiOperation("Release a locked file")
	@RequestMapping(value = "/documents/file/{fileId}/lock",
	                method = RequestMethod.DELETE)
	public void releaseFileLock(@ApiIgnore final AuthorizationContext authCtx,
	                            @PathVariable final DocumentId fileId) {
		// Releasing needs the same DOCUMENT_WRITE permission as locking; only the file id is
		// passed, not the person.
		authCtx.check(fileId, DOCUMENT_WRITE);
		_fileLockService.release(fileId);
	}

	@Nonnull
	static String sanitizeFilename(final String name) {
		// Doubles every existing percent sign first, then escapes each of / < > \ : ? * " | as a
		// percent code in one pass. Example: a%b/c becomes a%%b/c and then a%%b%2Fc, so an
		// original %2F, now %%2F, stays distinct from an escaped slash.
		return StringUtils.replaceEach(name.replaceAll("%", "%%"),
		                               new String[]{"/", "<", ">", "\\", ":", "?", "*", "\"", "|"},
		                               new String[]{"%2F", "%3C", "%3E", "%5C", "%3A", "%3F", "%2A",
		                                            "%22", "%7C"});
	}

	/**
	 * Writes each entry of folderContents below the prefix name, recursing into subfolders, and
	 * returns the version ids of every file written at any depth. Folder versions are not in the
	 * result and get no ZIP entry of their own, so empty folders do not appear in the archive.
	 */
	@Nonnull
	private ImmutableSet<DocumentVersionId> putFolderIntoZip(final String name,
	                                                         final ImmutableList<DocumentVersionBO> folderContents,
	                                                         final ZipArchiveOutputStream zos) throws
	                                                                                           ZipException {
		final ImmutableSet.Builder<DocumentVersionId> includedDocuments = ImmutableSet.builder();
		for (final DocumentVersionBO entryBO : folderContents) {

			// visit needs a return type but produces nothing, so commons-lang Null and NULL fill
			// that role; includedDocuments and zos are shared across the recursion.
			entryBO.accept(new DocumentVersionBO.Visitor<Null>() {

				@Override
				public Null visit(final FileVersionBO file) {
					try {
						// The id is recorded before the entry is written. If the copy fails, the
						// ZipException then aborts the whole export.
						includedDocuments.add(file.getId());
						// Each name segment goes through sanitizeFilename, so a slash inside a
						// name cannot add a directory level: a file named a/b in folder Docs
						// becomes Docs/a%2Fb.
						final String filePath = name + "/" + sanitizeFilename(entryBO.getName());
						zos.putArchiveEntry(new ZipArchiveEntry(filePath));

						final ByteSource fileSource = _fileService.getFileByteSource(file);
						fileSource.copyTo(zos);

						// The entry is closed after its content is copied, completing it before
						// the next putArchiveEntry.
						zos.closeArchiveEntry();
					} catch (final IOException e) {
						throw new ZipException(e);
					}

					return NULL;
				}

				@Override
				public Null visit(final FolderVersionBO folder) {

					// Subfolder contents are fetched by folder version id, the same kind of key
					// downloadFolderAsZip uses for the top level.
					final ImmutableList<DocumentVersionBO> innerContents =
							_folderService.getFolderContents(ImmutableSet.of(folder.getId()))
							              .get(folder.getId());

					// The recursion extends the prefix with the escaped folder name and merges the
					// nested file ids into this level's result.
					includedDocuments.addAll(
							putFolderIntoZip(name + "/" + sanitizeFilename(folder.getName()),
							                 innerContents, zos));
					return NULL;
				}
			});
		}
		return includedDocuments.build();
	}

	@ApiOperation("Download a folder and all of its files as a single ZIP file")
	@RequestMapping(value = "/documents/folder/{folderId}/zip",
	                method = RequestMethod.GET)
	public void downloadFolderAsZip(@ApiIgnore final AuthorizationContext authCtx,
	                                @PathVariable final DocumentId folderId,
	                                final HttpServletResponse resp) throws IOException, ZipException {

		final PublishedFilter publishedFilter = _documentFrontendService.checkRead(authCtx, folderId);

		// The folder's latest version under the granted filter is resolved first, and both the
		// archive name and the contents are read from that one version.
		final DocumentVersionId latestVersionOfFolder =
				_folderService.getLastVersionsOfDocuments(ImmutableSet.of(folderId), publishedFilter)
				              .get(folderId);
		final FolderVersionBO folderVersionBO =
				_folderService.getFolderVersionsByIds(ImmutableSet.of(latestVersionOfFolder))
				              .get(latestVersionOfFolder);

		final String rootFolderName;
		// A root folder takes its name from the owning item, so exporting an item's root yields an
		// archive named after the item.
		if (!folderVersionBO.isRoot()) {
			rootFolderName = folderVersionBO.getName();
		} else {
			rootFolderName =
					_itemService.getItems(ImmutableSet.of(folderVersionBO.getItemId()))
					            .get(folderVersionBO.getItemId())
					            .getName();
		}

		final ImmutableList<DocumentVersionBO> folderContents =
				_folderService.getFolderContents(ImmutableSet.of(latestVersionOfFolder))
				              .get(latestVersionOfFolder);

		resp.setContentType("application/zip");
		// The download name replaces each of < > \ / : ? * " | with an underscore, so Q1: Plan?
		// becomes Q1_ Plan_.zip. Entry paths inside use sanitizeFilename instead and start with
		// Q1%3A Plan%3F.
		ContentDispositionUtil.setContentDispositionAttachment(resp::setHeader,
		                                                       rootFolderName.replaceAll(
				                                                       "[<>\\\\/:?*\"|]", "_") +
		                                                       ".zip");

		final ZipArchiveOutputStream zaos = new ZipArchiveOutputStream(resp.getOutputStream());
		// UTF-8 names, the language encoding flag and Unicode extra fields are all set, so tools
		// that read either the flag or the extra fields get the same non-ASCII names.
		zaos.setEncoding("UTF-8");
		zaos.setFallbackToUTF8(true);
		zaos.setUseLanguageEncodingFlag(true);
		zaos.setCreateUnicodeExtraFields(ZipArchiveOutputStream.UnicodeExtraFieldPolicy.ALWAYS);

		final ImmutableSet<DocumentVersionId> documentsInZip =
				putFolderIntoZip(sanitizeFilename(rootFolderName), folderContents, zaos);
		// Download counts are incremented once per file version written, and only after the whole
		// tree is in the stream; an exception while writing skips the increment.
		_documentVersionCountService.increment(documentsInZip);

		// Closing writes the ZIP central directory; without it the archive would be incomplete.
		zaos.close();
	}

	/**
	 * Runs a read check on the item and asks the change service for the item's newest change under
	 * that filter. It takes the change's id as the root folder version, loads that folder version
	 * and returns its document id. Both item-based endpoints rely on this, so each gets a read
	 * check on the item, even the upload that also checks DOCUMENT_WRITE.
	 */
	@Nonnull
	private DocumentId getRootFolderId(final AuthorizationContext authCtx,
	                                   final ItemId itemId) {
		final PublishedFilter publishedFilter = _documentFrontendService.checkRead(authCtx, itemId);

		final DocumentVersionId rootFolderVersionId =
				_changeModificationService.getOrCreateNewestChange(itemId, authCtx.getPersonId(),
				                                                   publishedFilter, null)
				                          .getId();
		final FolderVersionBO rootFolderVersionBO =
				_folderService.getFolderVersionsByIds(ImmutableSet.of(rootFolderVersionId))
				              .get(rootFolderVersionId);
		// A change id with no matching folder version leaves no root folder to use, which is
		// reported as an unknown resource naming the item.
		if (rootFolderVersionBO == null) {
			throw new UnknownResourceException("missing folder for item " + itemId);
		}
		return rootFolderVersionBO.getDocumentId();
	}

}
