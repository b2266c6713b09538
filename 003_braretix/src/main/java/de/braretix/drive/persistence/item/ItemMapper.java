/*
 * Declares the MyBatis statements for the item table, whose rows hold an id, name, parent, tenant,
 * deleted flag, a new_version_public flag and a modification time. Item kinds are told apart by id
 * prefixes, such as 'SHARE,' or a type name followed by a comma. Several queries count change rows
 * per item_id. Statements over id lists take a ResultHandler and need a non-empty list, since each
 * foreach renders the IN list.
 */
package de.braretix.drive.persistence.item;

import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.tenant.model.TenantId;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Arg;
import org.apache.ibatis.annotations.ConstructorArgs;
import org.apache.ibatis.annotations.Delete;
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
import org.jspecify.annotations.Nullable;

@Mapper
public interface ItemMapper {
  /**
   * Id of the result map declared on getItems, which MyBatis builds from that method's constructor
   * arguments; forAllShareItems reuses it.
   */
  String ITEM_BO_MAP = "ITEM_BO_MAP";

  /**
   * Inserts a bare row with only the id; the other columns take their table defaults.
   */
  @Insert( {
      "INSERT INTO item(id)",
      "VALUES (#{itemId})"
  } )
  void create(
      @Param( "itemId" ) final ItemId itemId );

  @Select( {
      "<script>",
      "SELECT id FROM item",
      "WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "</script>"
  } )
  @ResultType( ItemId.class )
  void getExistingItemIds(
      final ResultHandler<ItemId> handler,
      @Param( "ids" ) List<ItemId> itemIds );

  @Update( {
      "UPDATE item",
      "SET name = #{name}",
      "WHERE id = #{id}"
  } )
  void updateName(
      @Param( "id" ) ItemId id,
      @Param( "name" ) @Nullable String name );

  /**
   * The first tenant stays: once tenant_id is non-null, later calls match no row and change
   * nothing.
   */
  @Update( {
      "UPDATE item",
      "SET tenant_id = #{tenantId}",
      "WHERE id = #{id} AND tenant_id IS NULL"
  } )
  void setTenantIdIfNotExists(
      @Param( "id" ) ItemId id,
      @Param( "tenantId" ) @Nullable TenantId tenantId );

  /**
   * A null parent writes NULL, which detaches the item from its parent.
   */
  @Update( {
      "UPDATE item",
      "SET parent_item = #{parent_item}",
      "WHERE id = #{id}"
  } )
  void updateParent(
      @Param( "id" ) ItemId id,
      @Param( "parent_item" ) @Nullable ItemId parentItem );

  @Select( {
      "<script>",
      "SELECT * FROM item",
      "WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "</script>"
  } )
  @ResultType( ItemBO.class )
  @Results( id = ITEM_BO_MAP, value = {} )
  @ConstructorArgs( {
      // The six columns go by position to ItemBO's constructor as (ItemId, String, ItemId,
      // boolean, boolean, TenantId), so their order must match that constructor.
      @Arg( column = "id",
              id = true,
              javaType = ItemId.class ),
      @Arg( column = "name",
              javaType = String.class ),
      @Arg( column = "parent_item",
              javaType = ItemId.class ),
      @Arg( column = "deleted",
              javaType = boolean.class ),
      @Arg( column = "new_version_public",
              javaType = boolean.class ),
      @Arg( column = "tenant_id",
              javaType = TenantId.class )
  } )
  void getItems(
      final ResultHandler<ItemBO> handler,
      @Param( "ids" ) List<ItemId> itemIds );

  @Select( {
      "<script>",
      "SELECT id, parent_item FROM item",
      "WHERE parent_item IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "</script>"
  } )
  @Results( {
      // Each row maps a parent to one child; a parent with no children yields no row.
      @Result( column = "parent_item", property = "key", javaType = ItemId.class ),
      @Result( column = "id", property = "value", javaType = ItemId.class )
  } )
  @ResultType( Map.class )
  void getChildren(
      ResultHandler<Map<String, Object>> handler,
      @Param( "ids" ) List<ItemId> ids );

  @Update( {
      "<script>",
      "UPDATE item",
      "SET deleted = 't'",
      "WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "</script>"
  } )
  void markAsDeleted(
      @Param( "ids" ) List<ItemId> itemIds );

  /**
   * The deleted = 't' condition limits the update to rows that are currently flagged, so rows that
   * are already active are not written.
   */
  @Update( {
      "<script>",
      "UPDATE item",
      "SET deleted = 'f'",
      "WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "AND deleted='t'",
      "</script>"
  } )
  void markAsActiveIfDeleted(
      @Param( "ids" ) List<ItemId> itemIds );

  /**
   * Reads the _name, _tenantId and _itemId properties of ItemCreateModel and always sets deleted
   * to 'f', so storing an item revives one flagged deleted. A missing row is not created.
   */
  @Update( {
      "UPDATE item SET",
      "deleted = 'f',",
      "name = #{_name},",
      "tenant_id = #{_tenantId}",
      "WHERE id = #{_itemId}"
  } )
  void updateItem(
      ItemCreateModel item );

  /**
   * Returns each item_id that has at least one change row, once each because of GROUP BY.
   */
  @Select( {
      "SELECT item_id",
      "FROM change",
      "GROUP BY item_id"
  } )
  @ResultType( ItemId.class )
  void forAllItemsWithDocuments(
      final ResultHandler<ItemId> handler );

  /**
   * The id must start with the type string plus a comma, and HAVING keeps items with at least
   * numberOfChanges rows. With 3, an item with 2 changes is skipped; with 1 or less, every
   * matching item is returned.
   */
  @Select( {
      "SELECT item_id",
      "FROM change",
      "WHERE item_id LIKE #{type} || ',%'",
      "GROUP BY item_id",
      "HAVING COUNT(1) >= #{numberOfChanges}"
  } )
  @ResultType( ItemId.class )
  void forEachItemOfTypeWithAtLeastNChanges(
      @Param( "type" ) String type,
      @Param( "numberOfChanges" ) final int numberOfChanges,
      final ResultHandler<ItemId> handler );

  @Select( {
      "SELECT item_id",
      "FROM change",
      "GROUP BY item_id",
      "HAVING COUNT(1) >= #{numberOfChanges}"
  } )
  @ResultType( ItemId.class )
  void forEachItemWithAtLeastNChanges(
      @Param( "numberOfChanges" ) final int numberOfChanges,
      final ResultHandler<ItemId> handler );

  /**
   * Unlike the two tenant queries below, this returns share items of every tenant, deleted ones
   * included.
   */
  @Select( "SELECT * FROM item WHERE id LIKE 'SHARE,%'" )
  @ResultMap( ITEM_BO_MAP )
  void forAllShareItems(
      ResultHandler<ItemBO> handler );

  @Select( "SELECT id FROM item WHERE tenant_id = #{tenantId} and id LIKE 'SHARE,%' and deleted = 'f'" )
  Set<ItemId> getAllShareIds(
      TenantId tenantId );

  @Select( "SELECT * FROM item WHERE tenant_id = #{tenantId} and id LIKE 'SHARE,%' and deleted = 'f'" )
  @ResultType( ItemBO.class )
  @ConstructorArgs( {
      @Arg( column = "id",
              id = true,
              javaType = ItemId.class ),
      @Arg( column = "name",
              javaType = String.class ),
      @Arg( column = "parent_item",
              javaType = ItemId.class ),
      @Arg( column = "deleted",
              javaType = boolean.class ),
      @Arg( column = "new_version_public",
              javaType = boolean.class ),
      @Arg( column = "tenant_id",
              javaType = TenantId.class )
  } )
  Set<ItemBO> getAllSharesForTenant(
      TenantId tenantId );

  /**
   * The less-than sign must be written as &lt; inside the XML script. Each type adds one OR branch
   * that matches ids starting with that type's key. The types set must not be empty, or the
   * parentheses stay empty. Age is judged by mtime.
   */
  @Select( """
      <script>
      SELECT id
      FROM item
      WHERE mtime &lt; #{before}
        AND (
          <foreach collection="types"
                   item="i"
                   separator=" OR ">
            id LIKE CONCAT(#{i.key},'%')
          </foreach>
        )
        AND deleted = 't'
      </script>
      """ )
  Set<ItemId> getDeletedItemsForTypes(
      @Param( "before" ) Instant before,
      @Param( "types" ) Set<ItemType> types );

  /**
   * Finds deleted items older than the cutoff whose tenant_id names no row in tenant; items
   * without a tenant are excluded.
   */
  @Select( {
      "SELECT id FROM item",
      "WHERE mtime < #{before} AND deleted = 't'",
      "AND tenant_id IS NOT NULL AND NOT EXISTS (SELECT 1 FROM tenant t WHERE t.id = item.tenant_id)"
  } )
  Set<ItemId> getDeletedItemsForDeletedTenants(
      @Param( "before" ) Instant before );

  /**
   * Returns the subset of the given ids whose rows are flagged deleted.
   */
  @Select( {
      "<script>",
      "SELECT id",
      "FROM item",
      "WHERE deleted = 't'",
      "   AND id IN (<foreach collection='items' item='i' separator=','>#{i}</foreach>)",
      "</script>"
  } )
  @ResultType( ItemId.class )
  void filterDeleted(
      ResultHandler<ItemId> toDelete,
      @Param( "items" ) List<ItemId> itemIds );

  @Delete( {
      "<script>",
      "DELETE FROM item",
      "WHERE id IN (<foreach collection='items' item='i' separator=','>#{i}</foreach>)",
      "</script>"
  } )
  void deleteItems(
      @Param( "items" ) List<ItemId> itemIds );

  /**
   * ON CONFLICT (id) DO NOTHING leaves an existing row unchanged instead of failing. Unlike
   * updateItem, this statement does not touch the deleted flag.
   */
  @Insert( """
       INSERT INTO item(id, name, tenant_id)
       VALUES (#{_itemId}, #{_name}, #{_tenantId})
       ON CONFLICT (id) DO NOTHING;
      """ )
  void insertItem(
      ItemCreateModel item );

}
