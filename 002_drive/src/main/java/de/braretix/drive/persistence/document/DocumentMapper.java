/*
 * Annotated MyBatis statements for the document table. They maintain each document's
 * last_version_id link to its highest-numbered version, clear that link, delete documents, edit
 * description and tags, and read documents, version numbers and item-to-document pairs. List
 * parameters are expanded by foreach into IN clauses. Methods taking a ResultHandler push each row
 * to the caller, either as a map with key and value entries or as a DocumentBO.
 */
package de.braretix.drive.persistence.document;

import de.braretix.drive.common.document.model.DocumentBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Arg;
import org.apache.ibatis.annotations.ConstructorArgs;
import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultType;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.cursor.Cursor;
import org.apache.ibatis.session.ResultHandler;
import org.jspecify.annotations.Nullable;

@Mapper
public interface DocumentMapper {

	/**
	 * For each listed document, the correlated subquery ranks that document's versions by version
	 * descending and keeps rank 1. For versions 1, 2 and 3, the link becomes the id of version 3;
	 * a document with no versions gets NULL.
	 */
	@Update({
		"<script>",
		"UPDATE document d",
		"SET last_version_id = (",
		"    SELECT r.id",
		"    FROM (",
		"        SELECT v.id,",
		"        RANK() OVER (PARTITION BY document_id ORDER BY version DESC) AS rank",
		"        FROM document_version v",
		"        WHERE v.document_id = d.id",
		"    ) r",
		"    WHERE r.rank = 1",
		")",
		"WHERE id IN (" +
			"<foreach collection='ids' item='i' separator=','>" +
			"#{i}" +
			"</foreach>" +
			")",
		"</script>"
	})
	void updateLastVersions(@Param("ids") final List<DocumentId> ids);

	/**
	 * Same subquery as updateLastVersions, applied to every document whose link is NULL; documents
	 * that still have no versions stay NULL.
	 */
	@Update({
		"UPDATE document d",
		"SET last_version_id = (",
		"    SELECT r.id",
		"    FROM (",
		"        SELECT v.id,",
		"        RANK() OVER (PARTITION BY document_id ORDER BY version DESC) AS rank",
		"        FROM document_version v",
		"        WHERE v.document_id = d.id",
		"    ) r",
		"    WHERE r.rank = 1",
		")",
		"WHERE last_version_id IS NULL"
	})
	void repairMissingLastVersionLink();

	/**
	 * Only documents that have a link produce a row, so ids without one are missing from what the
	 * handler receives.
	 */
	@Select({
		"<script>",
		"SELECT id, last_version_id",
		"FROM document",
		"WHERE id IN (" +
			"<foreach collection='ids' item='i' separator=','>" +
			"#{i}" +
			"</foreach>" +
			")",
		"AND last_version_id IS NOT NULL",
		"</script>"
	})
	@Results({
		// Column values become id objects through the registered id type handlers.
		@Result(column = "id", property = "key", javaType = DocumentId.class),
		@Result(column = "last_version_id", property = "value", javaType = DocumentVersionId.class)
	})
	@ResultType(Map.class)
	void getLastVersions(final ResultHandler<Map<String, Object>> ids, @Param("ids") List<DocumentId> where);

	/**
	 * Inserts a document row with only its id.
	 */
	@Insert({
		"INSERT INTO document(id)",
		"VALUES (#{id})"
	})
	void createNewDocument(@Param("id") DocumentId id);

	@Update({
		"<script>",
		"UPDATE document",
		"SET last_version_id = NULL",
		"WHERE id IN (" +
			"<foreach collection='ids' item='i' separator=','>" +
			"#{i}" +
			"</foreach>" +
			")",
		"</script>"
	})
	void prepareDelete(@Param("ids") List<DocumentId> ids);

	/**
	 * Matches documents through change.folder_version_id = document_version.change_id for the one
	 * item.
	 */
	@Update({
		"UPDATE document",
		"SET last_version_id = NULL",
		"WHERE id IN (",
		"   SELECT v.document_id",
		"   FROM change c",
		"   JOIN document_version v ON c.folder_version_id = v.change_id",
		"   WHERE c.item_id = #{itemId}",
		")"
	})
	void prepareDeleteItem(ItemId itemId);

	@Delete({
		"<script>",
		"DELETE FROM document",
		"WHERE id IN (" +
			"<foreach collection='ids' item='i' separator=','>" +
			"#{i}" +
			"</foreach>" +
			")",
		"</script>"
	})
	void deleteFinally(@Param("ids") List<DocumentId> ids);

	/**
	 * The inner join drops documents whose last_version_id is NULL or has no matching version row.
	 */
	@Select({
		"<script>",
		"SELECT d.id, v.version",
		"FROM document d",
		"JOIN document_version v ON d.last_version_id = v.id",
		"WHERE d.id IN (" +
			"<foreach collection='ids' item='i' separator=','>" +
			"#{i}" +
			"</foreach>" +
			")",
		"</script>"
	})
	@Results({
		@Result(column = "id", property = "key", javaType = DocumentId.class),
		@Result(column = "version", property = "value", javaType = Integer.class)
	})
	@ResultType(Map.class)
	void getLastVersionNumbers(final ResultHandler<Map<String, Object>> ids, @Param("ids") List<DocumentId> where);

	/**
	 * Only tags can be set, so a null tags value would leave the SET clause empty; updateMetadata
	 * prevents this.
	 */
	@Update({
		"<script>",
		"UPDATE document",
		"<set>",
		"   <if test=\"tags != null\">tags = #{tags},</if>",
		"</set>",
		"WHERE id = #{id}",
		"</script>"
	})
	void updateTags(
		@Param("id") DocumentId id,
		@Param("tags") @Nullable String tags);

	/**
	 * <set> removes the trailing comma, and at least one of desc and tags must be non-null to
	 * produce a valid SET.
	 */
	@Update({
		"<script>",
		"UPDATE document",
		"<set>",
		"   <if test=\"desc != null\">description = #{desc},</if>",
		"   <if test=\"tags != null\">tags = #{tags},</if>",
		"</set>",
		"WHERE id = #{id}",
		"</script>"
	})
	void updateDescription(
		@Param("id") DocumentId id,
		@Param("desc") @Nullable String description,
		@Param("tags") @Nullable String tags);

	/**
	 * COALESCE turns a NULL description or NULL tags into an empty string before they reach
	 * DocumentBO's constructor.
	 */
	@Select({
		"<script>",
		"SELECT id, COALESCE(description, '') AS description, COALESCE(tags, '') AS tags",
		"FROM document",
		"WHERE id IN (" +
			"<foreach collection='ids' item='i' separator=','>" +
			"#{i}" +
			"</foreach>" +
			")",
		"</script>"
	})
	@ConstructorArgs({
			// The arguments are passed to DocumentBO's constructor in this order: id, description,
			// tags.
			@Arg(column = "id", id = true, javaType = DocumentId.class),
			@Arg(column = "description", javaType = String.class),
			@Arg(column = "tags", javaType = String.class)
	})
	@ResultType(DocumentBO.class)
	void getDocumentsById(final ResultHandler<DocumentBO> result, @Param("ids") final List<DocumentId> ids);

	/**
	 * GROUP BY collapses repeated item and document pairs that arise when several versions of one
	 * document sit in changes of the same item.
	 */
	@Select({
			"<script>",
			"SELECT c.item_id, v.document_id",
			"FROM change c",
			"JOIN document_version v ON c.folder_version_id = v.change_id",
			"WHERE c.item_id IN (" +
					"<foreach collection='itemIds' item='i' separator=','>" +
					"#{i}" +
					"</foreach>" +
					")",
			"GROUP BY c.item_id, v.document_id",
			"</script>"
	})
	@Results({
			@Result(column="item_id", property = "key", javaType = ItemId.class),
			@Result(column="document_id", property = "value", javaType = DocumentId.class)
	})
	@ResultType(Map.class)
	void getDocumentIdsPerItems(final ResultHandler<Map<String, Object>> result, @Param("itemIds") final List<ItemId> itemIds);

	/**
	 * Clears last_version_id where the current last version belongs to one of the listed change
	 * ids. Those documents keep their other versions and have no link until updateLastVersions or
	 * repairMissingLastVersionLink sets it again.
	 */
	@Delete({
			"<script>",
			"UPDATE document",
			"SET last_version_id = null",
			"WHERE last_version_id IN (SELECT id FROM document_version",
			"    WHERE change_id IN (" +
					"<foreach collection='ids' item='i' separator=','>" +
					"#{i}" +
					"</foreach>" +
					")",
			")",
			"</script>"
	})
	void unlinkLastVersionUpdatedByChanges(@Param("ids") final List<DocumentVersionId> ids);

	/**
	 * Removes every document that has no row in document_version, whether or not its link is set.
	 */
	@Delete({
		"DELETE FROM document d",
		"WHERE NOT EXISTS (",
		"    SELECT 1 FROM document_version dv WHERE dv.document_id = d.id",
		")"
	})
	void deleteAllWithoutVersion();

	/**
	 * Keeps documents whose last version's change refers to an item that is not deleted and does
	 * not match the listed id patterns. A change whose item row is missing also passes. Results
	 * are ordered by document creation time, newest first.
	 */
	@Select({
		"SELECT d.id FROM document d " +
			"JOIN document_version dv ON dv.id=d.last_version_id " +
			"JOIN change c ON c.folder_version_id=dv.change_id " +
			"WHERE NOT EXISTS ( " +
			"   SELECT i.id from item i where i.id = c.item_id AND " +
			"           ( i.deleted='t' " +
			"           OR i.id LIKE 'CHAT,%' " +
			"           or id LIKE 'ENTITY,%' " +
			"           or id LIKE 'WORKSTREAM_MESSAGE,%' " +
			"           or id LIKE 'WIKI%')) " +
			"ORDER BY d.ctime DESC"
	})
	Cursor<DocumentId> streamAllSearchableDocumentIds();
}
