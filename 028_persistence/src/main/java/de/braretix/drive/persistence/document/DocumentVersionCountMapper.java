/*
 * Holds SQL for the document_version_count table. It increments counters with an upsert chosen by
 * the database id set in the session configuration, and it reads counts per version or summed per
 * document into key/value rows.
 */
package de.braretix.drive.persistence.document;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

import java.util.List;
import java.util.Map;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultType;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.session.ResultHandler;

@ParametersAreNonnullByDefault
@Mapper
public interface DocumentVersionCountMapper {

  /**
   * Both branches give the same result: the count becomes 1 if no counter row exists, otherwise it
   * goes up by 1 (e.g. 4 becomes 5). On Oracle, COALESCE(count, 1) supplies the initial value for
   * the insert, and matched rows add 1 to the stored count. On Postgres, the conflict on the
   * primary key turns the insert into an increment.
   */
  @Update({
      "<script>",
          "<if test=\"_databaseId == 'ORACLE'\">",
              "MERGE INTO document_version_count T",
                "USING (SELECT DOCS.ID,",
                "       COALESCE(counters.count, 1) AS count",
                "       FROM document_version docs",
                "       LEFT JOIN document_version_count counters ON (docs.ID = counters.ID)",
                "       WHERE docs.id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
                ") S ON (s.id = t.id)",
                "WHEN MATCHED THEN",
                "  UPDATE SET T.count = S.count + 1",
                "WHEN NOT MATCHED THEN",
                "  INSERT (T.id, T.count) VALUES (S.id, S.count)",
          "</if>",
          "<if test=\"_databaseId == 'POSTGRES'\">",
              "INSERT INTO document_version_count (id, count)",
                  "VALUES <foreach collection='ids' item='i' separator=','>(#{i}, 1)</foreach>",
                  "ON CONFLICT ON CONSTRAINT document_version_count_pk DO",
                  "UPDATE SET count = document_version_count.count + 1",
          "</if>",
      "</script>"
  })
  void increment(@Param("ids") List<DocumentVersionId> items);

  /**
   * Ids without a counter row produce no row. DocumentVersionCountDAOImpl adds zeros for them.
   */
  @Select({
      "<script>",
          "SELECT id, count",
          "FROM document_version_count",
          "WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "</script>"
  })
  @Results({
      @Result(column = "id", property = "key", javaType = DocumentVersionId.class),
      @Result(column = "count", property = "value", javaType = Integer.class)
  })
  @ResultType(Map.class)
  void getCount(
      ResultHandler<Map<String, Object>> h,
      @Param("ids") List<DocumentVersionId> items);

  /**
   * The inner join with GROUP BY sums the counters of all versions of each document. For example,
   * versions with counts 2 and 5 give 7. Documents with no counter rows are absent from the
   * result.
   */
  @Select({
      "<script>",
          "SELECT dv.document_id AS id, sum(dc.count) AS count",
              "FROM document_version_count dc",
              "JOIN document_version dv ON (dv.id = dc.id)",
              "WHERE dv.document_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
              "GROUP BY dv.document_id",
      "</script>"
  })
  @Results({
      @Result(column = "id", property = "key", javaType = DocumentId.class),
      @Result(column = "count", property = "value", javaType = Integer.class)
  })
  @ResultType(Map.class)
  void getCountByDocument(
      ResultHandler<Map<String, Object>> h,
      @Param("ids") List<DocumentId> documents);
}
