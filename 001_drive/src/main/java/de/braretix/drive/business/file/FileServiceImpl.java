/*
 * Reads file versions and storage locations and updates document metadata by delegating to the
 * document, file version and file storage DAOs. Version lookups go through set-based DAO calls and
 * return null for ids that are not found. Metadata changes are written first and then announced on
 * the event bus.
 */
package de.braretix.drive.business.file;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.google.common.io.ByteSource;

import de.braretix.drive.business.event.DocumentMetadataChangedEvent;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.filepersistence.file.FileStorageDAO;
import de.braretix.drive.persistence.document.DocumentDAO;
import de.braretix.drive.persistence.file.FileDAO;
import de.braretix.drive.persistence.file.FileVersionDAO;

import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class FileServiceImpl implements FileService
{

    final FileDAO _fileDAO;

    final FileVersionDAO _fileVersionDAO;

    final FileStorageDAO _fileStorageDao;

    final DocumentDAO _documentDAO;

    final EventBus _evenbus;

    @Autowired
    public FileServiceImpl(FileDAO fileDAO, FileVersionDAO fileVersionDAO, DocumentDAO documentDAO, FileStorageDAO fileStorageDAO, EventBus eventBus)
    {
        super();
        this._fileDAO = fileDAO;
        this._fileVersionDAO = fileVersionDAO;
        this._documentDAO = documentDAO;
        this._fileStorageDao = fileStorageDAO;
        this._evenbus = eventBus;
    }

    @Override
    public FileVersionBO getLastFileVersion(final DocumentId fileId, final PublishedFilter publishedFilter)
    {
        // the document version id is used as file version id
        DocumentVersionId version = _documentDAO.getLastVersions(ImmutableSet.of(fileId), publishedFilter).get(fileId);
        // A document with no version matching the filter yields null instead of a failed second
        // lookup.
        if (version == null)
        {
            return null;
        }

        return _fileVersionDAO.getByIds(ImmutableSet.of(version)).get(version);
    }

    @Override
    public ByteSource getFileByteSource(FileVersionBO fileVersion)
    {
        // Both storage accessors use only the version's storage id, so versions sharing a stored
        // file share content and URL.
        return _fileStorageDao.load(fileVersion.getStorageId());
    }

    @Override
    public String getFileStorageUrl(FileVersionBO fileVersion)
    {
        return _fileStorageDao.getUrl(fileVersion.getStorageId());
    }

    @Override
    public boolean isFileStorageAvailable()
    {
        return _fileStorageDao.isAvailable();
    }

    @Override
    public ImmutableMap<DocumentVersionId, FileVersionBO> getVersionsByIds(Set<DocumentVersionId> fileIds)
    {
        return _fileVersionDAO.getByIds(fileIds);
    }

    @Override
    public FileVersionBO getSingleVersionById(DocumentVersionId fileVersionId)
    {
        // Wraps the set lookup for one id; an unknown id returns null, which callers such as the
        // preview service turn into exceptions.
        return getVersionsByIds(ImmutableSet.of(fileVersionId)).get(fileVersionId);
    }

    @Override
    public ImmutableListMultimap<DocumentId, FileVersionBO> getVersionsByDocumentIds(Set<DocumentId> ids, PublishedFilter publishedFilter)
    {
        return _fileVersionDAO.getVersionsByDocumentIds(ids, publishedFilter);
    }

    @Override
    public ImmutableList<FileVersionBO> getLatestVersions(DocumentId id, PublishedFilter publishedFilter, int limit)
    {
        // How limit bounds the result and in which order versions come is decided by the DAO.
        return _fileVersionDAO.getLatestVersions(id, publishedFilter, limit);
    }

    @Override
    public void updateMetadata(DocumentId fileId, String newDesc, String newTags)
    {
        _documentDAO.updateMetadata(fileId, newDesc, newTags);
        // The event is posted after the database update, so listeners see the new description and
        // tags; if the update throws, no event is sent.
        _evenbus.post(new DocumentMetadataChangedEvent(fileId));
    }

}
