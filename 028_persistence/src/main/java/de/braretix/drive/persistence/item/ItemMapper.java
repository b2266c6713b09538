/*
 * MyBatis mapper for the item table. It covers inserting bare ids, updating single columns or
 * whole rows, id-list lookups streamed to ResultHandlers, and full-table scans of change for item
 * ids. A single named constructor mapping for ItemBO is declared on getItems and reused for share
 * items.
 */
package de.braretix.drive.persistence.item;

import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.annotations.Arg;
import org.apache.ibatis.annotations.ConstructorArgs;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.ResultType;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.session.ResultHandler;

@ParametersAreNonnullByDefault
@Mapper
public interface ItemMapper {

  String ITEM_BO_MAP = "ITEM_BO_MAP";

  /**
   * Inserts only the id. The other columns keep their database defaults until an update sets them.
   */
  @Insert({
      "INSERT INTO item(id)",
      "VALUES (#{itemId})" })
  void create(@Param("itemId") ItemId itemId);

  @Select({
      "<script>",
      "SELECT id FROM item",
      "WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "</script>" })
  @ResultType(ItemId.class)
  void getExistingItemIds(ResultHandler<ItemId> consumer, @Param("ids") List<ItemId> ids);

  /**
   * A null parentId clears parent_item. Rows that do not exist are left untouched.
   */
  @Update({
      "UPDATE item",
      "SET parent_item = #{parent_item}",
      "WHERE id = #{id}" })
  void updateParent(@Param("id") ItemId itemId, @Nullable @Param("parent_item") ItemId parentId);

  @Update({
      "UPDATE item",
      "SET name = #{name}",
      "WHERE id = #{id}" })
  void updateName(@Param("id") ItemId itemId, @Nullable @Param("name") String name);

  @Select({
      "<script>",
      "SELECT * FROM item",
      "WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "</script>" })
  @ResultType(ItemBO.class)
  @Results(id = ITEM_BO_MAP)
  @ConstructorArgs({
      // The order of the arguments must match the ItemBO constructor: id, name, parent_item,
      // deleted, new_version_public. Reordering these entries breaks the mapping.
      @Arg(column = "id", javaType = ItemId.class, id = true),
      @Arg(column = "name", javaType = String.class),
      @Arg(column = "parent_item", javaType = ItemId.class),
      @Arg(column = "deleted", javaType = boolean.class),
      @Arg(column = "new_version_public", javaType = boolean.class) })
  void getItems(ResultHandler<ItemBO> documentVersionBOConsumer,
      @Param("ids") List<ItemId> documentVersionIds);

  /**
   * Selects the children of the given parents. The key is the parent and the value is the child,
   * so a parent with no children yields no row.
   */
  @Select({
      "<script>",
      "SELECT id, parent_item FROM item",
      "WHERE parent_item IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "</script>" })
  @Results({
      @Result(column = "parent_item", property = "key", javaType = ItemId.class),
      @Result(column = "id", property = "value", javaType = ItemId.class) })
  @ResultType(Map.class)
  void getChildren(ResultHandler<Map<String, Object>> childrenConsumer,
      @Param("ids") List<ItemId> documentVersionIds);

  /**
   * Sets deleted to 't' for every listed id. Ids without a row are skipped.
   */
  @Update({
      "<script>",
      "UPDATE item",
      "SET deleted = 't'",
      "WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "</script>" })
  void markAsDeleted(@Param("ids") List<ItemId> allItemIds);

  /**
   * Binds fields of ItemCreateModel by name. It always writes deleted as 'f', so the update also
   * undeletes the item.
   */
  @Update({
      "UPDATE item SET",
      "deleted = 'f',",
      "name = #{_name},",
      "parent_item = #{_parentId},",
      "new_version_public = #{_newVersionPublic}",
      "WHERE id = #{_itemId}"
  })
  void updateItem(final ItemCreateModel itemData);

  /**
   * GROUP BY reduces the change rows to distinct item ids, so each item that has any change is
   * reported once.
   */
  @Select({"SELECT item_id", "FROM change", "GROUP BY item_id"})
  @ResultType(ItemId.class)
  void forAllItemsWithDocuments(ResultHandler<ItemId> rowHandler);

  /**
   * Reports an item once if any of its change rows has a version of at least numberOfChanges. For
   * example, with numberOfChanges 3 and versions 1 to 5, the item is reported once.
   */
  @Select({
      "SELECT item_id",
      "FROM change",
      "WHERE version >= #{numberOfChanges}",
      "GROUP BY item_id" })
  @ResultType(ItemId.class)
  void forAllItemsWithAtLeastNChanges(
      @Param("numberOfChanges") final int numberOfChanges,
      ResultHandler<ItemId> itemIdConsumer);

  /**
   * Matches ids beginning with "SHARE," and builds each ItemBO through the shared constructor
   * mapping.
   */
  @Select("SELECT * FROM item WHERE id LIKE 'SHARE,%'")
  @ResultMap(ITEM_BO_MAP)
  void forAllShareItems(ResultHandler<ItemBO> itemConsumer);
}
