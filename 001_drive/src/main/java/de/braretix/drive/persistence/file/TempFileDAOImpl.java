/*
 * Implements TempFileDAO with TempFileMapper. Inserts run one row at a time. Id lookups and
 * deletes pass through DAOSupport's partition helper. The age query is capped with RowBounds and
 * indexed by id.
 */
package de.braretix.drive.persistence.file;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import de.braretix.drive.common.file.model.TempFileBO;
import de.braretix.drive.common.file.model.TempFileId;
import de.braretix.drive.mybatis.DAOSupport;

import java.time.Instant;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@ParametersAreNonnullByDefault
public class TempFileDAOImpl implements TempFileDAO
{
    private final TempFileMapper _tempFileMapper;

    private final DAOSupport _daoSupport;

    @Autowired
    public TempFileDAOImpl(final TempFileMapper tempFileMapper, final DAOSupport daoSupport)
    {
        _tempFileMapper = tempFileMapper;
        _daoSupport = daoSupport;
    }

    @Override
    public TempFileCreateModel tempFileCreateModel()
    {
        // Each call returns a new model with its own random id.
        return new TempFileCreateModel();
    }

    @Override
    public void insertTempFiles(final Iterable<TempFileCreateModel> models)
    {
        // Issues one INSERT per model in iteration order. An exception stops the loop, and rows
        // already inserted stay unless the caller's transaction rolls them back.
        models.forEach(_tempFileMapper::insertTempFile);
    }

    @Override
    public ImmutableMap<TempFileId, TempFileBO> getByIds(final Set<TempFileId> ids)
    {
        // Rows are keyed by their TempFileBO id; ids with no row are missing from the map.
        return _daoSupport.partition(ids)
                .index(TempFileBO::getId)
                .asMap()
                .query(_tempFileMapper::getByIds);
    }

    @Override
    public void deleteTempFiles(final Set<TempFileId> tempFileIds)
    {
        _daoSupport.partition(tempFileIds)
                .noResult(_tempFileMapper::deleteByIds);
    }

    @Override
    public ImmutableMap<TempFileId, TempFileBO> getOlderThan(final int chunkSize, final Instant date)
    {
        // Maps.uniqueIndex throws IllegalArgumentException if two rows share an id. With chunkSize
        // 100 and 250 old files, one call yields 100 of them.
        return Maps.uniqueIndex(_tempFileMapper.getOlderThan(date, new RowBounds(0, chunkSize)), TempFileBO::getId);
    }
}
