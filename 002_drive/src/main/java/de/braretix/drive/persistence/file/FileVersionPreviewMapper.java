/*
 * MyBatis mapper for the file_version_preview table, which links a storage id to a preview id and
 * a preview status. Rows are inserted per storage id and later updated by storage id. They are
 * read in batches by storage id, by preview id or by file version id, with each row pushed into a
 * ResultHandler. Rows go away either by an explicit storage id list or when no file_version row
 * uses their storage id any more. Outdated previews are found through a streaming cursor and then
 * flagged one at a time with markAsDeleted.
 */
package de.braretix.drive.persistence.file;

import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FilePreviewInfoBO;
import de.braretix.drive.common.file.model.FilePreviewStatus;
import de.braretix.drive.common.file.model.PreviewId;
import de.braretix.drive.common.file.model.StorageId;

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
import org.apache.ibatis.session.RowBounds;

@Mapper
public interface FileVersionPreviewMapper
{
    /**
     * The placeholders bind the underscore-prefixed fields of the create model by name, so
     * renaming those fields breaks this statement.
     */
    @Insert({
              "INSERT INTO file_version_preview(storage_id, preview_id, preview_status) ",
              "VALUES (#{_storageId}, #{_previewId}, #{_previewStatus})"
    })
    public void insertFileVersionPreview(final FileVersionPreviewCreateModel createModel);

    /**
     * Picks versions whose storage id has no preview row in any status, newest change_date first.
     * The RowBounds offset and limit are applied by MyBatis while it reads the result set, not as
     * a SQL LIMIT.
     */
    @Select({ "<script>",
              "SELECT f.id ",
              "FROM file_version f",
              "JOIN document_version d ON f.id = d.id",
              "WHERE NOT EXISTS (SELECT * FROM file_version_preview fvp WHERE f.storage_id = fvp.storage_id)",
              "ORDER BY d.change_date DESC",
              "</script>" })
    @ResultType(DocumentVersionId.class)
    public List<DocumentVersionId> getVersionsWithoutPreview(final RowBounds rowBounds);

    /**
     * Uses the same model type as the insert and matches on storage id only. If no row exists for
     * that storage id, the UPDATE changes nothing and no error is raised.
     */
    @Update({ "<script>",
              "UPDATE file_version_preview ", 
              "SET preview_status=#{_previewStatus}, preview_id=#{_previewId} ",
              "WHERE storage_id=#{_storageId}",
              "</script>" })
    public void updatePreviewStatus(FileVersionPreviewCreateModel model);

    /**
     * Each row is passed to the handler as a FilePreviewInfoBO, built through its constructor from
     * storage_id, preview_id and preview_status in that order. The id flag marks storage_id as the
     * row identity.
     */
    @Select({ "<script>",
              "SELECT storage_id, preview_id, preview_status ",
              "FROM file_version_preview ",
              "WHERE storage_id IN ",
              "(<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
              "</script>" })
    @ResultType(FilePreviewInfoBO.class)
    @ConstructorArgs({ 
            @Arg(column = "storage_id", javaType = StorageId.class, id = true),
            @Arg(column = "preview_id", javaType = PreviewId.class),
            @Arg(column = "preview_status", javaType = FilePreviewStatus.class)
    })
    void getInfoByStorageIds(ResultHandler<FilePreviewInfoBO> handler, @Param("ids") final List<StorageId> ids);
    
    @Select({
            "<script>",
            "SELECT storage_id, preview_id, preview_status ",
            "FROM file_version_preview ",
            "WHERE preview_id IN ",
            "(<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
            "</script>" })
    @ResultType(FilePreviewInfoBO.class)
    @ConstructorArgs({ 
            @Arg(column = "storage_id", javaType = StorageId.class, id = true),
            @Arg(column = "preview_id", javaType = PreviewId.class),
            @Arg(column = "preview_status", javaType = FilePreviewStatus.class) 
    })
    void getInfoByPreviewIds(ResultHandler<FilePreviewInfoBO> handler, @Param("ids") final List<PreviewId> ips);

    /**
     * The inner join and the NOT NULL filter drop versions that have no preview row or no preview
     * id yet. Each surviving row reaches the handler as a Map whose "key" entry holds the
     * DocumentVersionId and whose "value" entry holds the PreviewId.
     */
    @Select({
            "<script>",
            "SELECT f.id, p.preview_id",
            "FROM file_version f",
            "JOIN file_version_preview p ON (p.storage_id = f.storage_id)",
            "WHERE f.id IN (<foreach collection='fileVersions' item='i' separator=','>#{i}</foreach>)",
            "AND preview_id IS NOT NULL",
            "</script>" })
    @Results({ @Result(property = "key",   column = "id", javaType = DocumentVersionId.class),
               @Result(property = "value", column = "preview_id", javaType = PreviewId.class) })
    @ResultType(Map.class)
    void getPreviewIdByFileVersionId(ResultHandler<Map<String, Object>> handler, @Param("fileVersions") final List<DocumentVersionId> fileVersions);

    @Delete({
            "<script>",
            "DELETE FROM file_version_preview WHERE storage_id IN (",
            "<foreach collection='ids' item='i' separator=','>#{i}</foreach>",
            ")",
            "</script>" })
    public void deleteByStorageId(@Param("ids") final List<StorageId> ids);

    /**
     * Removes orphaned previews: any row whose storage_id no file_version row references, whatever
     * its status.
     */
    @Delete({ "DELETE FROM file_version_preview",
              "WHERE NOT EXISTS (",
              "    SELECT 1",
              "    FROM file_version",
              "    WHERE file_version.storage_id = file_version_preview.storage_id)" })
    public void deleteAllPreviewsWithoutVersions();

    /**
     * Streams PRESENT previews whose storage id is not the storage of any document's latest
     * version. For example, if storage S is used only by an old version, its preview is returned;
     * if S is also some document's last_version_id storage, it is skipped. The cursor must be read
     * while its session is still open.
     */
    @Select("""
            SELECT fvp.preview_id FROM file_version_preview fvp
                WHERE fvp.preview_status = 'PRESENT' AND fvp.preview_id IS NOT NULL
                -- exclude all previews where a storage_id is still used by the latest version of a document
                    AND NOT EXISTS (
                        SELECT 1 FROM document d JOIN file_version fv ON fv.id = d.last_version_id
                            WHERE fvp.storage_id = fv.storage_id
                    )
            """)
    @ResultType(PreviewId.class)
    Cursor<PreviewId> streamOutdatedVersionPreviewIds();

    /**
     * Every row with this preview id gets status DELETED, so streamOutdatedVersionPreviewIds,
     * which only selects PRESENT rows, stops returning it.
     */
    @Update("""
                    UPDATE file_version_preview
                    SET preview_status = 'DELETED'
                    WHERE preview_id = #{previewId}
            """)
    void markAsDeleted(@Param("previewId") PreviewId previewId);
}
