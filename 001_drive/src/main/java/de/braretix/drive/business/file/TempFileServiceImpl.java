/*
 * Stores uploaded byte sources in file storage and records each one as a temp-file row owned by a
 * person, so it can later be attached to an item or purged. addTempFiles writes all bytes first
 * and then inserts every row in one batch; on a runtime failure it removes the stored bytes of the
 * sources handled so far and rethrows. moveTempFilesToItem sets the item's parent, reads the
 * item's newest change as a folder version, adds the temp files' infos to that folder's document
 * and then drops only the temp rows. deleteTempfilesOlderThan purges expired rows together with
 * their stored bytes, in chunks.
 */
package de.braretix.drive.business.file;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.document.ByteSourceWithFilename;
import de.braretix.drive.business.document.DocumentTreeModificationService;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.item.ItemWriteService;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FileInfo;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.file.model.TempFileBO;
import de.braretix.drive.common.file.model.TempFileId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.file.TempFileCreateModel;
import de.braretix.drive.persistence.file.TempFileDAO;
import de.braretix.jdoc.rest.service.client.DocumentManager;

import io.micrometer.observation.annotation.Observed;

import java.time.Clock;
import java.time.Instant;
import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Observed
@Service
@ParametersAreNonnullByDefault
public class TempFileServiceImpl implements TempFileService
{
  /**
   * Maximum number of expired temp files loaded and deleted per round in deleteTempfilesOlderThan.
   */
  private static final int DELETE_CHUNK_SIZE = 100;

  private final FileStorageService _fileStorageService;

  private final TempFileDAO _tempFileDAO;

  private final DocumentTreeModificationService _documentTreeService;

  private final ChangeModificationService _changeModificationService;

  private final FolderService _folderService;

  private final ItemWriteService _itemWriteService;

  private final DocumentManager _documentManager;

  private final Clock _clock;

  @Autowired
  public TempFileServiceImpl(
    TempFileDAO tempFileDAO, FileStorageService fileStorageService,
    DocumentTreeModificationService documentTreeModificationService,
    ChangeModificationService changeModificationService,
    FolderService folderService, ItemWriteService itemWriteService,
    DocumentManager documentManager, Clock clock)
  {
    _tempFileDAO = tempFileDAO;
    _fileStorageService = fileStorageService;
    _documentTreeService = documentTreeModificationService;
    _changeModificationService = changeModificationService;
    _folderService = folderService;
    _itemWriteService = itemWriteService;
    _documentManager = documentManager;
    _clock = clock;
  }

  /**
   * Each source becomes one create model stamped with the injected clock's current instant, and
   * the returned map is keyed by the ids read from those models before the batch insert runs.
   */
  @Override
  public ImmutableMap<TempFileId, ByteSourceWithFilename> addTempFiles(
    Iterable<ByteSourceWithFilename> sources, PersonId owner)
  {
    ImmutableList.Builder<TempFileCreateModel> tempFiles =
      ImmutableList.builder();
    ImmutableMap.Builder<TempFileId, ByteSourceWithFilename> resultBuilder =
      ImmutableMap.builder();
    try {
      for (ByteSourceWithFilename source : sources) {
        // Bytes are stored before any row exists, so until the insert succeeds every stored file
        // is an orphan that only the catch block below can remove.
        FileInfo info = _fileStorageService.storeFile(source);
        TempFileCreateModel createModel =
          _tempFileDAO.tempFileCreateModel()
            .setFilesize(info.getFileSize())
            .setMimeType(info.getMimeType())
            .setName(info.getName())
            .setStorageId(info.getStorageId())
            .setOwner(owner)
            .setUploadDate(_clock.instant());
        tempFiles.add(createModel);
        resultBuilder.put(createModel.getId(), source);
      }
      // One batch insert for all sources; it runs last in the try block, so it is only reached
      // after every storeFile call has succeeded.
      _tempFileDAO.insertTempFiles(tempFiles.build());
    }
    catch (RuntimeException e) {
      // Only the create models added so far are covered here: a source whose storeFile call threw
      // added no model, so nothing is deleted on its behalf.
      _fileStorageService.deleteFilesSilently(
        FluentIterable.from(tempFiles.build())
          .transform(TempFileCreateModel.TO_STORAGE_ID)
          .toSet());
      // The exception is rethrown after cleanup, and the result map is never returned.
      throw e;
    }
    return resultBuilder.build();
  }

  @Override
  public ImmutableMap<TempFileId, FileVersionBO> moveTempFilesToItem(
    final Set<TempFileId> tempFileIds, ItemId targetItemId,
    @Nullable ItemId parentFolderId, PersonId creator)
  {
    // The parent is set before the change is read; a null parentFolderId is passed on as an absent
    // Optional.
    _itemWriteService.setParents(
      ImmutableMap.of(targetItemId, Optional.fromNullable(parentFolderId)));
    // add the infos to the item
    ChangeBO itemChange = _changeModificationService.getOrCreateNewestChange(
      targetItemId, creator, PublishedFilter.ONLY_PUBLISHED, null);
    // The newest change's id is used as a folder version id, and the version's document id is
    // where the file infos are added.
    FolderVersionBO folderVersionBO = _folderService
      .getFolderVersionsByIds(ImmutableSet.of(itemChange.getId()))
      .get(itemChange.getId());
    // Ids with no temp row are simply absent from this map, so they add no file to the item.
    ImmutableMap<TempFileId, TempFileBO> tempFiles = getTempFiles(tempFileIds);

    ImmutableMap<StorageId, FileVersionBO> saveResult =
      _documentTreeService.addFileInfos(
        folderVersionBO.getDocumentId(),
        Iterables.transform(tempFiles.values(), FileInfo::fromTempFileBO),
        creator,
        null);
    // Rows are removed for every requested id, found or not, while the stored bytes stay in place
    // because the new file versions refer to the same storage ids.
    deleteTempFileReferences(tempFileIds);

    // Joins the temp files to the saved versions through the storage id and drops temp files with
    // no saved version. Example: A has storage s1 and B has s2; if saveResult only holds s1, the
    // result is {A: version for s1}.
    return ImmutableMap.copyOf(Maps.filterValues(
      Maps.transformValues(tempFiles,
        tempFile -> saveResult.get(tempFile.getStorageId())),
      Predicates.notNull()));
  }

  @Override
  public void deleteTempFileReferences(Set<TempFileId> tempFileIds)
  {
    // Only the rows are deleted; the stored bytes are left in place.
    _tempFileDAO.deleteTempFiles(tempFileIds);
  }

  /**
   * Deletes the stored bytes first and the rows after them, for one chunk loaded by
   * deleteTempfilesOlderThan.
   */
  @VisibleForTesting
  void deleteTempFiles(final ImmutableMap<TempFileId, TempFileBO> tempFilesMap)
  {
    ImmutableSet<StorageId> storageIds = FluentIterable.from(tempFilesMap.values())
      .transform(TempFileBO::getStorageId)
      .toSet();

    _fileStorageService.deleteFilesSilently(storageIds);
    _tempFileDAO.deleteTempFiles(tempFilesMap.keySet());
  }

  @Override
  public void deletePreviewSources()
  {
    // Delegates to the document manager and touches none of the temp-file rows or storage.
    _documentManager.deletePreviewSources();
  }

  @Override
  public ImmutableMap<TempFileId, TempFileBO> getTempFiles(
    Set<TempFileId> tempFileIds)
  {
    return _tempFileDAO.getByIds(tempFileIds);
  }

  @Override
  public void deleteTempfilesOlderThan(Instant date)
  {
    // Each round loads at most 100 files older than the date and deletes them, so the next query
    // returns the following batch. For 250 expired files the rounds handle 100, 100 and 50, and
    // the fourth query comes back empty and returns. The loop only ends if the deletion really
    // removes the loaded rows.
    while (true) {
      ImmutableMap<TempFileId, TempFileBO> files =
        _tempFileDAO.getOlderThan(DELETE_CHUNK_SIZE, date);
      if (files.isEmpty()) {
        return;
      }
      deleteTempFiles(files);
    }
  }

}
