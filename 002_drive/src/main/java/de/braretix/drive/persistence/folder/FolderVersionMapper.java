package de.braretix.drive.persistence.folder;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Arg;
import org.apache.ibatis.annotations.ConstructorArgs;
import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.ResultType;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.session.ResultHandler;

@Mapper
public interface FolderVersionMapper {
	String FOLDER_VERSION_BO_COLS =
			"f.id, " +
					"d.document_id, d.version, d.name, d.change_id, d.first_published_change_id, d.change_date, d.owner, c.item_id";

	/**
	 * Result map id declared on getFolderVersionsByIds and reused by getFolderVersionsByChangeIds.
	 */
	String FOLDER_VERSION_BO_MAP = "FolderBoMap";

	/**
	 * Inserts the folder version.
	 *
	 * @param folderVersion the create model.
	 */
	@Insert({
			"INSERT INTO folder_version(id )",
			"VALUES (#{_id})"})
	void insertFolderVersion(FolderVersionCreateModel folderVersion);

	/**
	 * Gets a list of {@link FolderVersionBO}s from the internal DB without differentiating if they were deleted or not.
	 *
	 * @param resultHandler how to handle the result.
	 * @param ids           the document version ids.
	 */
	@Select({
			"<script>",
			"SELECT " + FOLDER_VERSION_BO_COLS,
			"FROM folder_version f",
			"JOIN document_version d ON f.id = d.id",
			"JOIN change c ON c.folder_version_id = d.change_id",
			"WHERE f.id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
			"</script>"
	})
	@ResultType(FolderVersionBO.class)
	@ConstructorArgs({
			// These arguments are passed to the FolderVersionBO constructor in this order, so they
			// must follow its parameter list. Owner comes before change_date here even though the
			// select lists them the other way round.
			@Arg(column = "id", id = true, javaType = DocumentVersionId.class),
			@Arg(column = "document_id", javaType = DocumentId.class),
			@Arg(column = "version", javaType = int.class),
			@Arg(column = "name", javaType = String.class),
			@Arg(column = "change_id", javaType = DocumentVersionId.class),
			@Arg(column = "owner", javaType = PersonId.class),
			@Arg(column = "change_date", javaType = Instant.class),
			@Arg(column = "item_id", javaType = ItemId.class),
			@Arg(column = "first_published_change_id", javaType = DocumentVersionId.class)
	})
	@Results(id = FOLDER_VERSION_BO_MAP)
	void getFolderVersionsByIds(
			ResultHandler<FolderVersionBO> resultHandler,
			@Param("ids") List<DocumentVersionId> ids);

	/**
	 * Gets a list of {@link FolderVersionBO}s from the internal DB for specific changes.
	 *
	 * @param resultHandler how to handle the result.
	 * @param changeIds     the changes to query.
	 */
	@Select({
			"<script>",
			"SELECT " + FOLDER_VERSION_BO_COLS,
			"FROM folder_version f",
			"JOIN document_version d ON f.id = d.id",
			"JOIN change c ON c.folder_version_id = d.change_id",
			"WHERE d.change_id IN (<foreach collection='changeIds' item='i' separator=','>#{i}</foreach>)",
			"</script>"
	})
	@ResultType(FolderVersionBO.class)
	@ResultMap(FOLDER_VERSION_BO_MAP)
	void getFolderVersionsByChangeIds(
			ResultHandler<FolderVersionBO> resultHandler,
			@Param("changeIds") List<DocumentVersionId> changeIds);

	/**
	 * Deletes all folder versions that were introduced in one of the specified changes from the folder versions table.
	 *
	 * @param ids the changes to delete versions from.
	 */
	@Delete({
			"<script>",
			"DELETE FROM folder_version fv",
			"WHERE EXISTS (SELECT 1 FROM document_version dv WHERE dv.id = fv.id",
			"    AND dv.change_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
			")",
			"</script>"
	})
	void deleteIntroducedByChanges(
			@Param("ids") List<DocumentVersionId> ids);

	/**
	 * Deletes the specified folder versions from the folder versions table.
	 *
	 * @param ids the versions to delete.
	 */
	@Delete({
			"<script>",
			"DELETE FROM folder_version",
			"WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
			"</script>"
	})
	void deleteByIds(@Param("ids") List<DocumentVersionId> ids);

	/**
	 * Deletes all folder versions for a specific item.
	 *
	 * @param itemId of the item.
	 */
	@Delete("DELETE FROM folder_version where id IN\n " +
			"    (SELECT id FROM document_version where change_id in (SELECT folder_version_id from change c where c.item_id = #{itemId}))\n")
	void deleteAllForItem(@Param("itemId") ItemId itemId);

	/**
	 * Gets a list of {@link DocumentVersionId}s for the given {@link DocumentId}s from the internal DB.
	 *
	 * @param resultHandler how to handle the result.
	 * @param ids           the document ids.
	 */
	@Select({
			"<script>",
			"SELECT f.id as document_version_id, d.document_id",
			"FROM folder_version f",
			"JOIN document_version d ON f.id = d.id",
			"WHERE d.document_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
			"</script>"
	})
	@Results({
			// Each row is mapped to a Map with the document id under "key" and the version id
			// under "value".
			@Result(column = "document_id", property = "key", javaType = DocumentId.class),
			@Result(column = "document_version_id", property = "value", javaType = DocumentVersionId.class)})
	@ResultType(Map.class)
	void getVersionsByDocumentIds(
			final ResultHandler<Map<String, Object>> resultHandler,
			@Param("ids") final List<? extends DocumentId> ids);

	/**
	 * Updates document_version, not folder_version. An unknown id updates no rows and raises no
	 * error.
	 */
	@Update("UPDATE document_version SET change_date = #{changeDate}, owner = #{owner} WHERE id = #{id}")
	void updateChangeDateAndOwner(
			@Param("id") DocumentVersionId id,
			@Param("changeDate") Instant changeDate,
			@Param("owner") PersonId owner);
}
