/*
 * Holds the SQL for the person_used_syncapp table, which records a document version and download
 * time per person. The insert and update together form an upsert driven by the DAO. The select
 * maps rows straight into FileSyncUsageBO through its constructor.
 */
package de.braretix.drive.persistence.sync;

import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.sync.model.FileSyncUsageBO;

import java.time.Instant;
import java.util.List;

import org.apache.ibatis.annotations.Arg;
import org.apache.ibatis.annotations.ConstructorArgs;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultType;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface FileSyncMapper {

  /**
   * INSERT ... SELECT with NOT EXISTS inserts only when the person has no row yet. The branch
   * chosen through MyBatis's _databaseId adds FROM dual because Oracle's SELECT needs a FROM
   * clause.
   */
  @Insert({
          "<script>",
          "INSERT INTO person_used_syncapp(person_id, document_version_id, download_date)",
          "   SELECT #{personId}, #{versionId}, #{downloadDate}",
          "   <if test=\"_databaseId == 'ORACLE'\">FROM dual</if>",
          "   WHERE NOT EXISTS (SELECT 1 FROM person_used_syncapp WHERE person_id = #{personId})",
          "</script>"
  })
  void insertUsage(@Param("personId") final PersonId personId,
                   @Param("versionId") final DocumentVersionId versionId,
                   @Param("downloadDate") final Instant downloadDate);

  /**
   * Overwrites every row with this person_id, so it also updates a row the preceding insert
   * skipped.
   */
  @Update({
          "UPDATE person_used_syncapp",
          "   SET document_version_id = #{versionId},",
          "       download_date = #{downloadDate}",
          "   WHERE person_id = #{personId}",
  })
  void updateUsage(@Param("personId") final PersonId personId,
                   @Param("versionId") final DocumentVersionId versionId,
                   @Param("downloadDate") final Instant downloadDate);

  @Select({
          "<script>",
          "SELECT document_version_id, download_date FROM person_used_syncapp",
          "WHERE person_id = #{personId}",
          "</script>"
  })
  @ResultType(FileSyncUsageBO.class)
  @ConstructorArgs({
          // Columns feed the FileSyncUsageBO constructor by position: version id first, then
          // download date.
          @Arg(column = "document_version_id", javaType = DocumentVersionId.class),
          @Arg(column = "download_date", javaType = Instant.class)
  })
  List<FileSyncUsageBO> getUsage(final PersonId personId);
}
