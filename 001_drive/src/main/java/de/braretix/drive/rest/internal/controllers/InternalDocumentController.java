/*
 * Internal service-to-service REST endpoints under /internal for uploading, replacing,
 * downloading, deleting, rolling back and restoring files, and for staging temporary files.
 * Temporary files can come from multipart uploads or from URLs and can later be moved onto items.
 * Other endpoints start maintenance work: reindexing, republishing changes, documents and share
 * permissions, history compaction and purging. Most endpoints delegate directly to a business
 * service and translate a null or empty result into a not-found exception. Uploading and replacing
 * both go through addFileToFolder, which resolves the folder version, adds a single file and
 * reloads it through loadInternalFileModel. Two dependencies are optional and may be null, in
 * which case their trigger endpoints do nothing.
 */
package de.braretix.drive.rest.internal.controllers;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Functions;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.io.ByteSource;
import com.google.common.io.Resources;

import de.braretix.drive.batch.item.ItemPurgeSchedulerService;
import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.authorization.AuthorizationContextProvider;
import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.change.ChangeService;
import de.braretix.drive.business.change.ChangeWithTriggers;
import de.braretix.drive.business.change.DriveChangePublisher;
import de.braretix.drive.business.change.HistoryCompactorJobStarter;
import de.braretix.drive.business.document.ByteSourceWithFilename;
import de.braretix.drive.business.document.DocumentPublisher;
import de.braretix.drive.business.document.DocumentTreeModificationService;
import de.braretix.drive.business.document.NameValidation;
import de.braretix.drive.business.document.util.FileMetaInfoUtil;
import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.business.exception.UnknownResourceBusinessException;
import de.braretix.drive.business.file.FileService;
import de.braretix.drive.business.file.TempFileService;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.search.DocumentSearchService;
import de.braretix.drive.business.shares.SharesPublisher;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.TempFileId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.util.EntryStream;
import de.braretix.drive.rest.exceptions.BadRequestException;
import de.braretix.drive.rest.exceptions.UnknownResourceException;
import de.braretix.drive.rest.internal.models.InternalDriveRestoreChangeResponse;
import de.braretix.drive.rest.internal.models.InternalFileModel;
import de.braretix.drive.rest.models.TempFile;
import de.braretix.drive.rest.util.ContentDispositionUtil;
import de.braretix.drive.rest.util.MultipartUtil;

import io.micrometer.observation.annotation.Observed;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value = InternalDocumentController.API_MAPPING,
                produces = MediaType.APPLICATION_JSON_VALUE)
@Tag(name = "Internal Document Controller",
     description = "Service 2 service API to create and load documents")
@ParametersAreNonnullByDefault
@Observed
public class InternalDocumentController {

	static final String API_MAPPING = "/internal";

	/**
	 * Shared message for both download endpoints, also used when streaming the content fails with
	 * an IOException.
	 */
	private static final String REQUESTED_FILE_WAS_NOT_FOUND = "Requested file was not found";

	private final ChangeModificationService _changeModificationService;

	private final FolderService _folderService;

	private final DocumentTreeModificationService _documentTreeModificationService;

	private final FileService _fileService;

	private final DocumentSearchService _documentSearchService;

	private final TempFileService _tempFileService;

	private final DriveChangePublisher _driveChangePublisher;

	private final ChangeService _changeService;

	private final DocumentPublisher _documentPublisher;

	private final SharesPublisher _sharesPublisher;

	/**
	 * Null when no HistoryCompactorJobStarter bean exists, because its constructor parameter is
	 * injected with required = false.
	 */
	@CheckForNull
	private final HistoryCompactorJobStarter _historyCompactorJobStarter;

	private final AuthorizationContextProvider _authorizationContextProvider;

	/**
	 * Null when no ItemPurgeSchedulerService bean exists, for the same reason as the compactor
	 * starter.
	 */
	@CheckForNull
	private final ItemPurgeSchedulerService _itemPurgeSchedulerService;

	/**
	 * Every dependency except the two required = false ones must be present for the controller to
	 * be created.
	 */
	@Autowired
	public InternalDocumentController(final ChangeModificationService changeModificationService,
			final FolderService folderService, final DocumentTreeModificationService documentTreeModificationService,
			final FileService fileService, final DocumentSearchService documentSearchService,
			final TempFileService tempFileService, final DriveChangePublisher driveChangePublisher,
			final ChangeService changeService, final DocumentPublisher documentPublisher,
			final SharesPublisher sharesPublisher,
			@Autowired(required = false) final HistoryCompactorJobStarter historyCompactorJobStarter,
			@Autowired(required = false) final ItemPurgeSchedulerService itemPurgeSchedulerService,
			final AuthorizationContextProvider authorizationContextProvider) {
		_changeModificationService = changeModificationService;
		_folderService = folderService;
		_documentTreeModificationService = documentTreeModificationService;
		_fileService = fileService;
		_documentSearchService = documentSearchService;
		_driveChangePublisher = driveChangePublisher;
		_tempFileService = tempFileService;
		_changeService = changeService;
		_documentPublisher = documentPublisher;
		_sharesPublisher = sharesPublisher;
		_historyCompactorJobStarter = historyCompactorJobStarter;
		_authorizationContextProvider = authorizationContextProvider;
		_itemPurgeSchedulerService = itemPurgeSchedulerService;
	}

	/**
	 * Adds the uploaded file to the newest change of the item, as seen by ownerId. Only published
	 * versions count when picking that change, and one is created if none exists. No purpose is
	 * passed.
	 */
	@RequestMapping(value = "/item/{itemId}",
	                method = RequestMethod.POST)
	@Operation(description = "Upload a new file")
	@Nonnull
	public InternalFileModel uploadFile(final ItemId itemId,
			@RequestParam("ownerId") final PersonId ownerId,
			@RequestParam("file") final MultipartFile file) {
		// The id of the returned change is used directly as the folder version id that the file is
		// added to.
		final ChangeBO change = _changeModificationService.getOrCreateNewestChange(itemId, ownerId,
				PublishedFilter.ONLY_PUBLISHED, null);
		return addFileToFolder(ownerId, file, change.getId(), null);
	}

	/**
	 * Stores each uploaded part as a temporary file owned by ownerId and returns its id, filename
	 * and detected MIME type.
	 */
	@RequestMapping(value = "/tmp/upload",
	                method = RequestMethod.POST,
	                produces = MediaType.APPLICATION_JSON_VALUE)
	@Operation(description = "Upload temporary files")
	@Nonnull
	public List<TempFile> uploadTempFiles(
			@RequestParam("ownerId") final PersonId ownerId,
			@RequestParam("files") final MultipartFile... files) {
		// Collecting into a list gives the service a materialized Iterable rather than a
		// single-use stream.
		final Iterable<ByteSourceWithFilename> byteSources =
				Stream.of(files).map(MultipartUtil.MULTIPART_FILE_TO_BYTESOURCE).collect(Collectors.toList());
		final ImmutableMap<TempFileId, ByteSourceWithFilename> tempFiles =
				_tempFileService.addTempFiles(byteSources, ownerId);
		// The MIME type is detected from both the filename and the content, so the source may be
		// read here again after the service has stored it. The order of the result follows the
		// iteration order of the map that the service returns.
		return EntryStream.from(tempFiles).map((id, byteSource) -> {
			final String filename = byteSource.getFilename();
			final String mimeType = FileMetaInfoUtil.getMimeTypeFromSource(filename, byteSource.getByteSource());
			return new TempFile(id, filename, mimeType);
		}).collect(ImmutableList.toImmutableList());
	}

	/**
	 * Like uploadTempFiles, but each file's content comes from a URL given in the JSON body
	 * instead of a multipart part.
	 */
	@RequestMapping(value = "/tmp/uploadFromUrls",
			method = RequestMethod.POST,
			produces = MediaType.APPLICATION_JSON_VALUE)
	@Operation(description = "Upload temporary files")
	@Nonnull
	public List<TempFile> uploadTempFilesFromUrl(
			@RequestBody final AddTempFilesFromUrlsRequest request) {

		// Each URL string is turned into a lazily read source whose filename is the last path
		// segment of the URL.
		final List<ByteSourceWithFilename> filesToUpload = request._fileUrls.stream().map(u -> {
			try {
				// Spaces are escaped before parsing so the URL is well formed. For example, the
				// path /docs/my report.pdf becomes /docs/my%20report.pdf.
				final URL url = new URL(u.replaceAll(" ", "%20"));
				// Guava's URL byte source opens the connection only when it is read, so download
				// failures surface later inside addTempFiles or MIME detection, not here.
				final ByteSource byteSource = Resources.asByteSource(url);
				// getFile includes any query string, and split drops trailing empty segments. So
				// /docs/my%20report.pdf gives my%20report.pdf, and /docs/ gives docs.
				final String[] parts = url.getFile().split("/");
				// Turns %20 back into a space, so the example above yields the filename my
				// report.pdf. No other escapes are decoded.
				final String filename = parts[parts.length-1].replaceAll("%20", " ");
				return new ByteSourceWithFilename(byteSource, filename, Optional.absent());
			} catch (final MalformedURLException e) {
				// Wrapped as an unchecked exception because a stream lambda cannot throw
				// MalformedURLException. It stops the whole request before anything is stored.
				throw new IllegalArgumentException("could not download attachment at " + u, e);
			}
		}).collect(Collectors.toList());

		// Every URL is converted before this call, so a malformed URL prevents storing any of the
		// files.
		final ImmutableMap<TempFileId, ByteSourceWithFilename> tempFiles =
				_tempFileService.addTempFiles(filesToUpload, request._ownerId);
		// Builds the same id, filename and MIME type response as uploadTempFiles.
		return EntryStream.from(tempFiles).map((id, byteSource) -> {
			final String filename = byteSource.getFilename();
			final String mimeType = FileMetaInfoUtil.getMimeTypeFromSource(filename, byteSource.getByteSource());
			return new TempFile(id, filename, mimeType);
		}).collect(ImmutableList.toImmutableList());
	}

	/**
	 * Adds exactly one file to the folder identified by folderVersionId and returns the stored
	 * version. purpose may be null. It throws UnknownResourceBusinessException when no folder
	 * version exists for that id.
	 */
	@Nonnull
	private InternalFileModel addFileToFolder(final PersonId ownerId, final MultipartFile file,
			final DocumentVersionId folderVersionId, @Nullable final String purpose) {
		final FolderVersionBO folder =
				_folderService.getFolderVersionsByIds(ImmutableSet.of(folderVersionId))
						.get(folderVersionId);
		if (folder == null) {
			throw new UnknownResourceBusinessException("not found");
		}
		// CLEAN_NAME is the name validation mode passed to addFiles, and the multipart file is
		// wrapped as the only element of the list.
		final ImmutableMap<DocumentVersionId, ByteSourceWithFilename> addedFiles =
				_documentTreeModificationService.addFiles(folder.getDocumentId(),
						ImmutableList.of(MultipartUtil.multipartFileToByteSource(file)), ownerId, purpose,
						NameValidation.CLEAN_NAME);
		// getOnlyElement throws unless the service reports exactly one added version. The model is
		// then reloaded from the file service instead of being built from the returned source.
		return loadInternalFileModel(Iterables.getOnlyElement(addedFiles.keySet()));
	}

	/**
	 * Streams one specific file version, answering not found if the id is unknown.
	 */
	@RequestMapping(value = "/fileversion/{versionId}/download",
	                method = RequestMethod.GET)
	@Operation(description = "Download a file version")
	public void downloadFileVersion(final HttpServletResponse response,
			@PathVariable final DocumentVersionId versionId) {
		final FileVersionBO fileVersion = _fileService.getSingleVersionById(versionId);
		if (fileVersion == null) {
			throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
		}
		sendFileVersionStream(response, fileVersion);
	}

	/**
	 * Deletes on behalf of deletingUser. The permissions checked are those of that user, resolved
	 * through the authorization context provider, not those of the calling service.
	 */
	@RequestMapping(value = "/file/{documentId}/delete",
	                method = RequestMethod.DELETE)
	@Operation(
			description = "Delete the file with the given documentId in the context of the provided user")
	public void deleteFiles(
			@PathVariable("documentId") final DocumentId documentId,
			@RequestParam("deletingUser") final PersonId deletingUser) {

		final AuthorizationContext authCtx = _authorizationContextProvider.forPerson(deletingUser);
		final boolean mayDelete = authCtx.may(documentId, StaticAction.DOCUMENT_DELETE);
		final boolean mayDeleteOwnDocument = authCtx.may(documentId,
				StaticAction.DOCUMENT_DELETE_BY_OWNER);
		final boolean mayManage = authCtx.may(documentId, StaticAction.SHARE_MANAGE);

		// Any one of the three permissions is enough: general delete, delete as owner, or share
		// management.
		if (!mayDelete && !mayManage && !mayDeleteOwnDocument) {
			throw new PermissionDeniedException("not allowed");
		}

		_documentTreeModificationService.deleteDocument(documentId, deletingUser);
	}

	/**
	 * Streams the newest published version of the document, answering not found when there is
	 * none.
	 */
	@RequestMapping(value = "/file/{documentId}/download",
	                method = RequestMethod.GET)
	@Operation(description = "Download the latest version of the given file")
	public void downloadLatestVersion(final HttpServletResponse response,
			@PathVariable final DocumentId documentId) {
		final FileVersionBO fileVersion =
				_fileService.getLastFileVersion(documentId, PublishedFilter.ONLY_PUBLISHED);
		if (fileVersion == null) {
			throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
		}
		sendFileVersionStream(response, fileVersion);
	}

	/**
	 * Writes the content type, length and attachment headers, then copies the stored bytes to the
	 * response body.
	 */
	private void sendFileVersionStream(final HttpServletResponse response,
			final FileVersionBO fileVersion) {
		// Obtained outside the try block, so exceptions from looking up the source are not turned
		// into not-found.
		final ByteSource fileSource = _fileService.getFileByteSource(fileVersion);
		try {
			// Headers are set before any body bytes are copied, because writing the body commits
			// the response and later header changes would no longer reach the client.
			response.setContentType(fileVersion.getMimeType());
			response.setContentLengthLong(fileVersion.getFileSize());
			ContentDispositionUtil.setContentDispositionAttachment(response::setHeader, fileVersion.getName());
			fileSource.copyTo(response.getOutputStream());
		} catch (final IOException e) {
			throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
		}
	}

	@Operation(description = "Trigger reindex of all documents in drive search")
	@RequestMapping(value = "/reindex", method = RequestMethod.POST)
	public void reindexAllDocuments() {
		_documentSearchService.reindexAllDocuments();
	}

	@Operation(description = "Triggers republishing of all changes to Kafka")
	@RequestMapping(value = "/publishChanges", method = RequestMethod.POST)
	public void publishAllChanges() {
		// Each supplier creates a fresh iterator, and the publisher is handed one iterator at a
		// time.
		final Iterable<Supplier<Iterator<ChangeWithTriggers>>> allChangesWithTriggers =
				_changeService.getAllChangesWithTriggers();
		allChangesWithTriggers.forEach(
				iteratorSupplier -> _driveChangePublisher.publishAllChanges(iteratorSupplier.get()));
	}

	@Operation(description = "Trigger republishing of documents to Kafka")
	@RequestMapping(value = "/publishDocuments", method = RequestMethod.POST)
	public void publishDocuments() {
		_documentPublisher.publishAllItems();
	}

	@Operation(description = "Trigger republishing of all permission to the permission service.")
	@PostMapping("/publishDrivePermissions")
	public void publishDrivePermissions() {
		_sharesPublisher.publishAllSharePermissions();
	}

	@Operation(description = "Trigger the job to compact the drive history.")
	@PostMapping("/runDriveHistoryCompactionJob")
	public void runDriveHistoryCompactionJob() {
		// When the bean is absent the request still succeeds without starting anything.
		if (_historyCompactorJobStarter != null) {
			_historyCompactorJobStarter.startNow();
		}
	}

	@Operation(description = "Trigger the job to purge deleted items from Drive and other services.")
	@PostMapping("/runItemPurgeJob")
	public void runItemPurgeJob() {
		// Same no-op behaviour as the compaction trigger when the purge scheduler bean is absent.
		if (_itemPurgeSchedulerService != null) {
			_itemPurgeSchedulerService.purgeDeletedItemsNow();
		}
	}

	@Operation(description = "Dispatch delete request for all preview sources in just-documents.")
	@DeleteMapping("/deletePreviewSources")
	public void deletePreviewSources() {
		_tempFileService.deletePreviewSources();
	}

	@Nonnull
	@Operation(description = "Get status of drive infos")
	@RequestMapping(value = "/status",
									method = RequestMethod.GET)
	public String status() {
		// Constant JSON text; nothing is checked beyond the controller answering.
		return "{\"status\": \"ok\"}";
	}

	@Operation(description = "removes an uploaded file when an rollback is done")
	@RequestMapping(value = "/file/{fileId}/rollback",
			method = RequestMethod.POST)
	public void rollbackFile(@PathVariable final DocumentId fileId) {

		// An empty result from rollbackFiles means no version was rolled back, which is reported
		// as not found.
		if (_documentTreeModificationService.rollbackFiles(ImmutableSet.of(fileId)).isEmpty()) {
			throw new UnknownResourceException("no versions found");
		}
	}

	/**
	 * JSON body for moveTempFilesToItems. parentItemId may be null; the other fields are not
	 * checked for null here.
	 */
	@ParametersAreNonnullByDefault
	public static class TempFileMoveRequest {

		final List<TempFileId> _tempFileIds;
		final ItemId _targetItemId;
		final ItemId _parentItemId;
		final PersonId _ownerId;

		@JsonCreator
		public TempFileMoveRequest(
				@JsonProperty("tempFileIds") final List<TempFileId> tempFileIds,
				@JsonProperty("targetItemId") final ItemId targetItemId,
				@Nullable @JsonProperty("parentItemId") final ItemId parentItemId,
				@JsonProperty("ownerId") final PersonId ownerId) {
			_tempFileIds = tempFileIds;
			_targetItemId = targetItemId;
			_parentItemId = parentItemId;
			_ownerId = ownerId;
		}
	}

	@RequestMapping(value = "/tmp/move",
			method = RequestMethod.POST,
			consumes = MediaType.APPLICATION_JSON_VALUE)
	@Operation(description = "Attach the files with the given IDs from Drive's temporary " +
			"storage to an item. The target item can have an optional parent item. " +
			"When the call returns successfully, the files belong to the given owner")
	@Nonnull
	public ImmutableMap<TempFileId, InternalFileModel> moveTempFilesToItems(
			@RequestBody final TempFileMoveRequest moveRequest) {
		// ImmutableSet.copyOf drops duplicate temp file ids before the move, so each file is moved
		// at most once.
		final ImmutableMap<TempFileId, FileVersionBO> moveResult = _tempFileService
				.moveTempFilesToItem(ImmutableSet.copyOf(moveRequest._tempFileIds), moveRequest._targetItemId,
						moveRequest._parentItemId, moveRequest._ownerId);
		// copyOf materializes the lazy transformed view, building each InternalFileModel once.
		return ImmutableMap
				.copyOf(Maps.transformValues(moveResult,
						fileVersion -> new InternalFileModel(fileVersion)));
	}

	/**
	 * JSON body for restoreDriveChange. change and person are required both by Jackson and by
	 * checkNotNull, while purpose may be null.
	 */
	@ParametersAreNonnullByDefault
	public static class RestoreDriveChangeRequest {

		private final DocumentVersionId _change;
		private final PersonId _person;
		private final String _purpose;

		@JsonCreator
		public RestoreDriveChangeRequest(
				@JsonProperty(value = "change", required = true) final DocumentVersionId change,
				@JsonProperty(value = "person",
						required = true) final PersonId person,
				@Nullable @JsonProperty(value = "purpose",
						required = false) final String purpose) {
			_purpose = purpose;
			_change = Preconditions.checkNotNull(change);
			_person = Preconditions.checkNotNull(person);
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("change", _change).add("person", _person)
					.add("purpose", _purpose).toString();
		}
	}

	@RequestMapping(value = "/restoreDriveChange",
			method = RequestMethod.POST,
			consumes = MediaType.APPLICATION_JSON_VALUE)
	@Operation(description = "restores a change and returns the new change id." +
			"it could be the same or the id of the last change if nothing needs to be changed, e.g. if it is called multiple")
	@CheckForNull
	public InternalDriveRestoreChangeResponse restoreDriveChange(
			@RequestBody final RestoreDriveChangeRequest request) {
		// A null result from restoreVersion is turned into not-found, so this method never
		// actually returns null despite @CheckForNull.
		final ChangeBO result =
				_documentTreeModificationService.restoreVersion(request._change, request._person,
						request._purpose);
		if (result == null) {
			throw new UnknownResourceException("no change found");
		}
		return new InternalDriveRestoreChangeResponse(result);
	}

	/**
	 * Uploads into the item's newest change. If that change's folder already holds an entry with
	 * the same filename, it returns that file unchanged when the content is identical. Otherwise
	 * it uploads a new version of that file.
	 */
	@RequestMapping(value = "/item/{itemId}/replace",
			method = RequestMethod.POST)
	@Operation(description = "Replace a file if it exist or upload a new")
	@Nonnull
	public InternalFileModel replaceFile(final ItemId itemId,
			@RequestParam("ownerId") final PersonId ownerId,
			@RequestParam("file") final MultipartFile file,
			@RequestParam(value = "purpose", required = false) final String purpose) {
		final ChangeBO change = _changeModificationService.getOrCreateNewestChange(itemId, ownerId,
				PublishedFilter.ONLY_PUBLISHED, null);
		// Contents are keyed by folder version id; only the single requested change is queried, so
		// all values belong to it.
		final ImmutableListMultimap<DocumentVersionId, DocumentVersionBO> currentContent =
				_folderService.getFolderContents(ImmutableSet.of(change.getId()));
		final ByteSourceWithFilename byteSource = MultipartUtil.multipartFileToByteSource(file);
		// The first entry whose name equals the uploaded filename exactly, case-sensitive, is
		// taken. If there is no match, a new file is added with the given purpose.
		final Optional<DocumentVersionBO> existing =
				Iterables.tryFind(currentContent.values(), d -> byteSource.getFilename().equals(d.getName()));
		if (!existing.isPresent()) {
			return addFileToFolder(ownerId, file, change.getId(), purpose);
		}
		// The visitor returns the file version itself for files. For a folder with the same name
		// it throws BadRequestException instead of replacing it.
		final FileVersionBO existingFile = existing.get()
				.accept(Functions.identity(),
						folder -> {
							throw new BadRequestException("document is a folder: " + folder);
						});
		// Both streams are closed by try-with-resources even when the comparison returns early.
		try (final InputStream in1 =
				_fileService.getFileByteSource(existingFile).openBufferedStream();
				 final InputStream in2 = byteSource.getByteSource().openBufferedStream()) {
			// Identical bytes mean no new version is created, and the existing version is returned
			// as is.
			if (IOUtils.contentEquals(in1, in2)) {
				return new InternalFileModel(existingFile);
			}
		} catch (final IOException e) {
			// do nothing, and replace the file
		}
		// Reached when the content differs or when either stream could not be read during
		// comparison. Both cases create a new version of the existing document.
		final FileVersionBO newFile = _documentTreeModificationService
				.uploadNewFileVersion(existingFile.getDocumentId(), byteSource, ownerId, purpose);
		return new InternalFileModel(newFile);
	}

	/**
	 * Loads the file version just created and wraps it. checkNotNull throws NullPointerException
	 * if the id is not found.
	 */
	@Nonnull
	private InternalFileModel loadInternalFileModel(final DocumentVersionId newFileId) {
		final FileVersionBO file =
				_fileService.getVersionsByIds(ImmutableSet.of(newFileId)).get(newFileId);
		return new InternalFileModel(Preconditions.checkNotNull(file));
	}

	/**
	 * JSON body for uploadTempFilesFromUrl. fileUrls is a Set, so a URL listed twice is uploaded
	 * once.
	 */
	@ParametersAreNonnullByDefault
	public static class AddTempFilesFromUrlsRequest {
		private final Set<String> _fileUrls;
		private final PersonId _ownerId;

		@JsonCreator
		public AddTempFilesFromUrlsRequest(
				@JsonProperty(value = "fileUrls", required = true) final Set<String> fileUrls,
				@JsonProperty(value = "ownerId", required = true) final PersonId ownerId) {
			_fileUrls = fileUrls;
			_ownerId = ownerId;
		}
	}
}
