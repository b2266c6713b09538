/*
 * MyBatis mapper over the document_version table, with each statement written as annotated SQL.
 * Most reads do not return a value; they pass each row to a ResultHandler, either as a two-entry
 * map under "key" and "value" or as a single id, and the caller assembles the result. List
 * parameters are expanded by a foreach into an IN list with one bind parameter per id. Changes are
 * identified by folder version ids: change_id and first_published_change_id hold DocumentVersionId
 * values and are joined against change.folder_version_id.
 */
package de.braretix.drive.persistence.document;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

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
@ParametersAreNonnullByDefault
public interface DocumentVersionMapper {

    /**
     * Each #{_x} reads the underscore-prefixed property of the create model, so a version can
     * already carry a first published change when it is inserted.
     */
    @Insert({"INSERT INTO document_version(id, document_id, version, name, change_id, first_published_change_id, owner, change_date)",
             "VALUES (#{_id}, #{_documentId}, #{_version}, #{_name}, #{_changeId}, #{_firstPublishedChangeId}, #{_owner}, #{_changeDate})"})
    void insertDocumentVersion(DocumentVersionCreateModel<?> fileVersion);

    /**
     * Sends one map per existing version, with the version id under "key" and its document id
     * under "value"; ids with no row produce nothing.
     */
    @ResultType(Map.class)
    @Results({@Result(property = "key", column = "id", javaType = DocumentVersionId.class),
              @Result(property = "value", column = "document_id", javaType = DocumentId.class)})
    @Select({"<script>",
             "SELECT id, document_id FROM document_version WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
             "</script>"})
    void getDocumentIdsByDocument(ResultHandler<Map<String, Object>> resultHandler, @Param("ids") List<DocumentVersionId> ids);

    @Delete({"<script>",
             "DELETE FROM document_version WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
             "</script>"})
    void deleteByIds(@Param("ids") List<DocumentVersionId> ids);

    /**
     * Keyed by the change that introduced a version, so one change id can reach the handler
     * several times, once for each version it introduced.
     */
    @ResultType(Map.class)
    @Results({@Result(property = "key", column = "change_id", javaType = DocumentVersionId.class),
              @Result(property = "value", column = "id", javaType = DocumentVersionId.class)})
    @Select({"<script>",
             "SELECT change_id, id FROM document_version",
             "WHERE change_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
             "</script>"})
    void getNewDocumentsForChange(ResultHandler<Map<String, Object>> resultHandler, @Param("ids") List<DocumentVersionId> ids);

    /**
     * Like getNewDocumentsForChange but matches on first_published_change_id, so only versions
     * already marked as published by one of the given changes are returned.
     */
    @ResultType(Map.class)
    @Results({@Result(property = "key", column = "first_published_change_id", javaType = DocumentVersionId.class),
              @Result(property = "value", column = "id", javaType = DocumentVersionId.class)})
    @Select({"<script>",
             "SELECT first_published_change_id, id FROM document_version",
             "WHERE first_published_change_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
             "</script>"})
    void getPublishedDocumentsForChange(ResultHandler<Map<String, Object>> resultHandler, @Param("ids") List<DocumentVersionId> ids);

    /**
     * Versions whose first_published_change_id is NULL are filtered out, so a requested id that
     * never reaches the handler is either unknown or not yet published.
     */
    @ResultType(Map.class)
    @Results({@Result(property = "key", column = "id", javaType = DocumentVersionId.class),
              @Result(property = "value", column = "first_published_change_id", javaType = DocumentVersionId.class)})
    @Select({"<script>",
             "SELECT id, first_published_change_id FROM document_version",
             "WHERE first_published_change_id IS NOT NULL",
             "AND id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
             "</script>"})
    void getFirstPublishedChangesForDocuments(ResultHandler<Map<String, Object>> resultHandler, @Param("ids") List<DocumentVersionId> ids);

    /**
     * The CTE r starts with each requested version as its own ancestor (parent_id = child_id) and
     * climbs sub_folder edges, adding one row per ancestor. Published changes attached to any of
     * those ancestors are ranked by change version, and rank 1 is kept. Example: D sits in folder
     * F, which sits in root R, so r holds (D,D), (F,D) and (R,D); if published changes exist on F
     * at version 3 and on R at version 5, D maps to F. The RECURSIVE keyword is emitted only when
     * the database id is POSTGRES.
     */
    @ResultType(Map.class)
    @Results({@Result(property = "key", column = "document_version_id", javaType = DocumentVersionId.class),
              @Result(property = "value", column = "change_id", javaType = DocumentVersionId.class)})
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
    void getFirstPublishedChangesForDocumentsRecursive(ResultHandler<Map<String, Object>> resultHandler,
                                                       @Param("ids") List<DocumentVersionId> ids);

    /**
     * Overwrites the published marker of one version; the parameter names must match the #{}
     * placeholders.
     */
    @Update({"UPDATE document_version SET",
             "  first_published_change_id = #{changeId}",
             "WHERE id = #{documentVersionId}"})
    void setFirstPublishedChange(@Param("documentVersionId") DocumentVersionId fileVersionId,
                                 @Param("changeId") DocumentVersionId changeId);

    /**
     * Resets every listed version to unpublished, after which getFirstPublishedChangesForDocuments
     * no longer reports it.
     */
    @Update({"<script>",
             "UPDATE document_version SET",
             "  first_published_change_id = NULL",
             "WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
             "</script>"})
    void deletePublishedChange(@Param("ids") List<DocumentVersionId> ids);

    /**
     * For each document, ranks its versions by version number in descending order and keeps rank
     * 1, then reports the item of that version's change. Because the join is inner, versions whose
     * change_id has no change row are dropped before ranking.
     */
    @ResultType(Map.class)
    @Results({@Result(property = "key", column = "document_id", javaType = DocumentId.class),
              @Result(property = "value", column = "item_id", javaType = ItemId.class)})
    @Select({"<script>",
             "SELECT document_id, item_id FROM (",
             "   SELECT v.document_id, c.item_id, rank() OVER (PARTITION BY v.document_id ORDER BY v.version DESC) AS rank",
             "   FROM document_version v",
             "   JOIN change c ON c.folder_version_id = v.change_id",
             "   WHERE v.document_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
             ") t",
             "WHERE rank = 1",
             "</script>"})
    void getItemIdsOfDocument(ResultHandler<Map<String, Object>> resultHandler, @Param("ids") List<DocumentId> ids);

    /**
     * Reports the item owning each version's change; versions with no matching change row are left
     * out.
     */
    @ResultType(Map.class)
    @Results({@Result(property = "key", column = "id", javaType = DocumentVersionId.class),
              @Result(property = "value", column = "item_id", javaType = ItemId.class)})
    @Select({"<script>",
             "SELECT v.id, c.item_id",
             "FROM document_version v",
             "JOIN change c ON c.folder_version_id = v.change_id",
             "WHERE v.id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
             "</script>"})
    void getItemIdsOfDocumentVersions(ResultHandler<Map<String, Object>> resultHandler, @Param("ids") List<DocumentVersionId> ids);

    /**
     * For the given documents, every version not in newestVersions gets targetChange as both its
     * change and its first published change. Example: document X has versions v1, v2 and v3, and
     * newestVersions holds v3, so v1 and v2 move and v3 keeps its values.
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
     * Removes every version introduced by the listed changes, which is the same rows
     * getNewDocumentsForChange would report.
     */
    @Delete({"<script>",
             "DELETE FROM document_version ",
             "WHERE change_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
             "</script>"})
    void deleteIntroducedByChanges(@Param("ids") List<DocumentVersionId> ids);

    /**
     * Same reassignment as moveOtherVersionsToTargetChange, but the versions to move are named
     * directly.
     */
    @Update({"<script>",
             "UPDATE document_version",
             "SET change_id = #{targetChange}, first_published_change_id = #{targetChange}",
             "WHERE id IN (<foreach collection='documentVersions' item='i' separator=','>#{i}</foreach>)",
             "</script>"})
    void moveVersionsToTargetChange(
            @Param("documentVersions") List<DocumentVersionId> documentVersions,
            @Param("targetChange") DocumentVersionId targetChange);

    /**
     * One document id is sent per matching version row, so a document with several matching
     * versions reaches the handler more than once.
     */
    @ResultType(DocumentId.class)
    @Select({"<script>",
             "SELECT document_id",
             "FROM document_version d",
             "JOIN change c ON c.folder_version_id = d.change_id",
             "WHERE d.change_id != id AND d.change_id IN (<foreach collection='changeIds' item='i' separator=','>#{i}</foreach>)",
             "</script>"})
    void getDocumentsByChangeIds(ResultHandler<DocumentId> resultHandler, @Param("changeIds") List<? extends DocumentVersionId> changeIds);

    /**
     * Returned as a Set, so each version id appears once even if several join rows match.
     */
    @Nonnull
    @Select("SELECT id FROM document_version dv JOIN change c ON c.folder_version_id = dv.change_id WHERE c.item_id = #{itemId}")
    Set<DocumentVersionId> getAllDocumentsForItem(ItemId itemId);

}
