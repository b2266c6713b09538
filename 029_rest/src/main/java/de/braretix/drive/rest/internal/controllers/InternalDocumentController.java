/*
 * Exposes internal service-to-service HTTP endpoints under one path prefix for storing, fetching,
 * replacing, deleting and rolling back files, and for starting maintenance jobs such as
 * reindexing, republishing and change merging. Uploads into an item first resolve the item's
 * newest change through the change service, then add the file to the folder version that change
 * identifies, and finally reload the stored version to build the response model. Temporary files
 * are staged via the temp-file service and later attached to an item in a separate call. Downloads
 * resolve a file version and stream its bytes straight into the servlet response. The controller
 * keeps no mutable state; every field is an injected collaborator fixed at construction.
 */
package de.braretix.drive.rest.internal.controllers;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.ImmutableList.toImmutableList;
import static com.google.common.collect.Iterables.getOnlyElement;
import static com.google.common.collect.Iterables.tryFind;
import static de.braretix.drive.business.document.NameValidation.CLEAN_NAME;
import static de.braretix.drive.common.authorization.model.StaticAction.DOCUMENT_WRITE;
import static de.braretix.drive.common.document.model.PublishedFilter.ONLY_PUBLISHED;
import static de.braretix.drive.rest.util.MultipartUtil.MULTIPART_FILE_TO_BYTESOURCE;
import static de.braretix.drive.rest.util.MultipartUtil.multipartFileToByteSource;
import static java.util.stream.Collectors.toList;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Functions;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.io.ByteSource;

import de.braretix.drive.business.authorization.AuthorizationContextProvider;
import de.braretix.drive.business.change.ChangeMergeJobStarter;
import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.change.ChangeService;
import de.braretix.drive.business.change.ChangeWithTriggers;
import de.braretix.drive.business.change.DriveChangePublisher;
import de.braretix.drive.business.document.ByteSourceWithFilename;
import de.braretix.drive.business.document.DocumentPublisher;
import de.braretix.drive.business.document.DocumentTreeModificationService;
import de.braretix.drive.business.document.util.FileMetaInfoUtil;
import de.braretix.drive.business.file.FileService;
import de.braretix.drive.business.file.TempFileService;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.search.DocumentSearchService;
import de.braretix.drive.business.shares.SharesPublisher;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.TempFileId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.rest.exceptions.BadRequestException;
import de.braretix.drive.rest.exceptions.UnknownResourceException;
import de.braretix.drive.rest.internal.models.InternalDriveRestoreChangeResponse;
import de.braretix.drive.rest.internal.models.InternalFileModel;
import de.braretix.drive.rest.models.TempFile;
import de.braretix.toolbox.http.ContentDispositionUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * The REST controller for files and file versions.
 */
@RestController
@RequestMapping(produces = APPLICATION_JSON_VALUE, value = InternalDocumentController.API_MAPPING)
@Api("Service 2 service API to create and load documents")
@ParametersAreNonnullByDefault
public class InternalDocumentController
{
    /**
     * Path prefix shared by every endpoint of this controller; it is also referenced from the
     * class-level mapping.
     */
    static final String API_MAPPING = "/internal";

    /**
     * Message for the not-found exception, used when a download finds no version and when
     * streaming fails with an IOException.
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
     * Null when no merge-job starter bean exists, because the constructor injects it with required
     * = false; runMergeChangesJob checks for null before using it.
     */
    @CheckForNull
    private final ChangeMergeJobStarter _changeMergeJobStarter;

    private final AuthorizationContextProvider _authorizationContextProvider;

    @Autowired
    public InternalDocumentController(
        final ChangeModificationService changeModificationService,
        final FolderService folderService,
        final DocumentTreeModificationService documentTreeModificationService,
        final FileService fileService,
        final DocumentSearchService documentSearchService,
        final TempFileService tempFileService,
        final DriveChangePublisher driveChangePublisher,
        final ChangeService changeService, final DocumentPublisher documentPublisher,
        final SharesPublisher sharesPublisher,
        @Autowired(required = false) final ChangeMergeJobStarter changeMergeJobStarter, final AuthorizationContextProvider authorizationContextProvider)
    {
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
        _changeMergeJobStarter = changeMergeJobStarter;
        _authorizationContextProvider = authorizationContextProvider;
    }

    /**
     * Adds the upload to the item's newest change, creating that change when none exists, and
     * returns the stored version as a model.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/item/{itemId}")
    @ApiOperation(value = "Upload a new file")
    @Nonnull
    public InternalFileModel uploadFile(
        final ItemId itemId,
        @RequestParam(value = "ownerId") final PersonId ownerId,
        @RequestParam(value = "file") final MultipartFile file)
    {
        // Only published content is considered when the newest change is chosen; the change's id
        // then serves as the folder version id that the file is added to.
        final ChangeBO change =
            _changeModificationService.getOrCreateNewestChange(itemId, ownerId, ONLY_PUBLISHED, null);
        return addFileToFolder(ownerId, file, change.getId(), null);
    }

    /**
     * Stores every uploaded part as a temporary file owned by ownerId and returns one descriptor
     * per stored file.
     */
    @RequestMapping(method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE, value = "/tmp/upload")
    @ApiOperation(value = "Upload temporary files")
    @Nonnull
    public List<TempFile> uploadTempFiles(
        @RequestParam(value = "ownerId") final PersonId ownerId,
        @RequestParam(value = "files") final MultipartFile... files)
    {
        // The parts are converted to byte sources with filenames so that the temp-file service can
        // store them in a single call.
        final Iterable<ByteSourceWithFilename> byteSources =
            Stream.of(files)
                .map(MULTIPART_FILE_TO_BYTESOURCE)
                .collect(toList());
        final ImmutableMap<TempFileId, ByteSourceWithFilename> tempFiles = _tempFileService.addTempFiles(byteSources, ownerId);

        // Results follow the key iteration order of the returned map, and each entry yields its
        // own descriptor.
        return tempFiles.keySet()
            .stream()
            .map(id -> {
                final ByteSourceWithFilename byteSource = tempFiles.get(id);
                final String filename = byteSource.getFilename();
                // The MIME type is derived from the filename together with the byte source's own
                // MIME type when one is present; otherwise null is passed and only the filename is
                // available.
                final String mimeType = FileMetaInfoUtil.getMimeType(filename, byteSource.getMimeType().orNull());
                return new TempFile(id, filename, mimeType);
            })
            .collect(toImmutableList());
    }

    /**
     * Stores one file under the folder that folderVersionId resolves to and returns the reloaded
     * version. The id must resolve to a folder version in the lookup, since its document id is
     * read directly.
     */
    @Nonnull
    private InternalFileModel addFileToFolder(
        final PersonId ownerId,
        final MultipartFile file,
        final DocumentVersionId folderVersionId,
        @Nullable final String purpose)
    {
        final FolderVersionBO folder = _folderService.getFolderVersionsByIds(ImmutableSet.of(folderVersionId)).get(
            folderVersionId);
        // Names are cleaned with CLEAN_NAME before storing, and a null purpose is passed through
        // unchanged.
        final ImmutableMap<DocumentVersionId, ByteSourceWithFilename> addedFiles =
            _documentTreeModificationService
                .addFiles(
                    folder.getDocumentId(),
                    ImmutableList.of(multipartFileToByteSource(file)),
                    ownerId, purpose, CLEAN_NAME);
        // Exactly one file was submitted, so getOnlyElement expects exactly one new version id and
        // throws if the map holds zero or several.
        final DocumentVersionId newFileId = getOnlyElement(addedFiles.keySet());
        return loadInternalFileModel(newFileId);
    }

    /**
     * Streams one specific file version as an attachment; an unknown version id leads to the
     * not-found exception.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/fileversion/{versionId}/download")
    @ApiOperation(value = "Download a file version")
    public void downloadFileVersion(
        final HttpServletResponse response,
        @PathVariable final DocumentVersionId versionId)
    {
        final FileVersionBO fileVersion = _fileService.getSingleVersionById(versionId);
        if (fileVersion == null)
        {
            throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
        }
        sendFileVersionStream(response, fileVersion);
    }

    /**
     * Deletes a document on behalf of deletingUser, running that user's write-permission check on
     * the document before the delete.
     */
    @RequestMapping(method = RequestMethod.DELETE, value = "/file/{documentId}/delete")
    @ApiOperation(value = "Delete the file with the given documentId in the context of the provided user")
    public void deleteFiles(@PathVariable("documentId") final DocumentId documentId,
            @RequestParam(value = "deletingUser") final PersonId deletingUser) {
        _authorizationContextProvider.forPerson(deletingUser).check(documentId, DOCUMENT_WRITE);
        _documentTreeModificationService.deleteDocument(documentId, deletingUser);
    }

    /**
     * Streams the newest published version of a document, and throws the not-found exception when
     * the document has no such version.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/file/{documentId}/download")
    @ApiOperation(value = "Download the latest version of the given file")
    public void downloadLatestVersion(
        final HttpServletResponse response,
        @PathVariable final DocumentId documentId)
    {
        final FileVersionBO fileVersion = _fileService.getLastFileVersion(documentId, ONLY_PUBLISHED);
        if (fileVersion == null)
        {
            throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
        }
        sendFileVersionStream(response, fileVersion);
    }

    /**
     * Sets the content type, the exact length and an attachment Content-Disposition built from the
     * stored name, then copies the bytes into the response body.
     */
    private void sendFileVersionStream(
        final HttpServletResponse response,
        final FileVersionBO fileVersion)
    {
        final ByteSource fileSource = _fileService.getFileByteSource(fileVersion);
        // The headers are set before copyTo writes any body bytes, because the body must follow
        // them in the response.
        try
        {
            response.setContentType(fileVersion.getMimeType());
            response.setContentLengthLong(fileVersion.getFileSize());
            ContentDispositionUtil.setContentDispositionAttachment(response::setHeader, fileVersion.getName());
            fileSource.copyTo(response.getOutputStream());
        }
        catch (final IOException e)
        {
            // Any IOException, whether it comes from the byte source or from the response stream,
            // is reported with the same not-found exception.
            throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
        }
    }

    /**
     * Hands the full reindex off to the search service in a single call.
     */
    @ApiOperation(value = "Trigger reindex of all documents in drive search")
    @RequestMapping(method = RequestMethod.POST, value = "/reindex")
    public void reindexAllDocuments()
    {
        _documentSearchService.reindexAllDocuments();
    }

    @ApiOperation(value = "Triggers republishing of all changes to Kafka")
    @RequestMapping(method = RequestMethod.POST, value = "/publishChanges")
    public void publishAllChanges()
    {
        // Each supplier produces a fresh iterator, so the changes are handed to the publisher
        // batch by batch instead of being collected up front.
        final Iterable<Supplier<Iterator<ChangeWithTriggers>>> allChangesWithTriggers =
            _changeService.getAllChangesWithTriggers();
        allChangesWithTriggers.forEach(iteratorSupplier -> _driveChangePublisher.publishAllChanges(iteratorSupplier.get()));
    }

    /**
     * Delegates republishing of all items to the document publisher.
     */
    @ApiOperation(value = "Trigger republishing of documents to Kafka")
    @RequestMapping(method = RequestMethod.POST, value = "/publishDocuments")
    public void publishDocuments()
    {
        _documentPublisher.publishAllItems();
    }

    /**
     * Delegates republishing of all share permissions to the shares publisher.
     */
    @ApiOperation(value = "Trigger republishing of all permission to the permission service.")
    @PostMapping(value = {"/publishDrivePermissions"})
    public void publishDrivePermissions()
    {
        _sharesPublisher.publishAllSharePermissions();
    }

    /**
     * Starts the merge job at once when a starter bean is present, and silently does nothing when
     * it is absent.
     */
    @ApiOperation(value = "Trigger the job to merge drive changes.")
    @PostMapping(value = {"/runMergeChangesJob"})
    public void runMergeChangesJob()
    {
        if (_changeMergeJobStarter != null)
        {
            _changeMergeJobStarter.startNow();
        }
    }

    /**
     * Returns a fixed JSON literal and touches none of the services, so it reports only that the
     * controller is reachable.
     */
    @Nonnull
    @ApiOperation("Get status of drive infos")
    @RequestMapping(method = RequestMethod.GET, value = "/status")
    public String status()
    {
        return "{\"status\": \"ok\"}";
    }

    /**
     * Rolls back the uploaded file by its document id. An empty set of affected versions is
     * reported as an unknown resource rather than as success.
     */
    @ApiOperation("removes an uploaded file when an rollback is done")
    @RequestMapping(method = RequestMethod.POST, value = "/file/{fileId}/rollback")
    public void rollbackFile(@PathVariable final DocumentId fileId) {
        ImmutableSet<FileVersionBO> fileVersionBOS =
            _documentTreeModificationService.rollbackFiles(ImmutableSet.of(fileId));
        if (fileVersionBOS.isEmpty()){
            throw new UnknownResourceException("no versions found");
        }
    }

    /**
     * Attaches staged temp files to the target item and maps each temp id to the model of the file
     * version it became.
     */
    @PostMapping(value = "/tmp/move", consumes = APPLICATION_JSON_VALUE)
    @ApiOperation(value = "Attach the files with the given IDs from Drive's temporary storage to an item. The target item can have an optional parent item. When the call returns successfully, the files belong to the given owner")
    @Nonnull
    public ImmutableMap<TempFileId, InternalFileModel> moveTempFilesToItems(@RequestBody final TempFileMoveRequest moveRequest)
    {
        // Copying the id list into a set drops duplicate ids before the move.
        final ImmutableMap<TempFileId, FileVersionBO> moveResult =
            _tempFileService.moveTempFilesToItem(ImmutableSet.copyOf(moveRequest._tempFileIds),
                moveRequest._targetItemId,
                moveRequest._parentItemId,
                moveRequest._ownerId);
        // transformValues returns a lazy view, so the copy builds each InternalFileModel exactly
        // once and freezes the result.
        return ImmutableMap.copyOf(Maps.transformValues(moveResult, version -> new InternalFileModel(version)));
    }

    /**
     * Restores the given change for the person, optionally with a purpose, and returns the
     * resulting change.
     */
    @PostMapping(value = "/restoreDriveChange", consumes = APPLICATION_JSON_VALUE)
    @ApiOperation(value = "restores a change and returns the new change id."
        +"it could be the same or the id of the last change if nothing needs to be changed, e.g. if it is called multiple")
    @CheckForNull
    public InternalDriveRestoreChangeResponse restoreDriveChange(@RequestBody final RestoreDriveChangeRequest request)
    {
        final ChangeBO result =
            _documentTreeModificationService.restoreVersion(request._change, request._person, request._purpose);
        // A null result from the restore is turned into the not-found exception, so a successful
        // call always returns a response.
        if (result == null)
        {
            throw new UnknownResourceException("no change found");
        }
        return new InternalDriveRestoreChangeResponse(result);
    }

    /**
     * Uploads a file into the item's newest change, reusing an existing file with the same name:
     * identical bytes return the existing version, differing bytes add a new version, and a
     * missing name adds a new file.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/item/{itemId}/replace")
    @ApiOperation(value = "Replace a file if it exist or upload a new")
    @Nonnull
    public InternalFileModel replaceFile(
        final ItemId itemId,
        @RequestParam(value = "ownerId") final PersonId ownerId,
        @RequestParam(value = "file") final MultipartFile file,
        @RequestParam(value = "purpose", required = false) final String purpose)
    {
        final ChangeBO change = _changeModificationService.getOrCreateNewestChange(
            itemId, ownerId, ONLY_PUBLISHED, null);
        final ImmutableListMultimap<DocumentVersionId, DocumentVersionBO> currentContent =
            _folderService.getFolderContents(ImmutableSet.of(change.getId()));
        final ByteSourceWithFilename byteSource = multipartFileToByteSource(file);
        // The match is an exact, case-sensitive comparison of the uploaded filename with each
        // entry's name, and the first match wins. For example, uploading report.pdf matches only
        // an entry named exactly report.pdf.
        final Optional<DocumentVersionBO> existing =
            tryFind(currentContent.values(), version -> byteSource.getFilename().equals(version.getName()));
        if (!existing.isPresent())
        {
            return addFileToFolder(ownerId, file, change.getId(), purpose);
        }
        else
        {
            // The visitor passes a file version through unchanged, while a folder with the same
            // name rejects the request as a bad request.
            final FileVersionBO existingFile = existing.get().accept(
                Functions.identity(),
                folderVersion -> {throw new BadRequestException("documet is a folder: " + folderVersion);});
            // Both streams are opened with try-with-resources and compared byte for byte. Equal
            // content returns early, so no new version is created.
            try (InputStream existingStream = _fileService.getFileByteSource(existingFile).openBufferedStream())
            {
                try (InputStream uploadedStream = byteSource.getByteSource().openBufferedStream())
                {
                    if (IOUtils.contentEquals(existingStream, uploadedStream))
                    {
                        return new InternalFileModel(existingFile);
                    }
                }
            }
            catch (final IOException ignored)
            {
                // content could not be compared, so upload it as a new version
            }
            // This point is reached when the content differs or when comparison failed, and the
            // new version is attached to the existing document.
            final FileVersionBO newFile = _documentTreeModificationService
                .uploadNewFileVersion(existingFile.getDocumentId(), byteSource, ownerId, purpose);
            return new InternalFileModel(newFile);
        }
    }

    /**
     * Reloads a stored version by id and wraps it. checkNotNull throws a NullPointerException when
     * the lookup has no entry for the id.
     */
    @Nonnull
    private InternalFileModel loadInternalFileModel(final DocumentVersionId newFileId)
    {
        final FileVersionBO file = _fileService.getVersionsByIds(ImmutableSet.of(newFileId)).get(newFileId);
        return new InternalFileModel(checkNotNull(file));
    }

    /**
     * JSON body for restoreDriveChange: change and person are required both by Jackson and by
     * checkNotNull, while purpose may be null.
     */
    @ParametersAreNonnullByDefault
    public static class RestoreDriveChangeRequest
    {
        private final DocumentVersionId _change;
        private final PersonId _person;
        private final String _purpose;

        @JsonCreator
        public RestoreDriveChangeRequest(@JsonProperty(value = "change", required = true) final DocumentVersionId change,
                                         @JsonProperty(value = "person", required = true) final PersonId person,
                                         @JsonProperty(value = "purpose", required = false) @Nullable final String purpose)
        {
            _purpose = purpose;
            _change = checkNotNull(change);
            _person = checkNotNull(person);
        }

        @Override
        public String toString()
        {
            return MoreObjects.toStringHelper(this)
                .add("change", _change)
                .add("person", _person)
                .add("purpose", _purpose)
                .toString();
        }
    }

    /**
     * JSON body for moveTempFilesToItems. The fields are package-private so that the controller
     * reads them directly, and ownerId may be null.
     */
    @ParametersAreNonnullByDefault
    public static class TempFileMoveRequest
    {
        final List<TempFileId> _tempFileIds;
        final ItemId _targetItemId;
        final ItemId _parentItemId;
        final PersonId _ownerId;

        @JsonCreator
        public TempFileMoveRequest(@JsonProperty("tempFileIds") final List<TempFileId> tempFileIds,
                                   @JsonProperty("targetItemId") final ItemId targetItemId,
                                   @JsonProperty("parentItemId") final ItemId parentItemId,
                                   @Nullable @JsonProperty("ownerId") final PersonId ownerId)
        {
            _tempFileIds = tempFileIds;
            _targetItemId = targetItemId;
            _parentItemId = parentItemId;
            _ownerId = ownerId;
        }
    }
}
