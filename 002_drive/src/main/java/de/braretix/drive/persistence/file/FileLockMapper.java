/*
 * MyBatis mapper for the file_lock table, whose rows hold a document id, an owner and a lock date.
 * Locks are inserted and deleted by document id. They are read in bulk through a dynamic IN list,
 * and the rows are streamed to a result handler instead of being returned.
 */
package de.braretix.drive.persistence.file;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.file.model.FileLockBO;
import de.braretix.drive.common.person.model.PersonId;

import java.time.Instant;
import java.util.List;

import org.apache.ibatis.annotations.Arg;
import org.apache.ibatis.annotations.ConstructorArgs;
import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultType;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.session.ResultHandler;

@Mapper
public interface FileLockMapper {

	@Insert({
			"INSERT INTO file_lock(document_id, owner, lock_date)",
			"VALUES (#{fileId}, #{owner}, #{lockDate})"
	})
	void insertLock(final @Param("fileId") DocumentId fileId, final @Param("owner") PersonId owner, final @Param("lockDate") Instant lockDate);

	@Delete({
			"DELETE FROM file_lock",
			"WHERE document_id = #{fileId}"
	})
	void deleteLock(@Param("fileId") final DocumentId fileId);

	@Select({
			"<script>",

			"SELECT *",
			"FROM file_lock",
			"WHERE document_id IN (<foreach collection='fileIds' item='i' separator=','>#{i}</foreach>)",

			"</script>"
	})
	@ResultType(FileLockBO.class)
	@ConstructorArgs({
			// Rows are built through the FileLockBO constructor, so these arguments must stay in
			// the order of its parameters; SELECT * works because the columns are picked by name.
			@Arg(column = "document_id", javaType = DocumentId.class),
			@Arg(column = "owner", javaType = PersonId.class),
			@Arg(column = "lock_date", javaType = Instant.class)
	})
	void getLocks(final ResultHandler<FileLockBO> resultHandler, final @Param("fileIds") List<DocumentId> fileIds);

}
