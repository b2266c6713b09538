package de.braretix.drive.persistence.folder;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultType;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.session.ResultHandler;

@Mapper
public interface SubFolderMapper {

	@Select({
			"<script>",
			"SELECT * FROM sub_folder",
			"WHERE parent_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
			"</script>"
	})
	@Results({
			@Result(column = "parent_id", property = "key", javaType = DocumentVersionId.class),
			@Result(column = "child_id", property = "value", javaType = DocumentVersionId.class)
	})
	@ResultType(Map.class)
	void getSubFoldersByIds(
			ResultHandler<Map<String, Object>> resultHandler,
			@Param("ids") List<DocumentVersionId> ids);

	/**
	 * Inserts the relation between the parent and child document versions.
	 * <p>This method does not verify or check the input in any way.
	 *
	 * @param parent the parent folder version.
	 * @param child  the child folder version.
	 */
	@Insert({
			"INSERT INTO sub_folder(parent_id, child_id)",
			"VALUES (#{parent}, #{child})"})
	void insertFolderSubFolders(
			@Param("parent") DocumentVersionId parent,
			@Param("child") DocumentVersionId child);

	@Select({
			"<script>",
			"SELECT child_id, parent_id FROM (",
			"   SELECT s.child_id, s.parent_id,",
			"   RANK() OVER (PARTITION BY s.child_id ORDER BY c.version DESC) AS rank",
			"   FROM sub_folder s JOIN document_version v ON s.parent_id = v.id JOIN change c ON v.change_id = c.folder_version_id",
			"   WHERE s.child_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
			") ranked WHERE RANK = 1",
			"</script>"
	})
	@Results({
			@Result(column = "child_id", property = "key", javaType = DocumentVersionId.class),
			@Result(column = "parent_id", property = "value", javaType = DocumentVersionId.class)
	})
	@ResultType(Map.class)
	void getCurrentParentsOfDocumentVersions(ResultHandler<Map<String, Object>> resultHandler, @Param("ids") List<DocumentVersionId> ids);

	/**
	 * Deletes a list of all relationship by specified child ids.
	 *
	 * @param ids to delete.
	 */
	@Delete({
			"<script>",
			"DELETE FROM sub_folder",
			"WHERE child_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
			"</script>"
	})
	void deleteByChildIds(
			@Param("ids") List<? extends DocumentVersionId> ids);

	/**
	 * Deletes the relation between one parent and one child document version.
	 *
	 * @param parent the parent folder version.
	 * @param child  the child version.
	 */
	@Delete("DELETE FROM sub_folder WHERE parent_id = #{parent} AND child_id = #{child}")
	void deleteRelation(
			@Param("parent") DocumentVersionId parent,
			@Param("child") DocumentVersionId child);

	@Delete({
			"<script>",
			"DELETE FROM sub_folder",
			"WHERE EXISTS (SELECT 1 FROM document_version",
			"    WHERE id = sub_folder.parent_id",
			"    AND change_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
			")",
			"</script>"
	})
	void deleteByParentIntroducedInChange(@Param("ids") List<DocumentVersionId> ids);

	@Select({
			"<script>",
			"WITH <if test=\"_databaseId == 'POSTGRES'\">RECURSIVE</if>",
			"all_children (child_id) AS (",
			"SELECT child_id",
			"FROM sub_folder",
			"WHERE parent_id = #{id}",
			"UNION ALL",
			"SELECT sf.child_id",
			"FROM sub_folder sf",
			"JOIN all_children ac ON sf.parent_id = ac.child_id",
			"WHERE parent_id = ac.child_id)",
			"SELECT d.id as document_id, child_id ",
			"FROM all_children",
			"JOIN document d ON d.last_version_id = child_id",
			"</script>"
	})
	@Results({
			@Result(column = "document_id", property = "key", javaType = DocumentId.class),
			@Result(column = "child_id", property = "value", javaType = DocumentVersionId.class)
	})
	@ResultType(Map.class)
	void getAllChildrenRecursive(ResultHandler<Map<String, Object>> resultHandler, DocumentVersionId id);

	/**
	 * Used to insert the relations between document versions that were inserted in one change.
	 *
	 * @param changeId the change id.
	 */
	@Insert({
			"INSERT INTO sub_folder",
			"(parent_id, child_id)",
			"SELECT change_id as parent_id, id as child_id",
			"   FROM document_version",
			"   WHERE change_id = #{changeId}",
			"   AND change_id != id"
	})
	void insertParentRelationshipForDocumentsInChange(
			DocumentVersionId changeId);

	/**
	 * Moves all sub folder entries pointing to {@code currentChange} to {@code targetChange}.
	 *
	 * @param currentChange the current parent for all documents listing the sub folder.
	 * @param targetChange  the target parent to surpass the current versions.
	 */
	@Update({
			"UPDATE sub_folder",
			"SET parent_id = #{targetChange}",
			"WHERE parent_id = #{currentChange}"
	})
	void updateParentRelationshipForChange(
			@Param("currentChange") DocumentVersionId currentChange,
			@Param("targetChange") DocumentVersionId targetChange);

	@Delete("DELETE FROM sub_folder WHERE child_id IN (SELECT id FROM document_version dv JOIN change c on c.folder_version_id = dv.change_id WHERE c.item_id = #{itemId}) OR parent_id IN (SELECT id FROM document_version dv JOIN change c on c.folder_version_id = dv.change_id WHERE c.item_id = #{itemId}) ")
	void deleteAllForItem(ItemId itemId);
}
