/*
 * Holds the SQL for conversation_visibility rows, each pairing an item_id with a person_id.
 * Inserts skip pairs already present and deletes remove a single pair. Both selects stream their
 * rows through a ResultHandler, each row as a Map holding the item under "key" and the person
 * under "value".
 */
package de.braretix.drive.persistence.authorization;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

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
import org.apache.ibatis.session.ResultHandler;

@ParametersAreNonnullByDefault
@Mapper
public interface ChatVisibilityMapper
{
  /**
   * INSERT ... SELECT with NOT EXISTS adds the row only when the pair is absent. Oracle needs FROM
   * dual because its SELECT cannot stand without a FROM clause, and _databaseId is the database id
   * MyBatis is configured with.
   */
  @Insert({
          "<script>",
          "INSERT INTO conversation_visibility(item_id, person_id)",
          "SELECT #{itemId}, #{personId}",
          "<if test=\"_databaseId == 'ORACLE'\">FROM dual</if>",
          "WHERE NOT EXISTS (SELECT 1 FROM conversation_visibility WHERE item_id = #{itemId} AND person_id = #{personId})",
          "</script>",
  })
  void insertVisibility(@Param("itemId") ItemId itemId, @Param("personId") PersonId personId);

  /**
   * For each Map.Entry in the list, MyBatis's foreach binds the entry key to the index name and
   * its value to the item name. Two entries therefore become ((?, ?), (?, ?)), compared as row
   * values, and the list must not be empty.
   */
  @Select({
          "<script>",
          "SELECT item_id, person_id FROM conversation_visibility",
          "WHERE (item_id, person_id) IN (<foreach collection='entries' index='key' item='value' separator=','>(#{key}, #{value})</foreach>)",
          "</script>",
  })
  @Results({
          @Result(column = "item_id", property = "key", javaType = ItemId.class),
          @Result(column = "person_id", property = "value", javaType = PersonId.class),
  })
  @ResultType(Map.class)
  void isVisible(ResultHandler<Map<String, Object>> resultHandler, @Param("entries") List<Map.Entry<ItemId, PersonId>> entries);

  @Delete({
          "DELETE FROM conversation_visibility",
          "WHERE item_id = #{itemId} AND person_id = #{personId}",
  })
  void removeVisibility(@Param("itemId") ItemId itemId, @Param("personId") PersonId personId);

  @Select({
          "<script>",
          "SELECT item_id, person_id FROM conversation_visibility",
          "WHERE item_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
          "</script>",
  })
  @Results({
          @Result(column = "item_id", property = "key", javaType = ItemId.class),
          @Result(column = "person_id", property = "value", javaType = PersonId.class),
  })
  @ResultType(Map.class)
  void getConversationVisibilities(ResultHandler<Map<String, Object>> resultHandler, @Param("ids") List<ItemId> ids);

}
