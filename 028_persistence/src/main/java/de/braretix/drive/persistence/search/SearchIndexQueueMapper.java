/*
 * Issues the SQL behind SearchIndexQueueDAOImpl against the search_index_queue table. Rows are
 * added singly from a create model, or in bulk with INSERT ... SELECT over document_version,
 * optionally narrowed to items or to owners. An entry is available when in_progress_time is null
 * or older than a cutoff. getEntries locks available rows in id order, markEntriesAsInProgress
 * stamps them, and deleteEntries removes them by id.
 */
package de.braretix.drive.persistence.search;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.search.model.SearchIndexQueueEntryBO;
import de.braretix.drive.persistence.search.model.SearchIndexQueueEntryId;
import de.braretix.drive.persistence.search.model.SearchIndexType;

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
import org.joda.time.DateTime;

/**
 * Mapper for accessing search index queue table.
 */
@Mapper
@ParametersAreNonnullByDefault
public interface SearchIndexQueueMapper
{
	/**
	 * #{_documentId} and #{_indexType} are resolved as properties of the model object, so they
	 * must match its property names.
	 */
	@Insert(
	{
		"INSERT INTO search_index_queue(document_id, index_type)",
		"VALUES ( #{_documentId}, #{_indexType})"
	})
	void insertEntry(final SearchIndexQueueEntryCreateModel model);

	/**
	 * FOR UPDATE locks the selected rows until the surrounding transaction ends; the row limit
	 * comes from the RowBounds argument, not from the SQL.
	 */
	@Nonnull
	@Select(
	{
		"SELECT * FROM search_index_queue",
		"WHERE in_progress_time IS NULL OR in_progress_time < #{beforeTimestamp}",
		"ORDER BY id ASC FOR UPDATE"
	})
	@ConstructorArgs(
	{
		@Arg(column = "id", id = true, javaType = SearchIndexQueueEntryId.class),
		@Arg(column = "document_id", javaType = DocumentId.class),
		@Arg(column = "index_type", javaType = SearchIndexType.class)
	})
	@ResultType(SearchIndexQueueEntryBO.class)
	List<SearchIndexQueueEntryBO> getEntries(final DateTime beforeTimestamp, final RowBounds rowBounds);

	/**
	 * Same availability condition as getEntries, but without locking, ordering or a limit.
	 */
	@Select(
	{
		"SELECT count(*) FROM search_index_queue",
		"WHERE in_progress_time IS NULL OR in_progress_time < #{beforeTimestamp}",
	})
	int getEntriesCount(final DateTime beforeTimestamp);

	@Delete(
	{
		"<script>",
		"DELETE from search_index_queue",
		"WHERE id IN (<foreach collection='ids' item='id' separator=','>#{id}</foreach>)",
		"</script>"
	})
	void deleteEntries(final @Param("ids") List<SearchIndexQueueEntryId> ids);

	/**
	 * DISTINCT gives one row per document; for example, a document with three versions adds a
	 * single entry.
	 */
	@Insert(
	{
		"INSERT INTO search_index_queue (document_id, index_type)",
		"SELECT DISTINCT document_id, #{indexType}",
		"FROM document_version"
	})
	void insertAllDocuments(
		final @Param("indexType") SearchIndexType indexType
	);

	/**
	 * Every listed id receives the same timestamp, which later cutoff comparisons in getEntries
	 * and getEntriesCount rely on.
	 */
	@Update(
	{
		"<script>",
		"UPDATE search_index_queue",
		"SET in_progress_time=#{currentTimestamp}",
		"WHERE id IN (<foreach collection='ids' item='id' separator=','>#{id}</foreach>)",
		"</script>"
	})
	void markEntriesAsInProgress(
		final @Param("ids") List<SearchIndexQueueEntryId> ids,
		final @Param("currentTimestamp") DateTime currentTimestamp);

	/**
	 * Selects documents whose version's change_id equals the folder_version_id of a change on one
	 * of the given items; DISTINCT keeps one entry per document even when several rows match.
	 */
	@Insert(
	{
		"<script>",
		"INSERT INTO search_index_queue (document_id, index_type)",
		"SELECT DISTINCT(v.document_id), #{indexType}",
		"FROM document_version v",
		"JOIN change c ON c.folder_version_id = v.change_id",
		"WHERE c.item_id IN (<foreach collection='items' item='i' separator=','>#{i}</foreach>)",
		"</script>"
	})
	void insertAllDocumentsOfItems(
		final @Param("items") List<ItemId> items,
		final @Param("indexType") SearchIndexType indexType
	);

	/**
	 * Joins only each document's last version, so documents are chosen by the owner of their
	 * current version.
	 */
	@Insert(
	{
		"<script>",
		"INSERT INTO search_index_queue (document_id, index_type)",
		"SELECT DISTINCT(d.id), #{indexType}",
		"FROM document d",
		"JOIN document_version v ON d.last_version_id = v.id",
		"WHERE v.owner IN (<foreach collection='persons' item='i' separator=','>#{i}</foreach>)",
		"</script>"
	})
	void insertAllDocumentsOfOwner(
		final @Param("persons") List<PersonId> persons,
		final @Param("indexType") SearchIndexType indexType
	);
}
