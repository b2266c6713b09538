package de.braretix.drive.persistence.search;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.search.model.SearchIndexQueueEntryBO;
import de.braretix.drive.persistence.search.model.SearchIndexQueueEntryId;
import de.braretix.drive.persistence.search.model.SearchIndexType;

import java.time.Instant;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Data Access Object for search index queue operations.
 *
 */
@ParametersAreNonnullByDefault
public interface SearchIndexQueueDAO {

    /**
     * Creates a new {@link SearchIndexQueueEntryCreateModel}.
     *
     * @return The new {@link SearchIndexQueueEntryCreateModel}.
     */
    @Nonnull
    SearchIndexQueueEntryCreateModel createModel();

    /**
     * Inserts new entries in the queue.
     *
     * @param models The list of {@link SearchIndexQueueEntryCreateModel} to insert.
     */
    void insert(Iterable<SearchIndexQueueEntryCreateModel> models);

    /**
     * Gets up to {@code limit} entries from the queue that are not in progress yet or have not been modified after the given timestamp.
     *
     * @param currentTimestamp The current timestamp that will be part of the in_progress_time field if the entries are selected.
     * @param beforeTimestamp The time before which the entries are considered as processed by the client.
     * @param limit The maximum amount of entries to get.
     *
     * @return The list of entries to process.
     */
    @Nonnull
    List<SearchIndexQueueEntryBO> getEntries(Instant currentTimestamp, Instant beforeTimestamp, int limit);

    /**
     * Deletes the given ids.
     *
     * @param ids The entries that will be deleted.
     */
    void delete(Set<SearchIndexQueueEntryId> ids);

    /**
     * Inserts all documents into the search index queue.
     *
     * @param indexType the {@link SearchIndexType} to insert.
     */
    void insertAllDocuments(SearchIndexType indexType);

    /**
     * Whether there are entries that are not in progress yet or have not been modified after the given timestamp.
     *
     * @param beforeTimestamp The time before which the entries are considered as processed by the client.
     *
     * @return Whether there are entries in the queue to be processed by the client.
     */
    boolean hasEntries(Instant beforeTimestamp);

    /**
     * Inserts all documents of the given items to the search index queue. This affects files and folders.
     * It is not recursive.
     *
     * @param items the item ids
     * @param indexType the {@link SearchIndexType} to insert.
     */
    void insertAllDocumentsOfItems(Set<ItemId> items, SearchIndexType indexType);

    /**
     * Inserts all documents of the parent items to the search index queue. This affects all documents
     * in the direct children of the given folder ids.
     * It is not recursive.
     *
     * @param parentItems the parent item id
     * @param indexType the {@link SearchIndexType} to insert.
     */
    void insertAllDocumentsOfItemParents(Set<ItemId> parentItems, SearchIndexType indexType);

    /**
     * Inserts all documents of the given persons to the search index queue. This affects the last documents
     * that are owned by this person.
     *
     * @param persons the person ids
     * @param indexType the {@link SearchIndexType} to insert.
     */
    void insertAllDocumentsOfOwner(Set<PersonId> persons, SearchIndexType indexType);

    /**
     * Unmark the given search index entries as "in progress".
     *
     * @param entryIds the entries to unmark
     */
    void unmarkEntriesInProgress(Set<SearchIndexQueueEntryId> entryIds);
}
