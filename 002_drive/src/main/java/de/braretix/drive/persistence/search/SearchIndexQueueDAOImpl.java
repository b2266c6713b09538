/*
 * Manages the search index queue. Entries are inserted one model at a time or in bulk from
 * document queries, handed out in batches, marked in progress, and later deleted or released.
 * Fetching and marking share one doInTransaction call, so a batch is stamped with the caller's
 * timestamp before it is returned. Entries stamped earlier than a later call's beforeTimestamp
 * become eligible again. Calls that take ID sets pass them through
 * DAOSupport.partition(...).noResult(...) to the mapper statements.
 */
package de.braretix.drive.persistence.search;

import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.mybatis.DAOSupport;
import de.braretix.drive.persistence.search.model.SearchIndexQueueEntryBO;
import de.braretix.drive.persistence.search.model.SearchIndexQueueEntryId;
import de.braretix.drive.persistence.search.model.SearchIndexType;
import de.braretix.drive.persistence.transaction.TransactionSupport;

import java.time.Instant;
import java.util.List;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * {@link SearchIndexQueueDAO}
 *
 */
@Repository
@ParametersAreNonnullByDefault
public class SearchIndexQueueDAOImpl implements SearchIndexQueueDAO {

    private final DAOSupport _daoSupport;

    private final SearchIndexQueueMapper _mapper;

    private final TransactionSupport _transactionSupport;

    @Autowired
    public SearchIndexQueueDAOImpl(final DAOSupport daoSupport, final TransactionSupport transactionSupport, final SearchIndexQueueMapper mapper) {
        _daoSupport = daoSupport;
        _transactionSupport = transactionSupport;
        _mapper = mapper;
    }

    @Override
    public SearchIndexQueueEntryCreateModel createModel() {
        return new SearchIndexQueueEntryCreateModel();
    }

    @Override
    public void insert(final Iterable<SearchIndexQueueEntryCreateModel> models) {
        models.forEach(_mapper::insertEntry);
    }

    @Override
    public List<SearchIndexQueueEntryBO> getEntries(final Instant now, final Instant beforeTimestamp, final int limit) {
        return _transactionSupport.doInTransaction(() -> {
            // RowBounds(0, limit) caps the batch at limit rows in id order. Rows qualify when they
            // are unstamped or were stamped earlier than beforeTimestamp.
            final var entriesToProcess = _mapper.getEntries(beforeTimestamp, new RowBounds(0, limit));
            if (!entriesToProcess.isEmpty()) {
                // Collects the distinct IDs of the fetched entries, skipping null elements, so
                // they can be stamped with now.
                @SuppressWarnings("null")
                final ImmutableSet<SearchIndexQueueEntryId> entryIds = FluentIterable.from(entriesToProcess)
                        .filter(Predicates.notNull())
                        .transform(SearchIndexQueueEntryBO::getId)
                        .toSet();
                // Once stamped with now, an entry is returned again only by a call whose
                // beforeTimestamp is later than now. For example, an entry stamped at t is skipped
                // by a call with beforeTimestamp t minus five minutes.
                _daoSupport.partition(entryIds)
                        .noResult(idList -> _mapper.markEntriesAsInProgress(idList, now));
            }
            return entriesToProcess;
        });
    }

    @Override
    public void unmarkEntriesInProgress(final Set<SearchIndexQueueEntryId> entryIds) {
        // Setting in_progress_time back to null makes these entries match the next getEntries
        // call, whatever its beforeTimestamp.
        _daoSupport.partition(entryIds)
                .noResult(_mapper::unmarkEntriesAsInProgress);
    }

    @Override
    public void delete(final Set<SearchIndexQueueEntryId> ids) {
        _daoSupport.partition(ids)
                .noResult(_mapper::deleteEntries);
    }

    @Override
    public void insertAllDocuments(final SearchIndexType indexType) {
        _mapper.insertAllDocuments(indexType);
    }

    @Override
    public boolean hasEntries(final Instant beforeTimestamp) {
        // Applies the same condition as getEntries but without a row limit, so any single matching
        // row returns true.
        return _mapper.getEntriesCount(beforeTimestamp) > 0;
    }

    @Override
    public void insertAllDocumentsOfItems(final Set<ItemId> items, final SearchIndexType indexType) {
        _daoSupport.partition(items)
                .noResult(ids -> _mapper.insertAllDocumentsOfItems(ids, indexType));
    }

    @Override
    public void insertAllDocumentsOfItemParents(final Set<ItemId> parentItems, final SearchIndexType indexType) {
        _daoSupport.partition(parentItems)
                .noResult(ids -> _mapper.insertAllDocumentsOfItemParents(ids, indexType));

    }

    @Override
    public void insertAllDocumentsOfOwner(final Set<PersonId> persons, final SearchIndexType indexType) {
        _daoSupport.partition(persons)
                .noResult(ids -> _mapper.insertAllDocumentsOfOwner(ids, indexType));
    }

}
