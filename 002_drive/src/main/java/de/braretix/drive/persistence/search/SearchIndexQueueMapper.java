package de.braretix.drive.persistence.search;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.search.model.SearchIndexQueueEntryBO;
import de.braretix.drive.persistence.search.model.SearchIndexQueueEntryId;
import de.braretix.drive.persistence.search.model.SearchIndexType;

import java.time.Instant;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.annotations.Arg;
import org.apache.ibatis.annotations.ConstructorArgs;
import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultType;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.session.RowBounds;

/**
 * MyBatis mapper for the search index queue.
 */
@ParametersAreNonnullByDefault
@Mapper
public interface SearchIndexQueueMapper {

    /**
     * Inserts a new entry into the queue.
     *
     * @param model The {@link SearchIndexQueueEntryCreateModel} to insert.
     */
    @Insert({
            "INSERT INTO search_index_queue(document_id, index_type)", //$NON-NLS-1$
            "VALUES ( #{_documentId}, #{_indexType})", //$NON-NLS-1$
    })
    void insertEntry(SearchIndexQueueEntryCreateModel model);

    /**
     * Gets up to {@code limit} entries from the queue that are not in progress yet or have not been modified after the given timestamp.
     *
     * @param beforeTimestamp The time before which the entries are considered as processed by the client. are not in progress yet or were last modified
     *            before this timestamp.
     * @param rowBounds Row bounds for limiting the entries to retrieve at once.
     *
     * @return The list of entries to process.
     */
    @SuppressWarnings("javadoc")
    @Nonnull
    @Select({ //
            "SELECT * FROM search_index_queue", //
            "WHERE in_progress_time IS NULL OR in_progress_time < #{beforeTimestamp}", //
            "ORDER BY id ASC"}) //
    @ConstructorArgs({ //
            // Maps id, document_id and index_type to the constructor; in_progress_time is selected
            // by "SELECT *" but not mapped. An entry is eligible if it was never claimed or if its
            // claim is older than beforeTimestamp. For example, an entry marked at 10:00 is handed
            // out again when beforeTimestamp is 10:05, so a stalled worker's entries come back
            // after the caller's timeout. RowBounds does its paging in MyBatis rather than in the
            // SQL: the query matches every eligible row, and MyBatis keeps the first limit rows in
            // ascending id order. beforeTimestamp has no @Param, so it binds only while it is the
            // sole parameter besides RowBounds. Adding another parameter requires @Param names on
            // all of them.
            @Arg(column = "id", id = true, javaType = SearchIndexQueueEntryId.class), //$NON-NLS-1$
            @Arg(column = "document_id", javaType = DocumentId.class), //$NON-NLS-1$
            @Arg(column = "index_type", javaType = SearchIndexType.class), //$NON-NLS-1$
    })
    @ResultType(SearchIndexQueueEntryBO.class)
    List<SearchIndexQueueEntryBO> getEntries(final Instant beforeTimestamp, final RowBounds rowBounds);

    /**
     * Counts the entries in the queue that are not in progress yet or have not been modified after the given timestamp.
     *
     * @param beforeTimestamp The time before which the entries are considered as processed by the client.
     * @return The number of entries to process.
     */
    @SuppressWarnings("javadoc")
    @Select({ //
            "SELECT count(*) FROM search_index_queue", //
            "WHERE in_progress_time IS NULL OR in_progress_time < #{beforeTimestamp}"}) //
    int getEntriesCount(final Instant beforeTimestamp);

    /**
     * Deletes the given ids.
     *
     * @param ids The entries that will be deleted.
     */
    @SuppressWarnings("javadoc")
    @Delete({ //
            "<script>", //
            "DELETE from search_index_queue", //
            "WHERE id IN (<foreach collection='ids' item='id' separator=','>#{id}</foreach>)", //
            "</script>"}) //
    void deleteEntries(@Param("ids") List<SearchIndexQueueEntryId> ids);

    /**
     * Insert all documents into the search index queue.
     *
     * @param indexType The {@link SearchIndexType} to insert.
     */
    @Insert({ //
            "INSERT INTO search_index_queue (document_id, index_type)", //$NON-NLS-1$
            "SELECT DISTINCT document_id, #{indexType}", //$NON-NLS-1$
            "FROM document_version", //
    })
    void insertAllDocuments(@Param("indexType") SearchIndexType indexType);

    /**
     * Marks entries as in progress.
     *
     * @param ids The entries to mark as in progress.
     * @param currentTimestamp The current timestamp.
     */
    @SuppressWarnings("javadoc")
    @Update({"<script>", //
            "UPDATE search_index_queue", //
            "SET in_progress_time=#{currentTimestamp}", //
            "WHERE id IN (<foreach collection='ids' item='id' separator=','>#{id}</foreach>)", //
            "</script>"}) //
    void markEntriesAsInProgress(@Param("ids") List<SearchIndexQueueEntryId> ids, @Param("currentTimestamp") Instant currentTimestamp);

    /**
     * Clears the claim set by markEntriesAsInProgress. This makes the entries eligible for the
     * next getEntries call at once, instead of waiting until their in_progress_time falls before
     * beforeTimestamp. Ids without a matching row are silently ignored, and no error is raised.
     * SearchIndexQueueDAOImpl.unmarkEntriesInProgress passes the ids in lists from
     * DAOSupport.partition, so each call handles one list. The entries themselves stay in the
     * queue; only deleteEntries removes them.
     */
    @SuppressWarnings("javadoc")
    @Update({"<script>", //
            "UPDATE search_index_queue", //
            "SET in_progress_time=null", //
            "WHERE id IN (<foreach collection='ids' item='id' separator=','>#{id}</foreach>)", //
            "</script>"})
    void unmarkEntriesAsInProgress(@Param("ids") List<SearchIndexQueueEntryId> ids);

    /**
     * Inserts all documents of the given items to the search index queue. This affects files and folders.
     * It is not recursive.
     *
     * @param items the item ids
     * @param indexType the {@link SearchIndexType} to insert.
     */
    @SuppressWarnings("javadoc")
    @Insert({"<script>", //$NON-NLS-1$
            "INSERT INTO search_index_queue (document_id, index_type)", //$NON-NLS-1$
            "SELECT DISTINCT(v.document_id), #{indexType}", //$NON-NLS-1$
            "FROM document_version v", //$NON-NLS-1$
            "JOIN change c ON c.folder_version_id = v.change_id", //$NON-NLS-1$
            "WHERE c.item_id IN (<foreach collection='items' item='i' separator=','>#{i}</foreach>)", //$NON-NLS-1$
            "</script>"})
    void insertAllDocumentsOfItems(@Param("items") List<ItemId> items, @Param("indexType") SearchIndexType indexType);

    /**
     * Inserts all documents of the parent items to the search index queue. This affects all documents
     * in the direct children of the given folder ids.
     * It is not recursive.
     *
     * @param items the folder ids
     * @param indexType the {@link SearchIndexType} to insert.
     */
    @SuppressWarnings("javadoc")
    @Insert({"<script>", //$NON-NLS-1$
            "INSERT INTO search_index_queue (document_id, index_type)", //$NON-NLS-1$
            "SELECT DISTINCT(v.document_id),  #{indexType}", //$NON-NLS-1$
            "FROM document_version v ", //$NON-NLS-1$
            "JOIN change c ON c.folder_version_id = v.change_id ", //$NON-NLS-1$
            "JOIN item i on i.id=c.item_id ", //$NON-NLS-1$
            "WHERE i.parent_item IN (<foreach collection='items' item='i' separator=','>#{i}</foreach>)", //$NON-NLS-1$
            "</script>"})
    void insertAllDocumentsOfItemParents(@Param("items") List<ItemId> items, @Param("indexType") SearchIndexType indexType);

    /**
     * Inserts all documents of the given persons to the search index queue. This affects the last documents
     * that are owned by this person.
     *
     * @param persons the person ids
     * @param indexType the {@link SearchIndexType} to insert.
     */
    @SuppressWarnings("javadoc")
    @Insert({"<script>", //$NON-NLS-1$
            "INSERT INTO search_index_queue (document_id, index_type)", //$NON-NLS-1$
            "SELECT DISTINCT(d.id), #{indexType}", //$NON-NLS-1$
            "FROM document d", //$NON-NLS-1$
            "JOIN document_version v ON d.last_version_id = v.id", //$NON-NLS-1$
            "WHERE v.owner IN (<foreach collection='persons' item='i' separator=','>#{i}</foreach>)", //$NON-NLS-1$
            "</script>"})
    void insertAllDocumentsOfOwner(@Param("persons") List<PersonId> persons, @Param("indexType") SearchIndexType indexType);

}
