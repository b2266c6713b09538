/*
 * Stores, copies and deletes file content through FileStorageDAO, consulting FileVersionDAO only
 * to find storage ids that file versions still reference. Uploads get a MIME type from a helper
 * given their name and content, are checked against the configured allow-list and receive an
 * extension before storing. Deletion goes through the private deleteFilesSilently, which drops
 * referenced ids in SAFE mode, deletes the rest one at a time and returns only the ids that
 * succeeded; the public methods pick the mode and, for the transaction-log variant, log each
 * deleted file version afterwards.
 */
package de.braretix.drive.business.file;

import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import de.braretix.drive.business.common.FileUploadConfigProperties;
import de.braretix.drive.business.document.ByteSourceWithFilename;
import de.braretix.drive.business.document.util.FileMetaInfoUtil;
import de.braretix.drive.business.exception.InvalidMimeTypeException;
import de.braretix.drive.common.file.model.FileInfo;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.filepersistence.file.FileStorageDAO;
import de.braretix.drive.persistence.file.FileVersionDAO;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.MimeType;
import org.springframework.util.MimeTypeUtils;

@Service
public class FileStorageServiceImpl implements FileStorageService {
    private static final Logger LOG = LoggerFactory.getLogger(FileStorageServiceImpl.class);
    private final FileStorageDAO _fileStorageDAO;
    private final FileVersionDAO _fileVersionDAO;
    /**
     * An empty allow-list turns the upload MIME check off entirely.
     */
    private final FileUploadConfigProperties _fileUploadConfigProperties;

    @Autowired
    public FileStorageServiceImpl(final FileStorageDAO fileStorageDAO,
                                  final FileVersionDAO fileVersionDAO,
                                  final FileUploadConfigProperties fileUploadConfigProperties) {
        _fileStorageDAO = fileStorageDAO;
        _fileVersionDAO = fileVersionDAO;
        _fileUploadConfigProperties = fileUploadConfigProperties;
    }

    @Override
    public boolean isFileStorageAvailable() {
        return _fileStorageDAO.isAvailable();
    }

    @Override
    public FileInfo storeFile(final ByteSourceWithFilename source) {
        // The type comes from a helper that receives both the filename and the content, and it is
        // checked before anything is written, so a rejected upload leaves nothing in storage.
        final String mimeType =
                FileMetaInfoUtil.getMimeTypeFromSource(source.getFilename(), source.getByteSource());
        checkForMimeType(mimeType);
        final String fileExtension = FileMetaInfoUtil.getFileExtension(source.getFilename(), mimeType);
        final StorageId storageId = _fileStorageDAO.store(fileExtension, source.getByteSource());
        return new FileInfo(storageId, source.getFilename(), mimeType, source.size());
    }

    @Override
    public FileInfo copyFile(final FileVersionBO fileVersion) {
        final String fileExtension = FileMetaInfoUtil.getFileExtension(fileVersion.getName(),
                fileVersion.getMimeType());
        // Only the storage layer copies content; name, MIME type and size are reused from the
        // source version rather than recomputed.
        final StorageId storageId = _fileStorageDAO.copy(fileVersion.getStorageId(), fileExtension);
        return new FileInfo(storageId, fileVersion.getName(), fileVersion.getMimeType(), fileVersion.getFileSize());
    }

    private void checkForMimeType(final String mimeTypeString) {
        if (_fileUploadConfigProperties.getAllowedMimeTypes().isEmpty()) {
            // No MimeType configuration was provided so skip check
            return;
        }
        final MimeType mimeType = MimeTypeUtils.parseMimeType(mimeTypeString);
        final boolean allowed = _fileUploadConfigProperties.getAllowedMimeTypes()
                .stream()
                .anyMatch(m -> m.isCompatibleWith(mimeType));
        if (!allowed) {
            throw new InvalidMimeTypeException(mimeType, _fileUploadConfigProperties
                    .getAllowedMimeTypes());
        }
    }

    @Override
    public Set<StorageId> deleteFilesWithTransactionLog(
            final Multimap<StorageId, FileVersionBO> files, final FileStorageService.DeletionMode deletionMode) {
        final Set<StorageId> deletedStorageIds = deleteFilesSilently(files.keySet(), deletionMode);
        // Logs one line per file version whose storage id was really deleted: an id shared by
        // three versions gives three lines, while skipped or failed ids give none.
        Multimaps.filterKeys(files, deletedStorageIds::contains)
                .forEach((storageId, file) ->
                        LOG.info("Deleted file {}-'{}'-{} -{} -> {}", file.getItemId(), file.getName(), file.getOwner(),
                                file.getVersion(), storageId));
        return deletedStorageIds;
    }

    @Override
    public Set<StorageId> deleteFilesSilently(final Set<StorageId> storageIds) {
        // This public variant always uses SAFE, so content still referenced by a file version is
        // kept.
        return deleteFilesSilently(storageIds, FileStorageService.DeletionMode.SAFE);
    }

    private Set<StorageId> deleteFilesSilently(final Set<StorageId> storageIds, final DeletionMode deletionMode) {
        final Set<StorageId> deletedStorageIds = new HashSet<>(storageIds.size());
        final Set<StorageId> stillReferenced;
        if (deletionMode == DeletionMode.SAFE) {
            // One batch query for all ids rather than one per id.
            stillReferenced = _fileVersionDAO.getReferencedStorageIds(storageIds);
        } else {
            // When force deleting, ignore referenced file storage IDs
            stillReferenced = Collections.emptySet();
        }
        for (final StorageId storageId : storageIds) {
            // Referenced ids are skipped silently and are just missing from the result.
            if (stillReferenced.contains(storageId)) {
                continue;
            }
            try {
                _fileStorageDAO.delete(storageId);
                deletedStorageIds.add(storageId);
            } catch (final RuntimeException e) {
                // A failure is logged and the loop continues: for ids A, B, C where B fails, the
                // result is {A, C}.
                LOG.error("unable to delete file " + storageId, e);
            } // do not stop deleting because of exceptions
        }
        // Callers get an unmodifiable copy.
        return Set.copyOf(deletedStorageIds);
    }
}
