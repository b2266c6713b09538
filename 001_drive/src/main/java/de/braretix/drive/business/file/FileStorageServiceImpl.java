/*
 * Stores uploaded content and deletes stored files by storage id. storeFile detects the mime type
 * from name and content, rejects types outside the configured allow list, and stores the bytes
 * under an extension derived from name and type. Both delete paths share the private
 * deleteFilesSilently, which in safe mode skips storage ids still referenced by a file version and
 * keeps going past single failures. deleteFilesWithTransactionLog then logs one line per file
 * version whose storage id was actually deleted.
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

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.MimeType;
import org.springframework.util.MimeTypeUtils;

@Service
@ParametersAreNonnullByDefault
public class FileStorageServiceImpl implements FileStorageService
{

    private static final Logger LOG = LoggerFactory.getLogger(FileStorageServiceImpl.class);

    private final FileStorageDAO _fileStorageDAO;
    private final FileVersionDAO _fileVersionDAO;

    private final FileUploadConfigProperties _fileUploadConfigProperties;

    @Autowired
    public FileStorageServiceImpl(FileStorageDAO fileStorageDAO, FileVersionDAO fileVersionDAO, FileUploadConfigProperties fileUploadConfigProperties)
    {
        super();
        this._fileStorageDAO = fileStorageDAO;
        this._fileVersionDAO = fileVersionDAO;
        this._fileUploadConfigProperties = fileUploadConfigProperties;
    }

    @Override
    public boolean isFileStorageAvailable()
    {
        return _fileStorageDAO.isAvailable();
    }

    @Override
    public FileInfo storeFile(ByteSourceWithFilename source)
    {
        // The mime type is derived before anything is stored, so a rejected upload leaves no file
        // behind.
        String mimeType = FileMetaInfoUtil.getMimeTypeFromSource(source.getFilename(), source.getByteSource());
        checkForMimeType(mimeType);
        String fileExtension = FileMetaInfoUtil.getFileExtension(source.getFilename(), mimeType);
        StorageId storageId = _fileStorageDAO.store(fileExtension, source.getByteSource());
        return new FileInfo(storageId, source.getFilename(), mimeType, source.size());
    }

    private void checkForMimeType(String mimeTypeString)
    {
        // An empty allow list means no restriction and every detected type is accepted.
        if (_fileUploadConfigProperties.getAllowedMimeTypes().isEmpty())
        {
            return;
        }
        MimeType mimeType = MimeTypeUtils.parseMimeType(mimeTypeString);
        boolean allowed = _fileUploadConfigProperties.getAllowedMimeTypes().stream().anyMatch(m -> m.isCompatibleWith(mimeType));
        if (!allowed)
        {
            throw new InvalidMimeTypeException(mimeType, _fileUploadConfigProperties.getAllowedMimeTypes());
        }
    }

    @Override
    public Set<StorageId> deleteFilesWithTransactionLog(Multimap<StorageId, FileVersionBO> files, DeletionMode deletionMode)
    {
        Set<StorageId> deletedStorageIds = deleteFilesSilently(files.keySet(), deletionMode);
        // Only versions whose storage id was really deleted are logged; a storage id shared by two
        // versions gives two log lines, while skipped or failed ids give none.
        Multimaps.filterKeys(files, deletedStorageIds::contains).forEach((storageId, file) -> {
            LOG.info("Deleted file {}-'{}'-{} -{} -> {}", file.getItemId(), file.getName(), file.getOwner(), file.getVersion(), storageId);
        });
        return deletedStorageIds;
    }

    @Override
    public Set<StorageId> deleteFilesSilently(Set<StorageId> storageIds)
    {
        return deleteFilesSilently(storageIds, DeletionMode.SAFE);
    }

    @Nonnull
    private Set<StorageId> deleteFilesSilently(Set<StorageId> storageIds, DeletionMode deletionMode)
    {
        Set<StorageId> deletedStorageIds = new HashSet<>(storageIds.size());

        Set<StorageId> stillReferenced;
        if (deletionMode == DeletionMode.SAFE)
        {
            // The referenced ids are queried once for the whole set rather than per file; force
            // mode skips this query and deletes regardless of references.
            stillReferenced = _fileVersionDAO.getReferencedStorageIds(storageIds);
        }
        else
        {
            stillReferenced = Collections.emptySet();
        }
        for (StorageId storageId : storageIds)
        {
            if (stillReferenced.contains(storageId))
            {
                continue;
            }
            try
            {
                // The id is added to the result only after delete returns, so the returned set
                // lists exactly the files removed in this call.
                _fileStorageDAO.delete(storageId);
                deletedStorageIds.add(storageId);
            }
            catch (RuntimeException e)
            {
                // log the error and continue with the next file
                LOG.error("unable to delete file " + storageId, e);

            }
        }
        // Returns an unmodifiable copy; an empty input or a call where every delete failed gives
        // an empty set.
        return Set.copyOf(deletedStorageIds);
    }

}
