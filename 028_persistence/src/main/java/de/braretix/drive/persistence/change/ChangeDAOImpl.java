/*
 * Persists and queries per-item change records through ChangeMapper. Set-based lookups go through
 * DAOSupport.partition, which passes the ids to the mapper as Lists and collects the rows into
 * immutable lists or maps; single-item queries call the mapper directly and copy its list. Inserts
 * and version updates go row by row. A change is keyed by its folder version id and belongs to an
 * item, with ordered version numbers.
 */
package de.braretix.drive.persistence.change;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.change.model.ChangeVersionUpdateModel;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.toolbox.mybatis.DAOSupport;

import java.util.Map;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Implementation that uses MyBatis to query the database.
 */
@Repository
@ParametersAreNonnullByDefault
public class ChangeDAOImpl implements ChangeDAO {
    private final DAOSupport _daoSupport;
    private final ChangeMapper _changeMapper;

    @Autowired
    public ChangeDAOImpl(DAOSupport daoSupport, ChangeMapper changeMapper) {
        _daoSupport = daoSupport;
        _changeMapper = changeMapper;
    }

    @Override
    public ChangeCreateModel changeCreateModel() {
        return new ChangeCreateModel();
    }

    @Override
    public void insertChanges(Iterable<ChangeCreateModel> changes) {
        // Issues one INSERT per model in iteration order, so an empty Iterable writes nothing.
        changes.forEach(_changeMapper::insertChange);
    }

    @Override
    public ImmutableMap<ItemId, ChangeBO> getNewestChangePerItem(Set<? extends ItemId> items, PublishedFilter publishedFilter) {
        // Only PUBLISHED_OR_PRIVATE disables the filter. Every other PublishedFilter value
        // restricts the query to changes with a first published date, so the result is the newest
        // published change, which can be older than the newest change overall.
        boolean filterPublicOnly = publishedFilter != PublishedFilter.PUBLISHED_OR_PRIVATE;
        return _daoSupport.partition(items)
                .index(ChangeBO.GET_ITEM_ID)
                .asMap()
                .query((resultHandler, ids) -> _changeMapper.getNewestChangePerItem(resultHandler, ids, filterPublicOnly));
    }

    @Override
    public ImmutableMap<DocumentVersionId, ChangeBO> getChangesByIds(Set<DocumentVersionId> folderVersionIds) {
        return _daoSupport.partition(folderVersionIds)
                .index(ChangeBO::getId)
                .asMap()
                .query(_changeMapper::getChangesByIds);
    }

    @Override
    public void forAllChanges(ChangeHandler changeHandler) {
        // Streams rows through a MyBatis result handler rather than building a list, so the
        // handler gets each change as it is read, ordered by item and then ascending version.
        _changeMapper.getAllChanges(resultContext -> changeHandler.handleChange(resultContext.getResultObject()));
    }

    @Override
    public ImmutableMap<ItemId, PersonId> loadAuthorOfFirstChange(Set<ItemId> itemIds) {
        return _daoSupport
                .partition(itemIds)
                .asMap(_changeMapper::loadAuthorsOfFirstChange);
    }

    @Override
    public ImmutableSet<DocumentVersionId> getIntermediateChanges(DocumentVersionId start, DocumentVersionId end) {
        // Start is inclusive and end exclusive. For example, start at version 2 and end at version
        // 5 of the same item yield the ids of versions 2, 3 and 4.
        return ImmutableSet.copyOf(_changeMapper.getIntermediateChanges(start, end));
    }

    @Override
    public void deleteChanges(Set<DocumentVersionId> changeIds) {
        _daoSupport
                .partition(changeIds)
                .noResult(_changeMapper::deleteChanges);
    }

    @Override
    public ImmutableList<ChangeBO> getAllChangesForItem(ItemId item) {
        return ImmutableList.copyOf(_changeMapper.getAllChangesForItem(item));
    }

    @Override
    public ImmutableSet<ItemId> getAllItemIds() {
        return ImmutableSet.copyOf(_changeMapper.getAllItemIds());
    }

    @Override
    public void updateChangeVersions(Map<DocumentVersionId, ChangeVersionUpdateModel> changeVersions) {
        // The map keys are ignored; each model carries its own changeId, which selects the row to
        // update.
        changeVersions.values().forEach(_changeMapper::updateChangeVersion);
    }

    @Override
    public ImmutableList<ChangeBO> loadPublicChangesAfter(Set<DocumentVersionId> changes) {
        return _daoSupport
                .partition(changes)
                .asList(_changeMapper::loadPublicChangesAfter);
    }
}
