/*
 * Implements the preview-tracking repository on top of FileVersionPreviewMapper. The create and
 * update methods write a row keyed by storage id. getNextQueueEntries lists file versions whose
 * storage id has no preview row yet. The lookup and delete methods hand their id sets to
 * DAOSupport's partition helper, which calls the mapper's list-based queries and collects their
 * rows into immutable maps. update only changes a row that create has already stored for the same
 * storage id. A version leaves the queue as soon as such a row exists, whatever its status.
 */
package de.braretix.drive.persistence.file;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FilePreviewInfoBO;
import de.braretix.drive.common.file.model.PreviewId;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.mybatis.DAOSupport;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Repository;

@ParametersAreNonnullByDefault
@Repository
public class FileVersionPreviewDAOImpl implements FileVersionPreviewDAO
{
    private final FileVersionPreviewMapper _previewMapper;
    private final DAOSupport _daoSupport;

    @Autowired
    public FileVersionPreviewDAOImpl(final FileVersionPreviewMapper previewMapper, final DAOSupport daoSupport)
    {
        _previewMapper = previewMapper;
        _daoSupport = daoSupport;
    }


    @Override
    public void create(final FileVersionPreviewCreateModel createModel)
    {
        // Only duplicate-key failures are translated here; any other exception from the insert
        // propagates unchanged.
        try
        {
            _previewMapper.insertFileVersionPreview(createModel);
        }
        catch (DuplicateKeyException e)
        {
            // translate Spring's exception into the persistence layer's own
            throw new de.braretix.drive.persistence.exception.DuplicateKeyException(e);
        }
    }

    @Override
    public List<DocumentVersionId> getNextQueueEntries(final int limit)
    {
        // RowBounds(0, limit) makes MyBatis return at most limit rows, starting at the first. With
        // limit 50 and a backlog of 200 versions, the 50 most recently changed ones come back.
        return _previewMapper.getVersionsWithoutPreview(new RowBounds(0, limit));
    }

    @Override
    public void update(final FileVersionPreviewCreateModel createModel)
    {
        _previewMapper.updatePreviewStatus(createModel);
    }

    @Override
    public ImmutableMap<StorageId, FilePreviewInfoBO> getPreviewInfos(final Set<StorageId> storageIds)
    {
        // Each returned row is keyed by its storage id through getId, and the mapper receives
        // lists of ids plus a handler for the rows. Storage ids that have no preview row are
        // simply absent from the map.
        return _daoSupport.partition(storageIds)
                .index(FilePreviewInfoBO::getId)
                .asMap()
                .query(_previewMapper::getInfoByStorageIds);
    }

    @Override
    public ImmutableMap<PreviewId, FilePreviewInfoBO> getPreviewInfosByPreviewId(final Set<PreviewId> previewIds)
    {
        return _daoSupport.partition(previewIds)
                .index(FilePreviewInfoBO::getPreviewId)
                .asMap()
                .query(_previewMapper::getInfoByPreviewIds);
    }

    @Nonnull
    @Override
    public ImmutableMap<DocumentVersionId, PreviewId> getPreviewIdByFileVersionId(final Set<DocumentVersionId> fileVersions)
    {
        // No index function is given because the mapper itself yields key/value rows. Versions
        // whose preview id is still null are filtered out by the query and do not appear.
        return _daoSupport.partition(fileVersions)
                .asMap(_previewMapper::getPreviewIdByFileVersionId);
    }

    @Override
    public void deletePreviews(final Set<StorageId> storageIds)
    {
        // The delete returns nothing, so noResult is used instead of asMap.
        _daoSupport.partition(storageIds)
                .noResult(_previewMapper::deleteByStorageId);
    }

    @Override
    public void deleteAllPreviewOrphansWithoutVersions()
    {
        // Removes preview rows whose storage id is no longer referenced by any file version.
        _previewMapper.deleteAllPreviewsWithoutVersions();
    }


}
