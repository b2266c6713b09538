/*
 * Declares the MyBatis SQL for the file_lock table: inserting one lock row, deleting the lock rows
 * of a file, and selecting the locks for a list of document ids.
 */
package de.braretix.drive.persistence.file;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.file.model.FileLockBO;
import de.braretix.drive.common.person.model.PersonId;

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
import org.joda.time.DateTime;

@ParametersAreNonnullByDefault
@Mapper
public interface FileLockMapper {

	/**
	 * Writes one row per call, storing owner and lock date as given.
	 */
	@Insert({ "INSERT INTO file_lock(document_id, owner, lock_date)",
		"VALUES (#{fileId}, #{owner}, #{lockDate})" })
	void insertLock(@Param("fileId") DocumentId fileId, @Param("owner") PersonId owner,
		@Param("lockDate") DateTime lockDate);

	@Delete({ "DELETE FROM file_lock",
		"WHERE document_id = #{fileId}" })
	void deleteLock(@Param("fileId") DocumentId fileId);

	/**
	 * The foreach expands the id list into a comma-separated IN list with one bound parameter per
	 * id. Rows are not returned as a list but pushed one by one into the result handler.
	 */
	@Select({ "<script>",
		"SELECT *",
		"FROM file_lock",
		"WHERE document_id IN (<foreach collection='fileIds' item='i' separator=','>#{i}</foreach>)",
		"</script>" })
	@ResultType(FileLockBO.class)
	@ConstructorArgs({
			// MyBatis passes these columns to the FileLockBO constructor by position, so their
			// order must match its parameters: document id, owner, lock date.
			@Arg(column = "document_id", javaType = DocumentId.class),
			@Arg(column = "owner", javaType = PersonId.class),
			@Arg(column = "lock_date", javaType = DateTime.class) })
	void getLocks(ResultHandler<FileLockBO> resultHandler, @Param("fileIds") List<DocumentId> fileIds);

}
