/*
 * MyBatis SQL for the document_version table and its joins to change and sub_folder. Reads pass
 * rows to a ResultHandler as maps with "key" and "value" entries, or as bare ids, and the DAO
 * layer builds the maps, multimaps and sets it returns. Queries take their ids as lists that are
 * expanded into IN clauses by foreach. Writes cover inserting a version, re-pointing change_id and
 * first_published_change_id, clearing the first published change, and deleting by id, change or
 * item.
 */
package de.braretix.drive.persistence.document;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;

import java.util.List;
import java.util.Map;
import java.util.Set;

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
public interface DocumentVersionMapper {
  /**
   * Parameters bind by name to the model's underscore fields, so renaming a field there breaks
   * this statement.
   */
  @Insert({"INSERT INTO document_version(id, document_id, version, name, change_id, "
      + "first_published_change_id, owner, change_date)",
      "VALUES (#{_id}, #{_documentId}, #{_version}, #{_name}, #{_changeId}, "
          + "#{_firstPublishedChangeId}, #{_owner}, #{_changeDate})"})
  void insertDocumentVersion(DocumentVersionCreateModel<?> documentVersionCreateModel);

  /**
   * Looks up by version id and returns each version with its document id; unknown ids produce no
   * row.
   */
  @Select({"<script>",
      "SELECT id, document_id FROM document_version "
          + "WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "</script>"})
  @Results({
      @Result(column = "id", property = "key", javaType = DocumentVersionId.class),
      @Result(column = "document_id", property = "value", javaType = DocumentId.class)
  })
  @ResultType(Map.class)
  void getDocumentIdsByDocument(ResultHandler<Map<String, Object>> handler,
      @Param("ids") List<DocumentVersionId> ids);

  /**
   * Removes exactly the listed version rows.
   */
  @Delete({"<script>",
      "DELETE FROM document_version WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "</script>"})
  void deleteByIds(@Param("ids") List<DocumentVersionId> ids);

  /**
   * Every version whose change_id is in the list is returned, including a change's own row where
   * id equals change_id.
   */
  @Select({"<script>",
      "SELECT change_id, id FROM document_version",
      "WHERE change_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "</script>"})
  @Results({
      @Result(column = "change_id", property = "key", javaType = DocumentVersionId.class),
      @Result(column = "id", property = "value", javaType = DocumentVersionId.class)
  })
  @ResultType(Map.class)
  void getNewDocumentsForChange(ResultHandler<Map<String, Object>> handler,
      @Param("ids") List<DocumentVersionId> ids);

  /**
   * The inverse of the first-published lookup: for each change, the versions first published in
   * it.
   */
  @Select({"<script>",
      "SELECT first_published_change_id, id FROM document_version",
      "WHERE first_published_change_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "</script>"})
  @Results({
      @Result(column = "first_published_change_id", property = "key", javaType = DocumentVersionId.class),
      @Result(column = "id", property = "value", javaType = DocumentVersionId.class)
  })
  @ResultType(Map.class)
  void getPublishedDocumentsForChange(ResultHandler<Map<String, Object>> handler,
      @Param("ids") List<DocumentVersionId> ids);

  /**
   * Versions whose first_published_change_id is NULL are filtered out, so they are absent from the
   * result.
   */
  @Select({"<script>",
      "SELECT id, first_published_change_id FROM document_version",
      "WHERE first_published_change_id IS NOT NULL",
      "AND id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "</script>"})
  @Results({
      @Result(column = "id", property = "key", javaType = DocumentVersionId.class),
      @Result(column = "first_published_change_id", property = "value", javaType = DocumentVersionId.class)
  })
  @ResultType(Map.class)
  void getFirstPublishedChangesForDocuments(ResultHandler<Map<String, Object>> handler,
      @Param("ids") List<DocumentVersionId> ids);

  /**
   * The CTE r starts with each requested id paired with itself, then repeatedly replaces parent_id
   * with that folder's parent from sub_folder while keeping child_id. This yields the version plus
   * every ancestor. Ancestors with a published change are ranked by change version, and rank 1 is
   * kept. Example: a version in folder F inside G, where F's published change has version 5 and
   * G's has version 2, maps to G's change. RECURSIVE is emitted only for POSTGRES.
   */
  @Select({"<script>",
      "WITH <if test=\"_databaseId == 'POSTGRES'\">RECURSIVE</if>",
      "r(parent_id, child_id) AS (",
      "  SELECT id parent_id, id child_id FROM document_version",
      "  WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "UNION ALL",
      "  SELECT p.parent_id, r.child_id",
      "  FROM sub_folder p",
      "  JOIN r ON p.child_id = r.parent_id",
      ")",
      "SELECT document_version_id, change_id FROM (",
      "  SELECT r.child_id as document_version_id, c.folder_version_id as change_id, ",
      "    RANK() OVER (PARTITION BY r.child_id ORDER BY c.version ASC) AS rank",
      "  FROM r JOIN change c ON r.parent_id = c.folder_version_id AND c.first_published_date IS NOT NULL",
      "  WHERE r.child_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      ") dc",
      "WHERE dc.rank = 1",
      "</script>"})
  @Results({
      // Versions with no published change on themselves or any ancestor produce no row.
      @Result(column = "document_version_id", property = "key", javaType = DocumentVersionId.class),
      @Result(column = "change_id", property = "value", javaType = DocumentVersionId.class)
  })
  @ResultType(Map.class)
  void getFirstPublishedChangesForDocumentsRecursive(ResultHandler<Map<String, Object>> handler,
      @Param("ids") List<DocumentVersionId> ids);

  /**
   * Updates a single row; the DAO calls this once per map entry.
   */
  @Update({"UPDATE document_version SET",
      "  first_published_change_id = #{changeId}",
      "WHERE id = #{documentVersionId}"})
  void setFirstPublishedChange(@Param("documentVersionId") DocumentVersionId versionId,
      @Param("changeId") DocumentVersionId publishedAt);

  /**
   * Sets first_published_change_id to NULL for the listed versions and leaves change_id unchanged.
   */
  @Update({"<script>",
      "UPDATE document_version SET",
      "  first_published_change_id = NULL",
      "WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "</script>"})
  void deletePublishedChange(@Param("ids") List<DocumentVersionId> ids);

  /**
   * For each document, ranks its versions by version number descending and keeps rank 1, returning
   * the item of that version's change. Example: versions 1 and 2 in changes of items A and B map
   * to B. Versions whose change_id has no change row do not take part.
   */
  @Select({"<script>",
      "SELECT document_id, item_id FROM (",
      "   SELECT v.document_id, c.item_id, rank() OVER (PARTITION BY v.document_id ORDER BY v.version DESC) AS rank",
      "   FROM document_version v",
      "   JOIN change c ON c.folder_version_id = v.change_id",
      "   WHERE v.document_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      ") t",
      "WHERE rank = 1",
      "</script>"})
  @Results({
      @Result(column = "document_id", property = "key", javaType = DocumentId.class),
      @Result(column = "item_id", property = "value", javaType = ItemId.class)
  })
  @ResultType(Map.class)
  void getItemIdsOfDocument(ResultHandler<Map<String, Object>> handler, @Param("ids") List<DocumentId> ids);

  /**
   * Each listed version maps to the item of its own change; versions without a matching change row
   * are absent.
   */
  @Select({"<script>",
      "SELECT v.id, c.item_id",
      "FROM document_version v",
      "JOIN change c ON c.folder_version_id = v.change_id",
      "WHERE v.id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "</script>"})
  @Results({
      @Result(column = "id", property = "key", javaType = DocumentVersionId.class),
      @Result(column = "item_id", property = "value", javaType = ItemId.class)
  })
  @ResultType(Map.class)
  void getItemIdsOfDocumentVersions(ResultHandler<Map<String, Object>> handler,
      @Param("ids") List<DocumentVersionId> ids);

  /**
   * Every version of the listed documents except those in newestVersions gets both change_id and
   * first_published_change_id set to the target change.
   */
  @Update({"<script>",
      "UPDATE document_version",
      "SET change_id = #{targetChange}, first_published_change_id = #{targetChange}",
      "WHERE id NOT IN (<foreach collection='newestVersions' item='i' separator=','>#{i}</foreach>)",
      "AND document_id IN (<foreach collection='documents' item='i' separator=','>#{i}</foreach>)",
      "</script>"})
  void moveOtherVersionsToTargetChange(@Param("newestVersions") List<DocumentVersionId> newestVersions,
      @Param("documents") List<DocumentId> documents,
      @Param("targetChange") DocumentVersionId targetChange);

  /**
   * Removes every version whose change_id is listed, including any row that is its own change.
   */
  @Delete({"<script>",
      "DELETE FROM document_version ",
      "WHERE change_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "</script>"})
  void deleteIntroducedByChanges(@Param("ids") List<DocumentVersionId> ids);

  /**
   * Applies to the listed versions regardless of their current change, setting both columns to the
   * target change.
   */
  @Update({"<script>",
      "UPDATE document_version",
      "SET change_id = #{targetChange}, first_published_change_id = #{targetChange}",
      "WHERE id IN (<foreach collection='documentVersions' item='i' separator=','>#{i}</foreach>)",
      "</script>"})
  void moveVersionsToTargetChange(@Param("documentVersions") List<DocumentVersionId> documentVersions,
      @Param("targetChange") DocumentVersionId targetChange);

  /**
   * Unlike moveVersionsToTargetChange, only rows whose current change_id is among
   * intermediateChanges are rewritten; other listed versions keep their values.
   */
  @Update({"<script>",
      "UPDATE document_version",
      "SET change_id = #{targetChange}, first_published_change_id = #{targetChange}",
      "WHERE id IN (<foreach collection='documentVersionIds' item='i' separator=','>#{i}</foreach>)",
      "AND change_id IN (<foreach collection='intermediateChanges' item='i' separator=','>#{i}</foreach>)",
      "</script>"})
  void rewriteChangeIdToTargetChange(@Param("documentVersionIds") List<DocumentVersionId> documentVersionIds,
      @Param("intermediateChanges") List<DocumentVersionId> intermediateChanges,
      @Param("targetChange") DocumentVersionId targetChange);

  /**
   * change_id != id skips versions that are their own change. The join keeps only versions whose
   * change has a change row. Each match emits one document id, so a document can appear several
   * times.
   */
  @Select({"<script>",
      "SELECT document_id",
      "FROM document_version d",
      "JOIN change c ON c.folder_version_id = d.change_id",
      "WHERE d.change_id != id AND d.change_id IN (<foreach collection='changeIds' item='i' separator=','>#{i}</foreach>)",
      "</script>"})
  @ResultType(DocumentId.class)
  void getDocumentsByChangeIds(ResultHandler<DocumentId> resultHandler, @Param("changeIds") List<? extends DocumentVersionId> changeIds);

  /**
   * Returns the ids of all versions whose change belongs to the item; the Set result collapses
   * duplicates.
   */
  @Select("SELECT id FROM document_version dv JOIN change c ON c.folder_version_id = dv.change_id WHERE c.item_id = #{itemId}")
  Set<DocumentVersionId> getAllDocumentsForItem(ItemId itemId);

  /**
   * Deletes every version attached to any change of the item, including the rows that act as those
   * changes.
   */
  @Delete(
      "DELETE FROM document_version where change_id in (SELECT folder_version_id from change c where c.item_id = #{itemId})")
  void deleteAllVersionsForItem(ItemId itemId);
}
