/*
 * MyBatis statements that rewrite an item ID in the change and item tables, each binding the
 * original and migrated IDs as named parameters.
 */
package de.braretix.drive.persistence.migration;

import de.braretix.drive.common.item.model.ItemId;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

@Mapper
@ParametersAreNonnullByDefault
public interface ItemMigrationMapper {

  /**
   * No row moves if any change row already uses the migrated ID, so existing rows for that ID
   * never get moved rows added to them.
   */
  @Update({
      "UPDATE change",
      "SET item_id = #{migratedId}",
      "WHERE item_id = #{originalId}",
      "AND NOT EXISTS (SELECT 1 FROM change i WHERE i.item_id = #{migratedId})"
  })
  void migrateChange(
      @Param("originalId") ItemId originalId,
      @Param("migratedId") ItemId migratedId);

  /**
   * Same guard: if an item with the migrated ID already exists, the original row keeps its ID.
   */
  @Update({
      "UPDATE item",
      "SET id = #{migratedId}",
      "WHERE id = #{originalId}",
      "AND NOT EXISTS (SELECT 1 FROM item i WHERE i.id = #{migratedId})"
  })
  void migrateItem(
      @Param("originalId") ItemId originalId,
      @Param("migratedId") ItemId migratedId);

  /**
   * Has no such guard, so children are repointed even when the item row itself was not renamed.
   */
  @Update({
      "UPDATE item",
      "SET parent_item = #{migratedId}",
      "WHERE parent_item = #{originalId}"
  })
  void migrateItemParent(
      @Param("originalId") ItemId originalId,
      @Param("migratedId") ItemId migratedId);
}
