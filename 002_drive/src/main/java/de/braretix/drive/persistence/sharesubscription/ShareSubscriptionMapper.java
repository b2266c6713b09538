/*
 * Maps the share_subscription table, one row per person/share pair, to annotated MyBatis SQL.
 * Reads filter by person, and writes either insert one pair or delete by share, by person or by
 * both. The two list deletes are built as dynamic scripts.
 */
package de.braretix.drive.persistence.sharesubscription;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.jspecify.annotations.Nullable;

@Mapper
public interface ShareSubscriptionMapper {

  /**
   * MyBatis allows at most one matching row here, so duplicate rows for the same pair make the
   * call throw instead of returning.
   */
  @Select({
          "SELECT share_id",
          "FROM share_subscription",
          "WHERE person_id = #{personId}",
          "AND share_id = #{shareId}"
  })
  @Nullable ItemId getSubscription(@Param("personId") final PersonId personId,
                                   @Param("shareId") final ItemId shareId);

  @Select({
          "SELECT share_id",
          "FROM share_subscription",
          "WHERE person_id = #{personId}"
  })
  List<ItemId> getSubscriptions(@Param("personId") final PersonId personId);

  /**
   * There is no existence check, so a repeated pair reaches the database as a second insert.
   */
  @Insert({
          "INSERT INTO share_subscription (share_id, person_id)",
          "VALUES (#{shareId}, #{personId})"
  })
  void subscribe(@Param("shareId") final ItemId shareId,
                 @Param("personId") final PersonId personId);

  /**
   * The script tag enables the foreach, which expands the list into one bound placeholder per id;
   * for example, three persons give IN (?,?,?).
   */
  @Delete({
          "<script>",
          "DELETE FROM share_subscription",
          "WHERE share_id = #{shareId}",
          "AND person_id IN (<foreach collection='personIds' item='i' " +
          "separator=','>#{i}</foreach>)",
          "</script>",
  })
  void unsubscribe(@Param("shareId") final ItemId shareId,
                   @Param("personIds") final List<PersonId> personIds);

  @Delete({
          "<script>",
          "DELETE FROM share_subscription",
          "WHERE person_id = #{personId}",
          "AND share_id IN (<foreach collection='shareIds' item='i' " +
          "separator=','>#{i}</foreach>)",
          "</script>",
  })
  void unsubscribePersonFromShares(@Param("shareIds") final List<ItemId> shareIds,
                                     @Param("personId") final PersonId personId);

  /**
   * Removes every subscriber of the share, whoever the person is.
   */
  @Delete({
          "DELETE FROM share_subscription",
          "WHERE share_id = #{shareId}"
  })
  void unsubscribeAll(@Param("shareId") final ItemId shareId);

  @Delete({
          "DELETE FROM share_subscription",
          "WHERE person_id = #{personId}"
  })
  void unsubscribeAllForUser(@Param("personId") final PersonId personId);
}
