package de.braretix.drive.persistence.authorization;

import de.braretix.drive.common.authorization.model.Action;
import de.braretix.drive.common.item.model.ItemId;

import java.util.List;
import java.util.Map;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.annotations.Arg;
import org.apache.ibatis.annotations.ConstructorArgs;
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
 * Mapper for managing and querying item actions.
 */
@ParametersAreNonnullByDefault
@Mapper
public interface ItemActionsMapper {
	/**
	 * Inserts a permitted action into the database.
	 *
	 * @param itemId
	 *            the item id of the new actions
	 * @param action
	 *            the action
	 * @param condition
	 *            the condition under which the action is permitted
	 */
	@Insert({
			"INSERT INTO item_actions(item_id, action, condition)",
			"VALUES (#{itemId}, #{action}, #{condition})"
	})
	void insertAction(
			@Param("itemId") ItemId itemId,
			@Param("action") Action action,
			@Param("condition") String condition);

	/**
	 * Queries for the conditions for actions of items.
	 *
	 * @param handler
	 *            the handler receiving the conditions
	 * @param entries
	 *            the pairs of item id and action to check for
	 */
	@Select({
			"<script>",
			"SELECT item_id, action, condition FROM item_actions",
			"WHERE (item_id, action) IN (<foreach collection='entries' index='key' item='value' separator=','>"
					+ "(#{key}, #{value})"
					+ "</foreach>)",
			"</script>"
	})
	@Results({
			// The property names row, col and value are the map keys each result row is delivered
			// under. Keep them in step with whatever builds the table from these maps.
			@Result(column = "item_id", property = "row", javaType = ItemId.class),
			@Result(column = "action", property = "col", javaType = Action.class),
			@Result(column = "condition", property = "value", javaType = String.class)
	})
	@ResultType(Map.class)
	void getItemActions(
			ResultHandler<Map<String, Object>> handler,
			@Param("entries") List<? extends Map.Entry<ItemId, ? extends Action>> entries);

	/**
	 * Deletes all actions for the given item id.
	 *
	 * @param itemId
	 *            the item for which the actions should be removed
	 */
	@Delete({
			"DELETE from item_actions",
			"WHERE item_id = #{itemId}"
	})
	void deleteActions(@Param("itemId") ItemId itemId);

	/**
	 * Returns all share actions from the database.
	 *
	 * @param handler
	 *            the handler consuming the shares
	 */
	@Select("SELECT * FROM item_actions WHERE item_id LIKE 'SHARE,%'")
	@ResultType(ItemAction.class)
	@ConstructorArgs({
			// Order must match the ItemAction constructor: item id, action, condition.
			@Arg(column = "item_id", javaType = ItemId.class),
			@Arg(column = "action", javaType = Action.class),
			@Arg(column = "condition", javaType = String.class)
	})
	void forAllShareActions(ResultHandler<ItemAction> handler);
}
