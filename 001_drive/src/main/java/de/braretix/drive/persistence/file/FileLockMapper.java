package de.braretix.drive.persistence.file;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.file.model.FileLockBO;
import de.braretix.drive.common.person.model.PersonId;

import java.time.Instant;
import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.annotations.Arg;
import org.apache.ibatis.annotations.ConstructorArgs;
import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultType;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.session.ResultHandler;

/**
 * Knows how to fetch {@link FileLockBO}s from the database.
 */
@ParametersAreNonnullByDefault
@Mapper
public interface FileLockMapper {
  /**
   * Insert a new file lock.
   *
   * @param fileId the {@link DocumentId}
   * @param owner the owner of the lock
   * @param lockDate the date of the lock
   */
  @Insert({"INSERT INTO file_lock(document_id, owner, lock_date)",
      "VALUES (#{fileId}, #{owner}, #{lockDate})"})
  void insertLock(@Param("fileId") final DocumentId fileId, @Param("owner") final PersonId owner,
      @Param("lockDate") final Instant lockDate);

  /**
   * Delete a lock for a file.
   *
   * @param fileId the file ID
   */
  @Delete({"DELETE FROM file_lock", "WHERE document_id = #{fileId}"})
  void deleteLock(@Param("fileId") final DocumentId fileId);

  /**
   * Gets the existing locks for the given file IDs.
   *
   * @param fileIds the file IDs
   */
  @Select({"<script>", "SELECT *", "FROM file_lock",
      "WHERE document_id IN (<foreach collection='fileIds' item='i' separator=','>#{i}</foreach>)",
      "</script>"})
  @ResultType(FileLockBO.class)
  @ConstructorArgs({@Arg(column = "document_id", javaType = DocumentId.class),
      @Arg(column = "owner", javaType = PersonId.class),
      @Arg(column = "lock_date", javaType = Instant.class)})
  void getLocks(final ResultHandler<FileLockBO> resultHandler,
      @Param("fileIds") List<DocumentId> fileIds);
}
