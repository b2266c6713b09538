/*
 * Declares the MyBatis SQL for share_subscription, where each row links a share id to a person id.
 * Queries look up one or all subscriptions of a person. Deletes remove rows by share, by person,
 * or by one id combined with a foreach IN list.
 */
package de.braretix.drive.persistence.sharesubscription;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
@ParametersAreNonnullByDefault
public interface ShareSubscriptionMapper
{

    /**
     * Yields the share id when this exact person and share pair exists, otherwise null.
     */
    @Select( {
            "SELECT share_id",
            "FROM share_subscription",
            "WHERE person_id = #{personId}",
            "AND share_id = #{shareId}"
    } )
    @CheckForNull
    ItemId getSubscription(
            @Param( "personId" ) PersonId personId,
            @Param( "shareId" ) ItemId shareId);

    @Select( {
            "SELECT share_id",
            "FROM share_subscription",
            "WHERE person_id = #{personId}"
    } )
    @Nonnull
    List<ItemId> getSubscriptions(
            @Param( "personId" ) PersonId personId);

    /**
     * A plain INSERT; it does not check for an existing pair first.
     */
    @Insert( {
            "INSERT INTO share_subscription (share_id, person_id)",
            "VALUES (#{shareId}, #{personId})"
    } )
    void subscribe(
            @Param( "shareId" ) ItemId shareId,
            @Param( "personId" ) PersonId personId);

    /**
     * Removes the listed persons from one share; persons who are not subscribed are ignored, since
     * the WHERE clause matches no row for them.
     */
    @Delete( {
            "<script>",
            "DELETE FROM share_subscription",
            "WHERE share_id = #{shareId}",
            "AND person_id IN (<foreach collection='personIds' item='i' separator=','>#{i}</foreach>)",
            "</script>"
    } )
    void unsubscribe(
            @Param( "shareId" ) ItemId shareId,
            @Param( "personIds" ) List<PersonId> personIds);
    
    /**
     * Mirror of unsubscribe with the two roles swapped: one person, many shares.
     */
    @Delete( {
        "<script>",
        "DELETE FROM share_subscription",
        "WHERE person_id = #{personId}",
        "AND share_id IN (<foreach collection='shareIds' item='i' separator=','>#{i}</foreach>)",
        "</script>"
    } )
    void unsubscribePersonFromShares(
            @Param( "shareIds" ) List<ItemId> shareIds,
            @Param( "personId" ) PersonId personId);

    /**
     * Clears every subscriber of one share, whoever the person is.
     */
    @Delete( {
            "DELETE FROM share_subscription",
            "WHERE share_id = #{shareId}"
    } )
    void unsubscribeAll(
            @Param( "shareId" ) ItemId shareId);

    /**
     * Removes every subscription of one person across all shares.
     */
    @Delete( {
            "DELETE FROM share_subscription",
            "WHERE person_id = #{personId}"
    } )
    void unsubscribeAllForUser(
            @Param( "personId" ) PersonId personId);

}
