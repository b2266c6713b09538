/*
 * MyBatis mapper for the sub_folder table, which links a parent document version to its child
 * folder versions. It reads links in either direction, inserts one link at a time, and deletes
 * links by child or by the change that introduced the parent. Row handlers receive key/value maps,
 * so callers can collect pairs as they stream.
 */
package de.braretix.drive.persistence.folder;

import de.braretix.drive.common.document.model.DocumentVersionId;

import java.util.List;
import java.util.Map;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultType;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.session.ResultHandler;

@ParametersAreNonnullByDefault
@Mapper
public interface SubFolderMapper {
  /**
   * Streams one row per link whose parent is in ids. The key is the parent and the value is the
   * child, so a parent with three children yields three rows. The ids list must not be empty,
   * because the generated IN () clause is not valid SQL.
   */
  @Select({
      "<script>",
      "SELECT * FROM sub_folder",
      "WHERE parent_id IN (<foreach collection='ids' item='i' separator=','>"
          + "#{i}</foreach>)",
      "</script>"})
  @Results({
      @Result(column = "parent_id", property = "key", javaType = DocumentVersionId.class),
      @Result(column = "child_id", property = "value", javaType = DocumentVersionId.class) })
  @ResultType(Map.class)
  void getSubFoldersByIds(ResultHandler<Map<String, Object>> subFoldersConsumer,
      @Param("ids") List<DocumentVersionId> ids);

  /**
   * Adds a single parent/child link and does not check for an existing one, so a link can end up
   * stored twice.
   */
  @Insert({ "INSERT INTO sub_folder(parent_id, child_id)", "VALUES (#{parent}, #{child})" })
  void insertFolderSubFolders(@Param("parent") DocumentVersionId parent,
      @Param("child") DocumentVersionId child);

  /**
   * For each child, ranks its parent links by the version of the parent's change and keeps rank 1,
   * so the newest parent wins. For example, a child under parents from changes at version 2 and
   * version 5 yields only the version 5 parent. RANK gives equal versions the same rank, so a tie
   * returns several rows for one child. When filterPublicOnly is true, unpublished parent versions
   * are dropped before ranking, so the result is the newest published parent.
   */
  @Select({ "<script>", "SELECT child_id, parent_id FROM (",
      "   SELECT s.child_id, s.parent_id,",
      "   RANK() OVER (PARTITION BY s.child_id ORDER BY c.version DESC) AS rank",
      "   FROM sub_folder s JOIN document_version v ON s.parent_id " +
          "= v.id JOIN change c ON v.change_id = c.folder_version_id",
      "   WHERE s.child_id IN (<foreach collection='ids' item='i' separator=','>"
          + "#{i}</foreach>)",
      "   <if test=\"filterPublicOnly\">" +
          "AND v.first_published_change_id IS NOT NULL</if>",
      ") ranked WHERE RANK = 1",
      "</script>" })
  @Results({
      // The key and value are reversed here compared with getSubFoldersByIds: the child is the key
      // and the parent is the value.
      @Result(column = "child_id", property = "key", javaType = DocumentVersionId.class),
      @Result(column = "parent_id", property = "value", javaType = DocumentVersionId.class) })
  @ResultType(Map.class)
  void getCurrentParentsOfDocumentVersions(
      ResultHandler<Map<String, Object>> resultHandler,
      @Param("ids") List<DocumentVersionId> documentVersionIds,
      @Param("filterPublicOnly") boolean filterPublicOnly);

  /**
   * Removes every link in which any of the given ids is the child, whatever the parent.
   */
  @Delete({
      "<script>",
      "DELETE FROM sub_folder",
      "WHERE child_id IN (<foreach collection='ids' item='i' separator=','>"
          + "#{i}</foreach>)",
      "</script>" })
  void deleteByChildIds(@Param("ids") List<DocumentVersionId> documentVersionIds);

  /**
   * Deletes the links whose parent document_version row has its change_id in the list, using a
   * correlated EXISTS on sub_folder.parent_id.
   */
  @Delete({
      "<script>",
      "DELETE FROM sub_folder",
      "WHERE EXISTS (SELECT 1 FROM document_version",
      "    WHERE id = sub_folder.parent_id",
      "    AND change_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      ")",
      "</script>" })
  void deleteByParentIntroducedInChange(@Param("ids") List<DocumentVersionId> changeIds);
}
