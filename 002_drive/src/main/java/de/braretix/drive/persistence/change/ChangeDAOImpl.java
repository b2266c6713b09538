/*
 * Implements ChangeDAO on top of the MyBatis ChangeMapper. Lookups over sets of ids go through
 * DAOSupport.partition, which hands the ids to mapper methods as lists and collects the streamed
 * rows into a map keyed by item or change id, or into a list. Single-item operations call the
 * mapper directly and copy its results into immutable collections. Inserts and version updates
 * issue one mapper call per element.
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
import de.braretix.drive.mybatis.DAOSupport;

import io.micrometer.observation.annotation.Observed;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@Observed
public class ChangeDAOImpl implements ChangeDAO {

  private final DAOSupport _daoSupport;

  private final ChangeMapper _changeMapper;

  @Autowired
  public ChangeDAOImpl(final DAOSupport daoSupport, final ChangeMapper changeMapper) {
    _daoSupport = daoSupport;
    _changeMapper = changeMapper;
  }

  @Override
  public ChangeCreateModel changeCreateModel() {
    return new ChangeCreateModel();
  }

  @Override
  public void insertChanges(final Iterable<ChangeCreateModel> changes) {
    // One insert statement per model, in iteration order; an empty iterable inserts nothing.
    changes.forEach(_changeMapper::insertChange);
  }

  @Override
  public ImmutableMap<ItemId, ChangeBO> getNewestChangePerItem(final Set<? extends ItemId> items) {
    // Rank 1 in descending version order is the highest version, counting private and published
    // changes alike.
    return getNthChangePerItem(items, 1, PublishedFilter.PUBLISHED_OR_PRIVATE);
  }

  @Override
  public ImmutableMap<ItemId, ChangeBO> getNewestChangePerItem(final Set<? extends ItemId> items,
                                                               final PublishedFilter publishedFilter) {
    return getNthChangePerItem(items, 1, publishedFilter);
  }

  @Override
  public ImmutableMap<ItemId, ChangeBO> getInitialChangePerItem(final Set<? extends ItemId> items) {
    // Minus one selects rank 1 in ascending order, which is the lowest version of each item.
    return getNthChangePerItem(items, -1, PublishedFilter.PUBLISHED_OR_PRIVATE);
  }

  /**
   * Positive values of nth count from the newest change, negative values from the initial change.
   */
  private ImmutableMap<ItemId, ChangeBO> getNthChangePerItem(
      final Set<? extends ItemId> items,
      final int nth,
      final PublishedFilter publishedFilter) {
    // RANK() numbers start at 1, so zero could never match a row and is rejected instead of
    // silently returning nothing.
    if (nth == 0) {
      throw new IllegalArgumentException("nth 0 not supported");
    }
    // The sign picks the sort direction and the magnitude the rank: nth = -2 queries rank 2 in
    // ascending order, the second-lowest version; nth = 1 queries rank 1 descending, the newest.
    boolean initialChangeFirst = (nth < 0);
    // Any filter other than PUBLISHED_OR_PRIVATE limits the query to rows with a first published
    // date.
    final boolean filterPublicOnly = publishedFilter != PublishedFilter.PUBLISHED_OR_PRIVATE;
    // Each mapper call streams its rows into the handler, which keys them by the change's item id;
    // the raw cast adapts the generic map type to the declared return type.
    return (ImmutableMap) _daoSupport.partition(items).index(ChangeBO.GET_ITEM_ID).asMap().query(
            (resultHandler, ids) -> _changeMapper.getNthChange(resultHandler, ids, Math.abs(nth),
                filterPublicOnly, initialChangeFirst));
  }

  @Override
  public ImmutableMap<DocumentVersionId, ChangeBO> getChangesByIds(
      final Set<DocumentVersionId> folderVersionIds) {
    // Returned changes are keyed by their own folder version id, the same id type the caller
    // passed in.
    return (ImmutableMap) _daoSupport
            .partition(folderVersionIds)
            .index(ChangeBO::getId)
            .asMap()
            .query(_changeMapper::getChangesByIds);
  }

  @Override
  public void forAllChanges(final ChangeHandler changeHandler) {
    // Rows arrive ordered by item and version and are handed to the callback as MyBatis reads
    // them, without being gathered into a list here.
    _changeMapper.getAllChanges(resultContext -> changeHandler.handleChange(resultContext.getResultObject()));
  }

  @Override
  public ImmutableMap<ItemId, PersonId> loadAuthorOfFirstChange(final Set<ItemId> itemIds) {
    return _daoSupport.partition(itemIds).asMap(_changeMapper::loadAuthorsOfFirstChange);
  }

  @Override
  public ImmutableSet<DocumentVersionId> getIntermediateChanges(DocumentVersionId start, DocumentVersionId end) {
    // The query only matches when start and end belong to the same item; for two different items
    // the result is empty.
    return ImmutableSet.copyOf(_changeMapper.getIntermediateChanges(start, end));
  }

  @Override
  public void deleteChanges(final Set<DocumentVersionId> changeIds) {
    // Removes only the listed changes; other versions of the same items stay.
    this._daoSupport.partition(changeIds).noResult(_changeMapper::deleteChanges);
  }

  @Override
  public void deleteAllChangesForItem(final ItemId itemId) {
    _changeMapper.deleteChangesForItem(itemId);
  }

  @Override
  public ImmutableList<ChangeBO> getAllChangesForItem(final ItemId item) {
    return ImmutableList.copyOf(_changeMapper.getAllChangesForItem(item));
  }

  @Override
  public ImmutableSet<ItemId> getAllItemIds() {
    return ImmutableSet.copyOf(_changeMapper.getAllItemIds());
  }

  @Override
  public ImmutableList<ChangeBO> loadPublicChangesAfter(final Set<DocumentVersionId> changes) {
    return _daoSupport.partition(changes).asList(_changeMapper::loadPublicChangesAfter);
  }

  @Override
  public void updateChangeVersions(final Map<DocumentVersionId, ChangeVersionUpdateModel> changeVersions) {
    // Map keys are not used: each update model carries its own changeId, which selects the row in
    // the UPDATE.
    changeVersions.values().forEach(_changeMapper::updateChangeVersion);
  }

  @Override
  public boolean existsChangeByItemId(final ItemId itemId) {
    return _changeMapper.existsChangeByItemId(itemId);
  }
}
