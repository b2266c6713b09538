package de.braretix.drive.persistence.document;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;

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
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.session.ResultHandler;

/**
 * Mapper for Document Versions
 */
@Mapper
@ParametersAreNonnullByDefault
public interface DocumentVersionMapper {

    /**
     * Inserts a new version of a document
     * @param aDocumentVersion the document version to insert
     */
    @Insert({
        "INSERT INTO document_version(id, document_id, version, name, change_id, first_published_change_id, owner, change_date)",
        "VALUES (#{_id}, #{_documentId}, #{_version}, #{_name}, #{_changeId}, #{_firstPublishedChangeId}, #{_owner}, #{_changeDate})"
    })
    void insertDocumentVersion(DocumentVersionCreateModel<?> aDocumentVersion);

    /**
     * Maps each given document version to the document it is based on
     * @param aVersionIds the document versions to retrieve documents for
     * @param aDocuments the callback to return the documents per versions to
     */
    @Select({
        "<script>",
        "SELECT id, document_id FROM document_version WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
        "</script>"
    })
    @Results({
        // Each row reaches the handler as a Map with the entries "key" and "value", here version
        // id and document id. Requested ids with no row produce no callback.
        @Result(column = "id", property = "key", javaType = DocumentVersionId.class),
        @Result(column = "document_id", property = "value", javaType = DocumentId.class)
    })
    @ResultType(Map.class)
    void getDocumentIdsByDocument(ResultHandler<Map<String, Object>> aDocuments, @Param("ids") List<DocumentVersionId> aVersionIds);

    /**
     * Deletes the document versions with the given ids
     * @param aDocumentIds the document version ids to delete
     */
    @Delete({
        "<script>",
        "DELETE FROM document_version WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
            "</script>"
    })
    void deleteByIds(@Param("ids") List<DocumentVersionId> aDocumentIds);

    /**
     * Selects the new document versions introduced by a particular change
     * @param aDocumentsCallback the callback to provide the documents introduced with
     * @param aChanges the changes to retrieve introduced documents for
     */
    @Select({
        "<script>",
        "SELECT change_id, id FROM document_version",
        "WHERE change_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
        "</script>"
    })
    @Results({
        // Keyed by change rather than by version: one change can introduce many versions, so the
        // same key repeats across rows.
        @Result(column = "change_id", property = "key", javaType = DocumentVersionId.class),
        @Result(column = "id", property = "value", javaType = DocumentVersionId.class)
    })
    @ResultType(Map.class)
    void getNewDocumentsForChange(ResultHandler<Map<String, Object>> aDocumentsCallback,
                                  @Param("ids") List<DocumentVersionId> aChanges);


    /**
     * Selects those document versions published by a particular change
     * @param aDocumentsCallback the callback to provide the documents published with
     * @param aDocumentVersions the changes to retrieve published documents for
     */
    @Select({
        "<script>",
        "SELECT first_published_change_id, id FROM document_version",
        "WHERE first_published_change_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
        "</script>"
    })
    @Results({
        // Rows with a NULL first_published_change_id never satisfy IN, so versions not yet
        // published are returned for no change at all.
        @Result(column = "first_published_change_id", property = "key", javaType = DocumentVersionId.class),
        @Result(column = "id", property = "value", javaType = DocumentVersionId.class)
    })
    @ResultType(Map.class)
    void getPublishedDocumentsForChange(ResultHandler<Map<String, Object>> aDocumentsCallback,
        @Param("ids") List<DocumentVersionId> aDocumentVersions);

    /**
     * Selects for the given document versions whether they have already been published
     * @param aDocumentsCallback the callback to receive document versions and their first published changes
     * @param aDocumentVersions the document versions to retrieve publication status for
     */
    @Select({
        "<script>",
        "SELECT id, first_published_change_id FROM document_version",
        "WHERE first_published_change_id IS NOT NULL",
        "AND id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
        "</script>"
    })
    @Results({
        // The NULL filter drops unpublished versions, so callers see them missing instead of
        // receiving a null value.
        @Result(column = "id", property = "key", javaType = DocumentVersionId.class),
        @Result(column = "first_published_change_id", property = "value", javaType = DocumentVersionId.class)
    })
    @ResultType(Map.class)
    void getFirstPublishedChangesForDocuments(ResultHandler<Map<String,Object>> aDocumentsCallback,
        @Param("ids") List<DocumentVersionId> aDocumentVersions);

    /**
     * Selects for the given document versions the change id of the first published folder version
     * @param aDocumentsCallback the callback to receive document versions and their first published folder change
     * @param aDocumentVersions the document versions to retrieve publication status for
     */
    @Select({
        "<script>",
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
        "</script>"
    })
    @Results({
        // r pairs each requested version with itself and, through sub_folder, with every ancestor
        // folder. Joined changes are kept only if published. They are ranked by change version
        // ascending, so rank 1 is the earliest. For example, a version in F1 inside F2, with
        // published changes at version 3 on F1 and version 5 on F2, yields F1's change. Changes of
        // equal version both rank 1 and give several rows for one version. RECURSIVE is emitted
        // only for the POSTGRES database id. The id list is bound twice per statement.
        @Result(column = "document_version_id", property = "key", javaType = DocumentVersionId.class),
        @Result(column = "change_id", property = "value", javaType = DocumentVersionId.class)
    })
    @ResultType(Map.class)
    void getFirstPublishedChangesForDocumentsRecursive(ResultHandler<Map<String,Object>> aDocumentsCallback,
                                                       @Param("ids") List<DocumentVersionId> aDocumentVersions);

    /**
     * Sets the first published change on the given document version
     * @param aDocumentVersionId the id of the document version to update
     * @param aFirstPublishedChangeId the first published change id to set
     */
    @Update({
        "UPDATE document_version SET",
        "  first_published_change_id = #{changeId}",
        "WHERE id = #{documentVersionId}"
    })
    void setFirstPublishedChange(@Param("documentVersionId") DocumentVersionId aDocumentVersionId,
                                 @Param("changeId") DocumentVersionId aFirstPublishedChangeId);

    /**
     * Resets the first published change for the given document versions
     * @param aDocumentVersions the document version to drop the published change from
     */
    @Update({
        "<script>",
        "UPDATE document_version SET",
        "  first_published_change_id = NULL",
            "WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
            "</script>"
    })
    void deletePublishedChange(@Param("ids") List<DocumentVersionId> aDocumentVersions);

    /**
     * Returns the item ids of the given documents
     */
    @Select({
        "<script>",
        "SELECT document_id, item_id FROM (",
        "   SELECT v.document_id, c.item_id, rank() OVER (PARTITION BY v.document_id ORDER BY v.version DESC) AS rank",
        "   FROM document_version v",
        "   JOIN change c ON c.folder_version_id = v.change_id",
        "   WHERE v.document_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
        ") t",
        "WHERE rank = 1",
        "</script>"
    })
    @Results({
        // Ranking by version descending keeps, per document, the item of its newest version's
        // change. For example, versions 1 and 4 give version 4's item. A version whose change_id
        // matches no change row drops out through the inner join, and two rows of equal version
        // both rank 1.
        @Result(column = "document_id", property = "key", javaType = DocumentId.class),
        @Result(column = "item_id", property = "value", javaType = ItemId.class)
    })
    @ResultType(Map.class)
    void getItemIdsOfDocument(ResultHandler<Map<String, Object>> aItemIdsCallback, @Param("ids") List<DocumentId> aDocuments);

    /**
     * Returns the item ids of the given document versions
     */
    @Select({
        "<script>",
        "SELECT v.id, c.item_id",
        "FROM document_version v",
        "JOIN change c ON c.folder_version_id = v.change_id",
        "WHERE v.id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
        "</script>"
    })
    @Results({
        // Inner join: versions whose change_id matches no change.folder_version_id are left out of
        // the result.
        @Result(column = "id", property = "key", javaType = DocumentVersionId.class),
        @Result(column = "item_id", property = "value", javaType = ItemId.class)
    })
    @ResultType(Map.class)
    void getItemIdsOfDocumentVersions(ResultHandler<Map<String, Object>> aItemIdsCallback, @Param("ids") List<DocumentVersionId> aDocuments);

    /**
     * Force the documents belonging to the given changes to refer to the target change id instead
     * @param aDocumentVersionIds the ids of the document versions that should be updated
     * @param aIntermediateChanges the ids of the change that should be touched
     * @param aTargetChange the change id all document versions should point to afterwards
     */
    @Update({
        "<script>",
        "UPDATE document_version",
        "SET change_id = #{targetChange}, first_published_change_id = #{targetChange}",
        "WHERE id IN (<foreach collection='documentVersionIds' item='i' separator=','>#{i}</foreach>)",
        "AND change_id IN (<foreach collection='intermediateChanges' item='i' separator=','>#{i}</foreach>)",
        "</script>"
    })
    void rewriteChangeIdToTargetChange(@Param("documentVersionIds") List<DocumentVersionId> aDocumentVersionIds,
                                       @Param("intermediateChanges") List<DocumentVersionId> aIntermediateChanges,
                                       @Param("targetChange") DocumentVersionId aTargetChange);

    /**
     * Deletes all document versions introduced by the given change ids.
     * @param aChangeIds the changes to delete the document versions of
     */
    @Delete({
        "<script>",
        "DELETE FROM document_version ",
        "WHERE change_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
        "</script>"
    })
    void deleteIntroducedByChanges(@Param("ids") List<DocumentVersionId> aChangeIds);
}
