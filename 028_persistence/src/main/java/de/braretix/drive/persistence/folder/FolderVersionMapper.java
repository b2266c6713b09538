/*
 * Holds the MyBatis SQL for folder versions. Reads join folder_version with document_version and
 * the change table, and select the shared FOLDER_VERSION_BO_COLS list. The constructor mapping is
 * declared once under FOLDER_VERSION_BO_MAP and reused. The insert writes only the id, and the
 * delete removes folder_version rows selected by the change that introduced them.
 */
package de.braretix.drive.persistence.folder;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.annotations.Arg;
import org.apache.ibatis.annotations.ConstructorArgs;
import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.ResultType;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.session.ResultHandler;
import org.joda.time.DateTime;

@Mapper
@ParametersAreNonnullByDefault
public interface FolderVersionMapper
{
	/**
	 * The column names here must match the column attributes of the ConstructorArgs on
	 * getFolderVersionsByIds; item_id comes from the change table, the rest from folder_version
	 * and document_version.
	 */
	String FOLDER_VERSION_BO_COLS =
		"f.id, "
			+ "d.document_id, "
			+ "d.version, "
			+ "d.name, "
			+ "d.change_id, "
			+ "d.first_published_change_id, "
			+ "d.change_date, "
			+ "d.owner, "
			+ "c.item_id";

	String FOLDER_VERSION_BO_MAP = "FolderBoMap";

	/**
	 * Only the id is stored here; every other folder version field lives in document_version.
	 */
	@Insert({"INSERT INTO folder_version(id )",
		"VALUES (#{_id})"})
	void insertFolderVersion(FolderVersionCreateModel createModel);

	/**
	 * The inner join on c.folder_version_id = d.change_id omits any folder version whose change id
	 * has no change row. The ConstructorArgs order (owner before change_date,
	 * first_published_change_id last) must match a FolderVersionBO constructor.
	 */
	@Select({"<script>",
		"SELECT " + FOLDER_VERSION_BO_COLS,
		"FROM folder_version f",
		"JOIN document_version d ON f.id = d.id",
		"JOIN change c ON c.folder_version_id = d.change_id",
		"WHERE f.id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
		"</script>"})
	@ResultType(FolderVersionBO.class)
	@ConstructorArgs(value = {
		@Arg(column = "id", id = true, javaType = DocumentVersionId.class),
		@Arg(column = "document_id", javaType = DocumentId.class),
		@Arg(column = "version", javaType = int.class),
		@Arg(column = "name", javaType = String.class),
		@Arg(column = "change_id", javaType = DocumentVersionId.class),
		@Arg(column = "owner", javaType = PersonId.class),
		@Arg(column = "change_date", javaType = DateTime.class),
		@Arg(column = "item_id", javaType = ItemId.class),
		@Arg(column = "first_published_change_id", javaType = DocumentVersionId.class)
	})
	@Results(id = FOLDER_VERSION_BO_MAP, value = {})
	void getFolderVersionsByIds(ResultHandler<FolderVersionBO> resultHandler,
		@Param("ids") List<DocumentVersionId> ids);

	@Select({"<script>",
		"SELECT " + FOLDER_VERSION_BO_COLS,
		"FROM folder_version f",
		"JOIN document_version d ON f.id = d.id",
		"JOIN change c ON c.folder_version_id = d.change_id",
		"WHERE d.change_id IN " +
			"(<foreach collection='changeIds' item='i' separator=','>#{i}</foreach>)",
		"</script>"})
	@ResultType(FolderVersionBO.class)
	@ResultMap(FOLDER_VERSION_BO_MAP)
	void getFolderVersionsByChangeIds(ResultHandler<FolderVersionBO> resultHandler,
		@Param("changeIds") List<DocumentVersionId> changeIds);

	/**
	 * The EXISTS subquery picks folder_version rows whose document_version row has a change id in
	 * the batch; document_version itself is not touched.
	 */
	@Delete({"<script>",
		"DELETE FROM folder_version fv",
		"WHERE EXISTS (SELECT 1 FROM document_version dv WHERE dv.id = fv.id",
		"    AND dv.change_id IN " +
			"(<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
		")",
		"</script>"})
	public void deleteIntroducedByChanges(@Param("ids") List<DocumentVersionId> ids);

}
