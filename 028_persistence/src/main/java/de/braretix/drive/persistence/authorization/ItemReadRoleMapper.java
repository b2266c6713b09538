/*
 * Holds the SQL for item_read_role rows, each pairing an item_id with a role. It has one insert
 * per row, a delete over a list of items, and a select that streams the rows for a list of roles.
 */
package de.braretix.drive.persistence.authorization;

import de.braretix.drive.common.authorization.model.Role;
import de.braretix.drive.common.item.model.ItemId;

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
public interface ItemReadRoleMapper
{
  @Insert({
          "INSERT INTO item_read_role(item_id, role)",
          "VALUES (#{itemId}, #{role})",
  })
  void insert(@Param("itemId") ItemId itemId, @Param("role") Role role);

  /**
   * The foreach turns the list into IN (?, ?, ...). It must hold at least one id, since an empty
   * list leaves IN () in the SQL.
   */
  @Delete({
          "<script>",
          "DELETE FROM item_read_role",
          "WHERE item_id IN (<foreach collection='itemIds' item='i' separator=','>#{i}</foreach>)",
          "</script>",
  })
  void deleteAllRolesForItems(@Param("itemIds") List<ItemId> itemIds);

  @Select({
          "<script>",
          "SELECT item_id, role FROM item_read_role",
          "WHERE role IN (<foreach collection='roles' item='r' separator=','>#{r}</foreach>)",
          "</script>",
  })
  @Results({
          // Role maps to "key" and item to "value", the reverse of the column order, so items
          // group under each role. For example, rows (i1, R) and (i2, R) give R→{i1, i2}.
          @Result(column = "role", property = "key", javaType = Role.class),
          @Result(column = "item_id", property = "value", javaType = ItemId.class),
  })
  @ResultType(Map.class)
  void getItemsWithRoles(ResultHandler<Map<String, Object>> resultHandler, @Param("roles") List<Role> roles);
}
