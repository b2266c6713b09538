/*
 * Declares the MyBatis SQL for the temp_file table. It covers a single-row insert from
 * TempFileCreateModel, an id-based select and delete that expand a list into an IN clause, and an
 * age query. The constructor mapping for TempFileBO is declared once on getByIds and reused by
 * name in getOlderThan.
 */
package de.braretix.drive.persistence.file;

import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.file.model.TempFileBO;
import de.braretix.drive.common.file.model.TempFileId;
import de.braretix.drive.common.person.model.PersonId;

import java.time.Instant;
import java.util.List;

import javax.annotation.Nonnull;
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
import org.apache.ibatis.session.RowBounds;

@ParametersAreNonnullByDefault
@Mapper
public interface TempFileMapper
{
    String TEMP_FILE_BO_MAP = "TempFileBOMap";

    /**
     * The placeholders read TempFileCreateModel's package-private fields by name, including the
     * random id set at construction.
     */
    @Insert({
            "INSERT INTO temp_file(id, name, storage_id, mime_type, file_size, owner, upload_date)",
            "VALUES (#{_id}, #{_name}, #{_storageId}, #{_mimeType}, #{_fileSize}, #{_owner}, #{_uploadDate})"
    })
    void insertTempFile(TempFileCreateModel createModel);

    @Select({
            "<script>",
            "SELECT id, name, storage_id, mime_type, file_size, owner, upload_date",
            "FROM temp_file ",
            "WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
            "</script>"
    })
    @ResultType(TempFileBO.class)
    @ConstructorArgs({
            // The @Arg order follows the TempFileBO constructor (id, name, owner, storage id, mime
            // type, size, upload date), not the SELECT column order, and file_size maps to a
            // primitive long. The @Results id below publishes this mapping under TEMP_FILE_BO_MAP.
            @Arg(column = "id", javaType = TempFileId.class, id = true),
            @Arg(column = "name", javaType = String.class),
            @Arg(column = "owner", javaType = PersonId.class),
            @Arg(column = "storage_id", javaType = StorageId.class),
            @Arg(column = "mime_type", javaType = String.class),
            @Arg(column = "file_size", javaType = long.class),
            @Arg(column = "upload_date", javaType = Instant.class)
    })
    @Results(id = TEMP_FILE_BO_MAP)
    void getByIds(ResultHandler<TempFileBO> resultHandler, @Param("ids") List<TempFileId> ids);

    /**
     * Deletes every row whose id is listed; unknown ids are skipped.
     */
    @Delete({
            "<script>",
            "DELETE FROM temp_file WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
            "</script>"
    })
    void deleteByIds(@Param("ids") List<TempFileId> ids);

    /**
     * The comparison is strict, so a file uploaded exactly at date is not returned. The query has
     * no ORDER BY, so the database decides which rows fall within the RowBounds limit.
     */
    @Select({
            "SELECT id, name, storage_id, mime_type, file_size, owner, upload_date",
            "FROM temp_file ",
            "WHERE upload_date < #{date}"
    })
    @ResultType(TempFileBO.class)
    @Nonnull
    @ResultMap(TEMP_FILE_BO_MAP)
    List<TempFileBO> getOlderThan(@Param("date") Instant date, RowBounds rowBounds);
}
