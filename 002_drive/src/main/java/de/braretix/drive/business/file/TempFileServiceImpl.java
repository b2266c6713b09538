/*
 * Manages temporary files. Uploads, or copies of existing file versions, are written to storage,
 * recorded as temp-file rows and sent to the virus scanner. Later they are either moved into an
 * item's folder as real file versions or purged. Storage writes happen before rows are inserted,
 * and a runtime failure removes the files stored so far before the exception is rethrown. Purging
 * removes the stored bytes, any video teaser file, the virus-scan records and finally the rows,
 * working in chunks of rows older than a cutoff.
 */
package de.braretix.drive.business.file;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.document.ByteSourceWithFilename;
import de.braretix.drive.business.document.DocumentTreeModificationService;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.item.ItemWriteService;
import de.braretix.drive.business.judo.JudoClient;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.VideoTeaserId;
import de.braretix.drive.common.file.model.FileInfo;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.file.model.TempFileBO;
import de.braretix.drive.common.file.model.TempFileId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.filepersistence.common.StorageConnector;
import de.braretix.drive.persistence.file.TempFileCreateModel;
import de.braretix.drive.persistence.file.TempFileDAO;
import de.braretix.drive.persistence.item.ItemCreateModel;

import io.micrometer.observation.annotation.Observed;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Observed
@Service
public class TempFileServiceImpl implements TempFileService {

  /**
   * Upper bound on rows fetched per round of deleteTempfilesOlderThan; each round loads, and then
   * removes, at most this many temp files.
   */
  private static final int DELETE_CHUNK_SIZE = 100;

  private final FileStorageService _fileStorageService;
  private final StorageConnector _storageConnector;
  private final TempFileDAO _tempFileDAO;
  private final DocumentTreeModificationService _documentTreeService;
  private final ChangeModificationService _changeModificationService;
  private final FolderService _folderService;
  private final ItemWriteService _itemWriteService;
  private final JudoClient _judoClient;
  private final Clock _clock;
  private final VirusScannerService _virusScannerService;

  @Autowired
  public TempFileServiceImpl(final TempFileDAO tempFileDAO,
                             final FileStorageService fileStorageService,
                             final StorageConnector storageConnector,
                             final DocumentTreeModificationService documentTreeModificationService,
                             final ChangeModificationService changeModificationService,
                             final FolderService folderService,
                             final ItemWriteService itemWriteService,
                             final JudoClient judoClient,
                             final Clock clock,
                             final VirusScannerService virusScannerService) {
    _tempFileDAO = tempFileDAO;
    _fileStorageService = fileStorageService;
    _storageConnector = storageConnector;
    _documentTreeService = documentTreeModificationService;
    _changeModificationService = changeModificationService;
    _folderService = folderService;
    _itemWriteService = itemWriteService;
    _judoClient = judoClient;
    _clock = clock;
    _virusScannerService = virusScannerService;
  }

  /**
   * Returns each new temp-file id mapped to the source it was stored from. The id already exists
   * on the model the DAO hands out, so the map can be filled while storing, before any row is
   * inserted.
   */
  @Override
  public ImmutableMap<TempFileId, ByteSourceWithFilename> addTempFiles(final Iterable<ByteSourceWithFilename> sources,
                                                                       final PersonId owner,
                                                                       final TenantId tenantId) {
    ImmutableList.Builder<TempFileCreateModel> tempFiles = ImmutableList.builder();
    ImmutableMap.Builder<TempFileId, ByteSourceWithFilename> resultBuilder = ImmutableMap.builder();
    try {
      // store all files first
      for (ByteSourceWithFilename source : sources) {
        // If storing the third source throws, the first two are already in the builder and are
        // removed by the catch block; the failed one never entered the list.
        TempFileCreateModel createModel = tempFileCreateModel(_fileStorageService.storeFile(source), owner);
        tempFiles.add(createModel);
        resultBuilder.put(createModel.getId(), source);
      }
      // create tempFiles afterward, so we can be fairly sure, that no tempfile will
      // reference a nonexisting storage
      _tempFileDAO.insertTempFiles(tempFiles.build());
      // Virus scans are requested only after the rows are inserted, one call per file, using the
      // tenant given by the caller.
      tempFiles.build().forEach(tempFile -> {
        // Files without a storage id get no scan request.
        if (tempFile.getStorageId() != null) {
          _virusScannerService.sendFileToVirusScan(tempFile.getStorageId(), tenantId);
        }
      });
    } catch (RuntimeException e) {
      // Undoes the storage writes, then lets the same exception reach the caller unchanged.
      _fileStorageService.deleteFilesSilently(FluentIterable.from(tempFiles.build())
                                                            .transform(TempFileCreateModel.TO_STORAGE_ID)
                                                            .toSet());
      throw e;
    }
    return resultBuilder.build();
  }

  /**
   * Copies each given file version into new storage and registers the copies as temp files owned
   * by owner, returning each version's document mapped to its new temp-file id. Keys are document
   * ids, so the set may hold at most one version per document, because ImmutableMap.Builder.build
   * throws IllegalArgumentException on a repeated key.
   */
  @Override
  public ImmutableMap<DocumentId, TempFileId> copyFilesToTempStorage(final Set<FileVersionBO> fileVersions,
                                                                      final PersonId owner,
                                                                      final TenantId tenantId) {
    ImmutableList.Builder<TempFileCreateModel> tempFiles = ImmutableList.builder();
    ImmutableMap.Builder<DocumentId, TempFileId> resultBuilder = ImmutableMap.builder();
    try {
      for (FileVersionBO fileVersion : fileVersions) {
        TempFileCreateModel createModel = tempFileCreateModel(_fileStorageService.copyFile(fileVersion), owner);
        tempFiles.add(createModel);
        resultBuilder.put(fileVersion.getDocumentId(), createModel.getId());
      }
      _tempFileDAO.insertTempFiles(tempFiles.build());
      tempFiles.build().forEach(tempFile -> _virusScannerService.sendFileToVirusScan(tempFile.getStorageId(), tenantId));
    } catch (RuntimeException e) {
      _fileStorageService.deleteFilesSilently(FluentIterable.from(tempFiles.build())
                                                            .transform(TempFileCreateModel.TO_STORAGE_ID)
                                                            .toSet());
      throw e;
    }
    return resultBuilder.build();
  }

  /**
   * Builds an unsaved row model from stored file metadata; the DAO supplies the model and its id,
   * and the injected clock supplies the upload date.
   */
  private TempFileCreateModel tempFileCreateModel(final FileInfo info, final PersonId owner) {
    return _tempFileDAO.tempFileCreateModel()
                       .setFilesize(info.getFileSize())
                       .setMimeType(info.getMimeType())
                       .setName(info.getName())
                       .setStorageId(info.getStorageId())
                       .setOwner(owner)
                       .setUploadDate(_clock.instant());
  }

  /**
   * Turns temp files into file versions in the target item's folder and returns each temp-file id
   * mapped to its new version. Platform items need platform-writer rights, while any other item is
   * created on demand with an empty name under the caller's tenant.
   */
  @Override
  public ImmutableMap<TempFileId, FileVersionBO> moveTempFilesToItem(final Set<TempFileId> tempFileIds,
                                                                     final ItemId targetItemId,
                                                                     final AuthorizationContext authContext) {
    PersonId owner = authContext.getPersonId();
    if (targetItemId.getType() == ItemType.PLATFORM) {
      authContext.checkPlatformWriter();
    } else {
      _itemWriteService.createIfNotExists(new ItemCreateModel(targetItemId, "", authContext.getNonnullTenantId()));
    }
    // The folder version is looked up by the id of the item's newest change, which is created here
    // when none exists; if no folder version comes back, requireNonNull below throws
    // NullPointerException.
    ChangeBO itemChange = _changeModificationService.getOrCreateNewestChange(targetItemId, owner);
    FolderVersionBO folderVersionBO = _folderService.getFolderVersionsByIds(ImmutableSet.of(itemChange.getId()))
                                                    .get(itemChange.getId());
    // The result is keyed by this map, so requested ids that the DAO does not return are left out
    // of it.
    ImmutableMap<TempFileId, TempFileBO> tempFiles = getTempFiles(tempFileIds);
    // The created versions come back keyed by storage id, and the lookup below matches each temp
    // file to its version through that storage id.
    ImmutableMap<StorageId, FileVersionBO> saveResult = _documentTreeService.addFileInfos(
            Objects.requireNonNull(folderVersionBO).getDocumentId(),
            Iterables.transform(tempFiles.values(), FileInfo::fromTempFileBO),
            owner
    );
    // Removes only the temp-file rows, for every requested id; unlike deleteTempFiles, it leaves
    // stored bytes, teasers and scan records alone, since the new versions are matched to the same
    // storage ids.
    deleteTempFileReferences(tempFileIds);
    // create a mapping from requested temp file id to the actual file that was created.
    return ImmutableMap.copyOf(Maps.filterValues(
            Maps.transformValues(tempFiles,
                                 tempFile -> {
                                   // A temp file whose storage id has no created version makes
                                   // requireNonNull throw NullPointerException.
                                   FileVersionBO file = saveResult.get(tempFile.getStorageId());
                                   return Objects.requireNonNull(file);
                                 }),
            Predicates.notNull()));
  }

  @Override
  public void deleteTempFileReferences(final Set<TempFileId> tempFileIds) {
    _tempFileDAO.deleteTempFiles(tempFileIds);
  }

  /**
   * Fully removes a batch of temp files: stored bytes, teaser files for those with a teaser id,
   * virus-scan records, and finally the rows. Rows go last, so if an earlier step throws, the rows
   * remain and a later cleanup run finds the batch again.
   */
  @VisibleForTesting
  void deleteTempFiles(final ImmutableMap<TempFileId, TempFileBO> tempFilesMap) {
    ImmutableSet<StorageId> storageIds = FluentIterable.from(tempFilesMap.values())
                                                       .transform(TempFileBO::getStorageId)
                                                       .toSet();
    ImmutableSet<VideoTeaserId> videoTeaserIds = FluentIterable.from(tempFilesMap.values())
                                                               .transform(TempFileBO::getVideoTeaserId)
                                                               .filter(Objects::nonNull)
                                                               .toSet();
    _fileStorageService.deleteFilesSilently(storageIds);
    cleanupVideoTeaserFiles(videoTeaserIds);
    _virusScannerService.deleteVirusScan(storageIds);
    _tempFileDAO.deleteTempFiles(tempFilesMap.keySet());
  }

  /**
   * Only forwards the request to the preview client; no temp-file rows or stored files are touched
   * here.
   */
  @Override
  public void deletePreviewSources() {
    // delete files from document preview
    _judoClient.deletePreviewSources();
  }

  @Override
  public ImmutableMap<TempFileId, TempFileBO> getTempFiles(final Set<TempFileId> tempFileIds) {
    return _tempFileDAO.getByIds(tempFileIds);
  }

  /**
   * Each round asks for up to 100 rows older than date and deletes them, so the next query sees
   * the next batch. With 250 old rows the rounds take 100, 100 and 50, then the fourth query
   * returns empty and ends the loop. The loop ends only when a query returns nothing, so it
   * depends on deleteTempFiles removing the rows it was given.
   */
  @Override
  public void deleteTempfilesOlderThan(final Instant date) {
    // deleting in a chunked way to avoid deleting massive amounts of files at once.
    // also always deleting the first chunk, until everything is deleted.
    for (;;) {
      ImmutableMap<TempFileId, TempFileBO> files = _tempFileDAO.getOlderThan(DELETE_CHUNK_SIZE, date);
      if (files.isEmpty()) {
        return;
      }
      deleteTempFiles(files);
    }
  }

  /**
   * Records the teaser id on the temp-file row; deleteTempFiles later reads it to remove the
   * teaser file.
   */
  @Override
  public void setVideoTeaser(final TempFileBO tempFile, final VideoTeaserId videoTeaserId) {
    _tempFileDAO.setVideoTeaser(tempFile.getId(), videoTeaserId);
  }

  /**
   * Clears the teaser id on the row only; VideoTeaserServiceImpl deletes the stored teaser file
   * itself.
   */
  @Override
  public void deleteVideoTeaser(final TempFileId tempFileId) {
    _tempFileDAO.deleteVideoTeaser(tempFileId);
  }

  /**
   * Deletes each teaser file under the same base path and key, the teaser id's string form, that
   * VideoTeaserServiceImpl stores it under.
   */
  private void cleanupVideoTeaserFiles(final Set<VideoTeaserId> teaserIds) {
    teaserIds.forEach(teaserId ->
        _storageConnector.delete(
          VideoTeaserServiceImpl.TEASER_BASE_PATH,
          teaserId.toString()
      )
    );
  }

}
