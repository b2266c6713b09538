/*
 * Service-to-service endpoints under /internal cover temporary file storage (upload, copy in from
 * Drive documents, move out to items), deleting a document for a user, triggering maintenance
 * jobs, a status probe, and importing one storage server file into a tenant or platform item. Most
 * handlers are thin: where they take an AuthorizationContext they check or forward it, then
 * delegate to one service. The history compactor and item purge beans are optional and may be
 * null, in which case their trigger endpoints return without doing anything.
 */
package de.braretix.drive.rest.internal.controllers;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.io.ByteSource;

import de.braretix.drive.batch.item.ItemPurgeSchedulerService;
import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.change.HistoryCompactorJobStarter;
import de.braretix.drive.business.document.ByteSourceWithFilename;
import de.braretix.drive.business.document.DocumentService;
import de.braretix.drive.business.document.DocumentTreeModificationService;
import de.braretix.drive.business.document.NameValidation;
import de.braretix.drive.business.document.util.FileMetaInfoUtil;
import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.business.file.FileService;
import de.braretix.drive.business.file.TempFileService;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.item.ItemWriteService;
import de.braretix.drive.business.search.SolrIndexQueueProducer;
import de.braretix.drive.business.shares.SharesPublisher;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.TempFileId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.common.util.EntryStream;
import de.braretix.drive.filepersistence.common.StorageConnector;
import de.braretix.drive.persistence.item.ItemCreateModel;
import de.braretix.drive.rest.exceptions.UnknownResourceException;
import de.braretix.drive.rest.internal.models.InternalFileModel;
import de.braretix.drive.rest.models.TempFile;
import de.braretix.drive.rest.util.MultipartUtil;

import io.micrometer.observation.annotation.Observed;
import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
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
@RequestMapping(value = "/internal", produces = "application/json")
@Tag(name = "Internal Document Controller", description = "Service 2 service API to create and load documents")
@Observed
public class InternalDocumentController {

    /**
     * Same prefix as the class-level request mapping.
     */
    static final String API_MAPPING = "/internal";

    private final DocumentTreeModificationService _documentTreeModificationService;
    private final DocumentService _documentService;
    private final FolderService _folderService;
    private final ChangeModificationService _changeModificationService;
    private final ItemWriteService _itemWriteService;
    private final StorageConnector _storageConnector;
    private final SolrIndexQueueProducer _solrIndexQueueProducer;
    private final TempFileService _tempFileService;
    private final FileService _fileService;
    private final SharesPublisher _sharesPublisher;

    /**
     * Injected with required=false, so these stay null when no such bean exists; each use is
     * guarded by a null check.
     */
    private final @Nullable HistoryCompactorJobStarter _historyCompactorJobStarter;
    private final @Nullable ItemPurgeSchedulerService _itemPurgeSchedulerService;

    @Autowired
    public InternalDocumentController(DocumentTreeModificationService documentTreeModificationService,
            DocumentService documentService,
            FolderService folderService,
            ChangeModificationService changeModificationService,
            ItemWriteService itemWriteService, StorageConnector storageConnector,
            SolrIndexQueueProducer solrIndexQueueProducer, FileService fileService,
            TempFileService tempFileService,
            SharesPublisher sharesPublisher,
            @Autowired(required = false) @Nullable HistoryCompactorJobStarter historyCompactorJobStarter,
            @Autowired(required = false) @Nullable ItemPurgeSchedulerService itemPurgeSchedulerService) {
        _documentTreeModificationService = documentTreeModificationService;
        _documentService = documentService;
        _folderService = folderService;
        _changeModificationService = changeModificationService;
        _itemWriteService = itemWriteService;
        _storageConnector = storageConnector;
        _solrIndexQueueProducer = solrIndexQueueProducer;
        _fileService = fileService;
        _tempFileService = tempFileService;
        _sharesPublisher = sharesPublisher;
        _historyCompactorJobStarter = historyCompactorJobStarter;
        _itemPurgeSchedulerService = itemPurgeSchedulerService;
    }

    /**
     * Stores each uploaded part as a temp file owned by the caller's person and tenant, and
     * answers with its id, filename and detected MIME type.
     */
    @RequestMapping(value = "/tmp/upload", method = RequestMethod.POST, produces = "application/json")
    @Operation(description = "Upload temporary files")
    public List<TempFile> uploadTempFiles(AuthorizationContext authCtx,
            @RequestParam("files") MultipartFile... files) {
        // Each multipart part becomes a ByteSourceWithFilename through MultipartUtil's converter
        // before the service stores them.
        Iterable<ByteSourceWithFilename> byteSources = Stream.of(files)
                .map(MultipartUtil.MULTIPART_FILE_TO_BYTESOURCE)
                .collect(Collectors.toList());

        ImmutableMap<TempFileId, ByteSourceWithFilename> tempFiles = _tempFileService.addTempFiles(byteSources,
                authCtx.getPersonId(), authCtx.getNonnullTenantId());

        // Output order follows the iteration order of the map returned by addTempFiles; the MIME
        // type is derived from both filename and content.
        return EntryStream.from(tempFiles)
                .map((id, byteSource) -> {
                    String filename = byteSource.getFilename();
                    String mimeType = FileMetaInfoUtil.getMimeTypeFromSource(filename, byteSource.getByteSource());
                    return new TempFile(id, filename, mimeType);
                })
                .collect(ImmutableList.toImmutableList());
    }

    /**
     * Copies the latest version of each requested document into temp storage owned by the caller,
     * after checking read permission on the whole set at once.
     */
    @PostMapping(value = "/tmp/copy", consumes = "application/json")
    @Operation(description = "Copy Drive files to temporary storage with the given author as owner")
    public ImmutableMap<DocumentId, TempFileId> copyFilesToTempStorage(@RequestBody Set<DocumentId> documentIds,
            AuthorizationContext authCtx) {
        authCtx.check(documentIds, StaticAction.DOCUMENT_READ);

        ImmutableSet.Builder<FileVersionBO> fileVersions = ImmutableSet.builder();

        // All versions are collected before any copy starts, so an unknown or deleted document, or
        // an exception from checkVirusScanStatus, aborts the request with nothing copied.
        for (DocumentId driveId : documentIds) {
            FileVersionBO fileVersion = _fileService.getLastFileVersion(driveId);

            // A missing version and a deleted one both produce the same UnknownResourceException.
            if (fileVersion == null || fileVersion.isDeleted()) {
                throw new UnknownResourceException("No active file version found for document id: '" + driveId + "'");
            }
            
            _fileService.checkVirusScanStatus(fileVersion);
            
            fileVersions.add(fileVersion);
        }

        return _tempFileService.copyFilesToTempStorage(fileVersions.build(), authCtx.getPersonId(),
                authCtx.getNonnullTenantId());
    }

    /**
     * Any one of general delete, delete-by-owner or share management permission on the document is
     * enough; the deletion is recorded under the caller's person id.
     */
    @RequestMapping(value = "/file/{documentId}/delete", method = RequestMethod.DELETE)
    @Operation(description = "Delete the file with the given documentId in the context of the provided user")
    public void deleteFiles(@PathVariable("documentId") DocumentId documentId, AuthorizationContext authCtx) {
        boolean mayDelete = authCtx.may(documentId, StaticAction.DOCUMENT_DELETE);
        boolean mayDeleteOwnDocument = authCtx.may(documentId, StaticAction.DOCUMENT_DELETE_BY_OWNER);
        boolean mayManage = authCtx.may(documentId, StaticAction.SHARE_MANAGE);

        if (!mayDelete && !mayManage && !mayDeleteOwnDocument) {
            throw new PermissionDeniedException("not allowed");
        }

        _documentTreeModificationService.deleteDocument(documentId, authCtx.getPersonId());
    }

    @Operation(description = "Trigger reindex of metadata of all documents in drive for search")
    @RequestMapping(value = "/reindexMetadata", method = RequestMethod.POST)
    public void reindexMetadata() {
        // Delegates to the index queue producer; this handler neither takes parameters nor checks
        // an authorization context.
        _solrIndexQueueProducer.reindexMetadata();
    }

    @Operation(description = "Trigger republishing of all permission to the permission service.")
    @PostMapping("/publishDrivePermissions")
    public void publishDrivePermissions() {
        _sharesPublisher.publishAllSharePermissions();
    }

    @Operation(description = "Trigger the job to compact the drive history.")
    @PostMapping("/runDriveHistoryCompactionJob")
    public void runDriveHistoryCompactionJob() {
        // Without a compactor bean the request still succeeds but starts nothing.
        if (_historyCompactorJobStarter != null) {
            _historyCompactorJobStarter.startNow();
        }
    }

    @Operation(description = "Trigger the job to purge deleted items from Drive and other services.")
    @PostMapping("/runItemPurgeJob")
    public void runItemPurgeJob() {
        // Without a purge scheduler bean the request still succeeds but purges nothing.
        if (_itemPurgeSchedulerService != null) {
            _itemPurgeSchedulerService.purgeDeletedItemsNow();
        }
    }

    @Operation(description = "Dispatch delete request for all preview sources in just-documents.")
    @DeleteMapping("/deletePreviewSources")
    public void deletePreviewSources() {
        _tempFileService.deletePreviewSources();
    }

    @Operation(description = "Get status of drive infos")
    @RequestMapping(value = "/status", method = RequestMethod.GET)
    public String status() {
        // Fixed JSON literal; no service is consulted, so the answer only shows that the
        // application handles requests.
        return "{\"status\": \"ok\"}";
    }

    /**
     * Attaches temp files to the target item through the temp file service, which receives the
     * full authorization context, and returns one InternalFileModel per temp file id.
     */
    @RequestMapping(value = "/tmp/move", method = RequestMethod.POST, consumes = "application/json")
    @Operation(description = "Attach the files with the given IDs from Drive's temporary storage to an item. When the call returns successfully, the files belong to the given owner")
    public ImmutableMap<TempFileId, InternalFileModel> moveTempFilesToItems(@RequestBody TempFileMoveRequest moveRequest,
            AuthorizationContext authContext) {
        ImmutableMap<TempFileId, FileVersionBO> moveResult = _tempFileService.moveTempFilesToItem(
                ImmutableSet.copyOf(moveRequest._tempFileIds), moveRequest._targetItemId, authContext);
        // Maps.transformValues gives a lazy view, and copying it into an ImmutableMap builds each
        // InternalFileModel once.
        return ImmutableMap.copyOf(
                Maps.transformValues(moveResult, fileVersion -> new InternalFileModel(fileVersion)));
    }

    /**
     * Imports one storage server file into the root folder of the item's newest change and returns
     * the ids of the created documents.
     */
    @RequestMapping(value = "/migrateStorageServerFile", method = RequestMethod.POST, produces = "application/json")
    @Hidden
    public ImmutableSet<DocumentId> migrateStorageServerFile(@RequestParam("storageServerPath") String storageServerPath,
            @RequestParam("itemId") ItemId itemId) throws IOException {
        // this endpoint is only allowed for tenant items and the platform item
        if (!itemId.getType().equals(ItemType.TENANT) && !itemId.equals(new ItemId(ItemType.PLATFORM, 0L))) {
            throw new IllegalArgumentException("migrateStorageServerFile is only allowed for tenant and platform items");
        }
        // Example: "/storageserver/a/b/report.pdf" is loaded as "/a/b/report.pdf" and stored under
        // the name "report.pdf".
        if (!storageServerPath.startsWith("/storageserver")) {
            throw new IllegalArgumentException("bad storageServerPath: " + storageServerPath);
        }
        String cleanPath = Strings.CS.removeStart(storageServerPath, "/storageserver");
        String filename = StringUtils.substringAfterLast(storageServerPath, "/");
        // The whole file is read into a byte array before being wrapped, so its full size is held
        // in memory.
        ByteSource data = ByteSource.wrap(_storageConnector.load(cleanPath).read());
        ByteSourceWithFilename source = new ByteSourceWithFilename(data, filename, Optional.absent());
        // For tenant items the item value is parsed as a UUID to form the tenant id, which throws
        // IllegalArgumentException for a non-UUID value. The item record is then ensured to exist
        // before its root folder is resolved.
        if (itemId.getType().equals(ItemType.TENANT)) {
            TenantId tenantId = new TenantId(UUID.fromString(itemId.getValue()));
            _itemWriteService.createIfNotExists(new ItemCreateModel(itemId, "", tenantId));
        }
        // Fixed person id used as the author of both the change and the added file.
        PersonId personId = new PersonId(-1L);
        // The newest change's version id keys the folder lookup; if no folder version comes back,
        // the request fails with UnknownResourceException.
        DocumentVersionId rootFolderVersionId = _changeModificationService.getOrCreateNewestChange(itemId, personId).getId();
        FolderVersionBO rootFolderVersionBO = _folderService.getFolderVersionsByIds(ImmutableSet.of(rootFolderVersionId)).get(rootFolderVersionId);
        if (rootFolderVersionBO == null) {
            throw new UnknownResourceException("missing folder for item " + itemId);
        }
        DocumentId folderId = rootFolderVersionBO.getDocumentId();
        // addFiles returns a map keyed by the new version ids; only the keys are kept and then
        // translated to document ids.
        ImmutableSet<DocumentVersionId> versionIds = _documentTreeModificationService.addFiles(folderId, ImmutableSet.of(source), personId, NameValidation.CLEAN_NAME)
                .keySet();
        return ImmutableSet.copyOf(_documentService.getDocumentIdsOfVersions(versionIds).values());
    }

    /**
     * JSON body for the move endpoint; Jackson fills both fields through the annotated constructor
     * from tempFileIds and targetItemId.
     */
    public static class TempFileMoveRequest {
        final List<TempFileId> _tempFileIds;
        final ItemId _targetItemId;

        @JsonCreator
        public TempFileMoveRequest(@JsonProperty("tempFileIds") List<TempFileId> tempFileIds,
                @JsonProperty("targetItemId") ItemId targetItemId) {
            _tempFileIds = tempFileIds;
            _targetItemId = targetItemId;
        }
    }

}
