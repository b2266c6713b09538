/*
 * Stores uploaded content in file storage and deletes stored items in bulk. storeFile settles a
 * mime type from the filename and any supplied type, derives an extension from the filename and
 * that mime type, stores the bytes under the extension and returns a FileInfo carrying the new
 * storage id. Deletion goes item by item and logs failures instead of throwing.
 */
package de.braretix.drive.business.file;

import de.braretix.drive.business.document.ByteSourceWithFilename;
import de.braretix.drive.business.document.util.FileMetaInfoUtil;
import de.braretix.drive.common.file.model.FileInfo;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.filepersistence.file.FileStorageDAO;

import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class FileStorageServiceImpl implements FileStorageService {
    private static final Logger LOG = LoggerFactory.getLogger(FileStorageServiceImpl.class);

    private final FileStorageDAO _fileStorageDAO;

    @Autowired
    public FileStorageServiceImpl(FileStorageDAO fileStorageDAO) {
        _fileStorageDAO = fileStorageDAO;
    }

    @Override
    public FileInfo storeFile(ByteSourceWithFilename source) {
        // The supplied mime type is an optional value; orNull turns an absent one into null before
        // it is passed to FileMetaInfoUtil.
        String mimeType =
                FileMetaInfoUtil.getMimeType(source.getFilename(), source.getMimeType().orNull());
        String fileExtension = FileMetaInfoUtil.getFileExtension(source.getFilename(), mimeType);
        // The extension is computed from the settled mime type, not the supplied one, so both stay
        // consistent in the returned FileInfo.
        StorageId storageId = _fileStorageDAO.store(fileExtension, source.getByteSource());
        return new FileInfo(storageId, source.getFilename(), mimeType, source.size());
    }

    @Override
    public void deleteFilesSilently(Set<StorageId> storageIds) {
        // Each id is tried on its own: a RuntimeException is logged with the id and the loop moves
        // on, so one failed delete does not stop the rest.
        for (StorageId storageId : storageIds) {
            try {
                _fileStorageDAO.delete(storageId);
            } catch (RuntimeException e) {
                LOG.error("unable to delete file " + storageId, e);
            }
        }
    }
}
