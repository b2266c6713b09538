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

/**
 * Mapper for managing roles that allow reading a specific item.
 */
@ParametersAreNonnullByDefault
@Mapper
public interface ItemReadRoleMapper {
	/**
	 * Specifies that an item can be read by a role.
	 *
	 * @param itemId
	 *            the item id
	 * @param role
	 *            the role allowed to read the item
	 */
	@Insert({
			"INSERT INTO item_read_role(item_id, role)",
			"VALUES (#{itemId}, #{role})"
	})
	void insert(@Param("itemId") final ItemId itemId, @Param("role") final Role role);

	/**
	 * Deletes all role information about an item.
	 *
	 * @param itemIds
	 *            the items for which this information be deleted
	 */
	@Delete({
			"<script>",
			"DELETE FROM item_read_role",
			"WHERE item_id IN (<foreach collection='itemIds' item='i' separator=','>#{i}</foreach>)",
			"</script>"
	})
	void deleteAllRolesForItems(@Param("itemIds") List<ItemId> itemIds);

	/**
	 * Queries a number of roles for their item ids.
	 *
	 * @param handler
	 *            the handler receiving the query results
	 * @param roles
	 *            the roles to query for
	 */
	@Select({
			"<script>",
			"SELECT item_id, role FROM item_read_role",
			"WHERE role IN (<foreach collection='roles' item='r' separator=','>#{r}</foreach>)",
			"</script>"
	})
	@Results({
			// Role is the key and item id the value, giving the role-to-items multimap the DAO
			// returns. Swapping them would invert it. Only roles that have rows appear, because
			// the query returns nothing for the others.
			@Result(column = "role", property = "key", javaType = Role.class),
			@Result(column = "item_id", property = "value", javaType = ItemId.class)
	})
	@ResultType(Map.class)
	void getItemsWithRoles(
			final ResultHandler<Map<String, Object>> handler,
			@Param("roles") final List<? extends Role> roles);
}
