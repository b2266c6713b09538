/*
 * MyBatis mapper for the change table, holding annotated SQL that inserts, reads, updates and
 * deletes rows linking a folder version id to an item, a version and publication data. Queries
 * over many ids use a script whose foreach builds the IN list and deliver rows to a ResultHandler
 * rather than returning them. The ChangeBO constructor mapping is declared once on getNthChange
 * under CHANGE_BO_MAP and reused by the other ChangeBO reads through @ResultMap.
 */
package de.braretix.drive.persistence.change;

import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.change.model.ChangeVersionUpdateModel;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.time.Instant;
import java.util.List;
import java.util.Map;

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

@Mapper
public interface ChangeMapper {

  String CHANGE_BO_MAP = "ChangeBoMap";

  String CHANGE_BO_COLS = "folder_version_id, item_id, version, first_version, first_published_version, first_published_date, expiration_date";

  /**
   * Only four columns are written here; first_version, first_published_version and expiration_date
   * are written later by updateChangeVersion.
   */
  @Insert({
      "INSERT INTO change(folder_version_id, item_id, version, first_published_date)",
      "VALUES (#{_folderVersionId}, #{_itemId}, #{_version}, #{_firstPublishedDate})"
  })
  void insertChange(final ChangeCreateModel changes);

  /**
   * Ranks each item's versions in the chosen direction and keeps the rows whose rank equals nth:
   * for versions 1, 2, 3 with initialChangeFirst false, nth 1 returns version 3 and nth 2 version
   * 2. With filterPublicOnly the unpublished rows are dropped before ranking, so rank 1 is then
   * the newest published version.
   */
  @ResultType(ChangeBO.class)
  @ConstructorArgs({
      // Constructor arguments are bound by position, so this order must follow the ChangeBO
      // constructor's parameters.
      @Arg(column = "folder_version_id", javaType = DocumentVersionId.class),
      @Arg(column = "item_id", javaType = ItemId.class),
      @Arg(column = "version", javaType = int.class),
      @Arg(column = "first_version", javaType = String.class),
      @Arg(column = "first_published_version", javaType = String.class),
      @Arg(column = "first_published_date", javaType = Instant.class),
      @Arg(column = "expiration_date", javaType = Instant.class)
  })
  @Select({
      "<script>",
      "SELECT " + CHANGE_BO_COLS,
      "FROM (",
      "  SELECT " + CHANGE_BO_COLS,
      "  , RANK() OVER (PARTITION BY item_id ORDER BY version",
      "<if test=\"initialChangeFirst\">ASC</if>",
      "<if test=\"!initialChangeFirst\">DESC</if>",
      ") AS rank FROM change",
      "  WHERE item_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "  <if test=\"filterPublicOnly\">AND first_published_date IS NOT NULL</if>",
      ") ranked_change WHERE RANK = #{nth}",
      "</script>"})
  @Results(id = CHANGE_BO_MAP)
  void getNthChange(
      ResultHandler<ChangeBO> resultHandler,
      @Param("ids") List<? extends ItemId> ids,
      @Param("nth") int nth,
      @Param("filterPublicOnly") boolean filterPublicOnly,
      @Param("initialChangeFirst") boolean initialChangeFirst);

  /**
   * Returns one row for each given folder_version_id that exists; unknown ids yield no row.
   */
  @ResultType(ChangeBO.class)
  @ResultMap(CHANGE_BO_MAP)
  @Select({
      "<script>",
      "SELECT " + CHANGE_BO_COLS,
      "FROM change",
      "WHERE folder_version_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "</script>"})
  void getChangesByIds(
      ResultHandler<ChangeBO> resultHandler,
      @Param("ids") List<DocumentVersionId> folderVersionIds);

  /**
   * Whole-table read sorted by item and then version, so all versions of an item arrive together
   * and in order.
   */
  @ResultType(ChangeBO.class)
  @ResultMap(CHANGE_BO_MAP)
  @Select({
      "<script>",
      "SELECT " + CHANGE_BO_COLS,
      "FROM change ORDER BY item_id ASC, version ASC",
      "</script>"
  })
  void getAllChanges(ResultHandler<ChangeBO> resultHandler);

  /**
   * Ascending version order puts the initial change first in the list.
   */
  @ResultType(ChangeBO.class)
  @ResultMap(CHANGE_BO_MAP)
  @Select({
      "SELECT " + CHANGE_BO_COLS,
      "FROM change",
      "WHERE item_id = #{id}",
      "ORDER BY version"
  })
  List<ChangeBO> getAllChangesForItem(@Param("id") ItemId itemId);


  /**
   * EXISTS yields a single boolean, true as soon as any change for the item is present.
   */
  @ResultType(ChangeBO.class)
  @Select("SELECT EXISTS(SELECT 1 FROM change WHERE item_id = #{itemId})")
  boolean existsChangeByItemId(@Param("itemId") ItemId itemId);

  /**
   * DISTINCT collapses the many versions of an item to a single id.
   */
  @ResultType(ItemId.class)
  @Select({
          "SELECT DISTINCT item_id",
          "FROM change"
  })
  List<ItemId> getAllItemIds();

  /**
   * For each given change, returns later versions of the same item that have a first published
   * date; the strict version comparison excludes the given changes themselves, and a row later
   * than several given ids still appears once because EXISTS only tests for a match.
   */
  @ResultType(ChangeBO.class)
  @ResultMap(CHANGE_BO_MAP)
  @Select({
      "<script>",
      "SELECT " + CHANGE_BO_COLS,
      "FROM change pub",
      "WHERE EXISTS (",
      "  SELECT 1 FROM change orig",
      "  WHERE orig.item_id = pub.item_id",
      "  AND orig.folder_version_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "  AND pub.version > orig.version",
      ")",
      "AND first_published_date IS NOT NULL",
      "</script>"})
  void loadPublicChangesAfter(
      ResultHandler<ChangeBO> callback,
      @Param("ids") List<DocumentVersionId> changes);

  /**
   * Takes each item's lowest-version change, joins it to its document version and returns that
   * version's owner; item_id and owner are mapped to key and value for the map result.
   */
  @Select({
      "<script>",
      "SELECT item_id, owner",
      "FROM (",
      "  SELECT c.item_id, d.owner, RANK() OVER (PARTITION BY item_id ORDER BY c.version ASC) AS rank",
      "  FROM change c JOIN document_version d ON c.folder_version_id = d.id",
      "  WHERE c.item_id IN (<foreach collection='itemIds' item='i' separator=','>#{i}</foreach>)",
      ") ranked_change WHERE RANK = 1",
      "</script>"})
  @Results({
      @Result(column = "item_id", property = "key", javaType = ItemId.class),
      @Result(column = "owner", property = "value", javaType = PersonId.class)
  })
  @ResultType(Map.class)
  void loadAuthorsOfFirstChange(ResultHandler<Map<String, Object>> resultHandler, @Param("itemIds") List<ItemId> id);

  /**
   * Deletes exactly the listed changes, whatever item they belong to.
   */
  @Delete({
      "<script>DELETE FROM change",
      "WHERE folder_version_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "</script>"
  })
  void deleteChanges(@Param("ids") List<DocumentVersionId> folderVersionIds);

  /**
   * Overwrites all four derived columns at once, so a null field in the model clears the stored
   * value.
   */
  @Update({
      "UPDATE change SET",
      "  first_version = #{firstVersion},",
      "  first_published_version = #{firstPublishedVersion},",
      "  first_published_date = #{firstPublishedDate},",
      "  expiration_date = #{expirationDate}",
      "WHERE folder_version_id = #{changeId}"
  })
  void updateChangeVersion(ChangeVersionUpdateModel changeVersion);

  /**
   * Removes every version of the item in a single statement.
   */
  @Delete("DELETE FROM change where item_id = #{itemId}")
  void deleteChangesForItem(@Param("itemId") ItemId itemId);

  /**
   * s and f are the rows of start and end, and r ranges over the same item's versions from start's
   * inclusive to end's exclusive: start version 2 and end version 5 return versions 2, 3 and 4. If
   * start's version is not below end's, nothing is returned.
   */
  @Select({
          "SELECT r.folder_version_id",
          "FROM change r",
          "JOIN change s ON r.item_id = s.item_id AND s.folder_version_id = #{start}",
          "JOIN change f ON r.item_id = f.item_id AND f.folder_version_id = #{end}",
          "WHERE r.version >= s.version AND r.version < f.version"
  })
  @ResultType(List.class)
  List<DocumentVersionId> getIntermediateChanges(@Param("start") DocumentVersionId start, @Param("end") DocumentVersionId end);
}
