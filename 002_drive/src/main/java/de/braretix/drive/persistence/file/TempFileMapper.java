/*
 * MyBatis mapper for the temp_file table. Both reads inner-join virus_scan_status on storage id
 * and build TempFileBO through constructor args declared once on getByIds under TEMP_FILE_BO_MAP,
 * which getOlderThan reuses. Inserts bind the fields of TempFileCreateModel, and the two updates
 * set or null out the video teaser of a single row.
 */
package de.braretix.drive.persistence.file;

import de.braretix.drive.common.document.model.VideoTeaserId;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.file.model.TempFileBO;
import de.braretix.drive.common.file.model.TempFileId;
import de.braretix.drive.common.file.model.VirusScanStatus;
import de.braretix.drive.common.person.model.PersonId;

import java.time.Instant;
import java.util.List;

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
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

@Mapper
public interface TempFileMapper {
    String TEMP_FILE_BO_MAP = "TempFileBOMap";

    /**
     * A null _videoTeaserId is written as NULL.
     */
    @Insert(
        """

        INSERT INTO temp_file(id, name, storage_id, mime_type, file_size, owner, upload_date, video_teaser_id)
        VALUES (#{_id}, #{_name}, #{_storageId}, #{_mimeType}, #{_fileSize}, #{_owner}, #{_uploadDate}, #{_videoTeaserId})
        """
    )
    void insertTempFile(TempFileCreateModel createModel);

    /**
     * The inner join leaves out temp files with no virus_scan_status row. The status column is
     * aliased to virus_scan_status so it matches the last constructor arg.
     */
    @Select({
        "<script>",
              "SELECT tf.id, tf.name, tf.storage_id, tf.mime_type, tf.file_size, tf.owner, tf.upload_date, tf.video_teaser_id,",
              "       vs.status as virus_scan_status",
              "FROM temp_file tf",
              "JOIN virus_scan_status vs ON vs.storage_id = tf.storage_id",
              "WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
              "</script>"
    })
    @ResultType(TempFileBO.class)
    @ConstructorArgs({
        // Args are matched to columns by name but must follow TempFileBO's constructor parameter
        // order (id, name, owner, storage id, mime type, size, upload date, teaser, scan status),
        // which differs from the SELECT order.
        @Arg(column = "id", id = true, javaType = TempFileId.class),
        @Arg(column = "name", javaType = String.class),
        @Arg(column = "owner", javaType = PersonId.class),
        @Arg(column = "storage_id", javaType = StorageId.class),
        @Arg(column = "mime_type", javaType = String.class),
        @Arg(column = "file_size", javaType = long.class),
        @Arg(column = "upload_date", javaType = Instant.class),
        @Arg(column = "video_teaser_id", javaType = VideoTeaserId.class),
        @Arg(column = "virus_scan_status", javaType = VirusScanStatus.class),
    })
    @Results(id = TEMP_FILE_BO_MAP)
    void getByIds(ResultHandler<TempFileBO> handler, @Param("ids") final List<TempFileId> ids);

    @Delete({ "<script>",
              "DELETE FROM temp_file WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
              "</script>" })
    void deleteByIds(@Param("ids") final List<TempFileId> ids);

    /**
     * Strictly older than the date, with the same join and result map as getByIds. The DAO's
     * RowBounds limits the row count, and there is no ordering.
     */
    @Select({
        "SELECT tf.id, tf.name, tf.storage_id, tf.mime_type, tf.file_size, tf.owner, tf.upload_date, tf.video_teaser_id,",
             "    vs.status as virus_scan_status",
             "FROM temp_file tf",
             "JOIN virus_scan_status vs ON vs.storage_id = tf.storage_id",
             "WHERE upload_date < #{date}"
    })
    @ResultType(TempFileBO.class)
    @ResultMap(TEMP_FILE_BO_MAP)
    List<TempFileBO> getOlderThan(@Param("date") final Instant date, RowBounds rowBounds);

    /**
     * With two unannotated parameters, #{tempFileId} and #{videoTeaserId} resolve only if MyBatis
     * can see the Java parameter names; otherwise it would expose them only as arg0/param1.
     */
    @Update("""
                UPDATE temp_file
                SET video_teaser_id = #{videoTeaserId}
                WHERE id = #{tempFileId}
            """
    )
    void setVideoTeaser(final TempFileId tempFileId, final VideoTeaserId videoTeaserId);

    /**
     * Only clears the teaser reference; the temp_file row itself is kept.
     */
    @Update("""
                UPDATE temp_file
                SET video_teaser_id = null
                WHERE id = #{tempFileId}
            """
    )
    void deleteVideoTeaser(final TempFileId tempFileId);
}
