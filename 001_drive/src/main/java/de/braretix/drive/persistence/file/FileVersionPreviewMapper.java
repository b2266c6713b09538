/*
 * Declares the MyBatis SQL for the file_version_preview table, which stores a preview id and a
 * status per storage id. Insert and update read the create model's fields by their underscore
 * names. The two info lookups stream rows into a ResultHandler and build FilePreviewInfoBO through
 * its constructor. The queue and cleanup queries relate preview rows to file_version, and to
 * document_version for ordering, through the shared storage id.
 */
package de.braretix.drive.persistence.file;

import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FilePreviewInfoBO;
import de.braretix.drive.common.file.model.FilePreviewStatus;
import de.braretix.drive.common.file.model.PreviewId;
import de.braretix.drive.common.file.model.StorageId;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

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
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

@Mapper
@ParametersAreNonnullByDefault
public interface FileVersionPreviewMapper
{
    /**
     * The placeholders name FileVersionPreviewCreateModel's fields directly (_storageId,
     * _previewId, _previewStatus), so renaming one of those fields breaks this insert and the
     * update below.
     */
    @Insert({
            "INSERT INTO file_version_preview(storage_id, preview_id, preview_status) ",
            "VALUES (#{_storageId}, #{_previewId}, #{_previewStatus})"
    })
    void insertFileVersionPreview(FileVersionPreviewCreateModel createModel);


    /**
     * The LEFT JOIN leaves p.storage_id NULL exactly when no preview row exists for the version's
     * storage id, so any stored row, whatever its status, removes the version from this list. The
     * newest change_date comes first. The row limit comes from the RowBounds argument, not from
     * the SQL.
     */
    @Nonnull
    @Select({
            "<script>",
            "SELECT f.id ",
            "FROM file_version f",
            "JOIN document_version d ON f.id = d.id",
            "LEFT JOIN file_version_preview p ON p.storage_id = f.storage_id",
            "WHERE p.storage_id IS NULL",
            "ORDER BY d.change_date DESC",
            "</script>"
    })
    @ResultType(DocumentVersionId.class)
    List<DocumentVersionId> getVersionsWithoutPreview(final RowBounds rowBounds);

    /**
     * Rows are matched by storage id only, and both status and preview id are overwritten. When no
     * row exists for that storage id nothing changes, and since the method returns void the caller
     * is not told.
     */
    @Update({
            "<script>",
            "UPDATE file_version_preview ",
            "SET preview_status=#{_previewStatus}, preview_id=#{_previewId} ",
            "WHERE storage_id=#{_storageId}",
            "</script>"
    })
    void updatePreviewStatus(FileVersionPreviewCreateModel createModel);

    /**
     * The foreach expands the ids list into one bind parameter per element, so two ids give IN
     * (?,?).
     */
    @Select({
            "<script>",
            "SELECT storage_id, preview_id, preview_status ",
            "FROM file_version_preview ",
            "WHERE storage_id IN ",
            "(<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
            "</script>"
    })
    @ResultType(FilePreviewInfoBO.class)
    @ConstructorArgs({
            // The @Arg order must follow the FilePreviewInfoBO constructor parameters: storage id,
            // preview id, status.
            @Arg(column = "storage_id", javaType = StorageId.class, id = true),
            @Arg(column = "preview_id", javaType = PreviewId.class),
            @Arg(column = "preview_status", javaType = FilePreviewStatus.class)
    })
    void getInfoByStorageIds(ResultHandler<FilePreviewInfoBO> resultHandler, @Param("ids") List<StorageId> storageIds);

    /**
     * Same columns and constructor mapping as getInfoByStorageIds, but filtered on preview_id, so
     * the DAO keys this result by preview id.
     */
    @Select({
            "<script>",
            "SELECT storage_id, preview_id, preview_status ",
            "FROM file_version_preview ",
            "WHERE preview_id IN ",
            "(<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
            "</script>"
    })
    @ResultType(FilePreviewInfoBO.class)
    @ConstructorArgs({
            @Arg(column = "storage_id", javaType = StorageId.class, id = true),
            @Arg(column = "preview_id", javaType = PreviewId.class),
            @Arg(column = "preview_status", javaType = FilePreviewStatus.class)
    })
    void getInfoByPreviewIds(ResultHandler<FilePreviewInfoBO> resultHandler, @Param("ids") List<PreviewId> previewIds);

    /**
     * Versions are matched to previews through their shared storage id. Two versions stored under
     * one storage id therefore both map to the same preview id, and rows with a NULL preview_id
     * are dropped.
     */
    @Select({
            "<script>",
            "SELECT f.id, p.preview_id",
            "FROM file_version f",
            "JOIN file_version_preview p ON (p.storage_id = f.storage_id)",
            "WHERE f.id IN (<foreach collection='fileVersions' item='i' separator=','>#{i}</foreach>)",
            "AND preview_id IS NOT NULL",
            "</script>"
    })
    @Results({
            // Each row becomes a map holding the version id under key and the preview id under
            // value.
            @Result(column = "id", property = "key", javaType = DocumentVersionId.class),
            @Result(column = "preview_id", property = "value", javaType = PreviewId.class)
    })
    @ResultType(Map.class)
    void getPreviewIdByFileVersionId(ResultHandler<Map<String, Object>> resultHandler, @Param("fileVersions") List<DocumentVersionId> fileVersions);

    /**
     * Deletes the preview rows for the listed storage ids; ids without a row are ignored.
     */
    @Delete({
            "<script>",
            "DELETE FROM file_version_preview WHERE storage_id IN (",
            "<foreach collection='ids' item='i' separator=','>#{i}</foreach>",
            ")",
            "</script>"
    })
    void deleteByStorageId(@Param("ids") List<StorageId> storageIds);

    /**
     * NOT EXISTS keeps any preview row still referenced by at least one file_version row. Only
     * rows with an unreferenced storage id are deleted, across the whole table.
     */
    @Delete({
            "DELETE FROM file_version_preview",
            "WHERE NOT EXISTS (",
            "    SELECT 1",
            "    FROM file_version",
            "    WHERE file_version.storage_id = file_version_preview.storage_id)"
    })
    void deleteAllPreviewsWithoutVersions();
}
