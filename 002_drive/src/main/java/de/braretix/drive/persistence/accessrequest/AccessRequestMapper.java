/*
 * MyBatis mapper for the pending_access_request table, whose rows pair a person_id with a
 * share_id. The SQL lives in annotations, and selected rows are mapped onto AccessRequestBO
 * through its constructor.
 */
package de.braretix.drive.persistence.accessrequest;

import de.braretix.drive.common.accessrequest.model.AccessRequestBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.List;

import org.apache.ibatis.annotations.Arg;
import org.apache.ibatis.annotations.ConstructorArgs;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultType;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface AccessRequestMapper {
    @Select({
        "SELECT person_id, share_id",
        "FROM pending_access_request",
        "WHERE share_id = #{shareId}"
    })
    @ConstructorArgs({
        // Constructor arguments are matched by position: person_id becomes the first argument as a
        // PersonId, and share_id the second as an ItemId.
        @Arg(column = "person_id", javaType = PersonId.class),
        @Arg(column = "share_id", javaType = ItemId.class)
    })
    @ResultType(AccessRequestBO.class)
    List<AccessRequestBO> getPendingRequestsForShare(@Param("shareId") ItemId shareId);

    @Select({
        "SELECT person_id, share_id",
        "FROM pending_access_request",
        "WHERE person_id = #{userId}"
    })
    @ConstructorArgs({
        // Same constructor mapping as the share lookup; only the filter column differs.
        @Arg(column = "person_id", javaType = PersonId.class),
        @Arg(column = "share_id", javaType = ItemId.class)
    })
    @ResultType(AccessRequestBO.class)
    List<AccessRequestBO> getPendingRequestsForUser(@Param("userId") PersonId userId);

    @Update({"<script>",
        "DELETE FROM pending_access_request",
        "WHERE person_id = #{id}",
        "</script>"
    })
    void deletePendingRequestsForUser(@Param("id") PersonId userId);

    @Update({"<script>",
        "DELETE FROM pending_access_request",
        "WHERE share_id = #{id}",
        "</script>"
    })
    void deletePendingRequestsForShare(@Param("id") ItemId shareId);

    /**
     * The foreach expands the list into one bind parameter per person, so three ids give IN (?, ?,
     * ?). An empty list would render IN (), so the list must not be empty. Long lists are kept
     * short by the DAO's partitioning.
     */
    @Update({"<script>",
        "DELETE FROM pending_access_request",
        "WHERE person_id IN (<foreach collection='userIds' item='userId' separator=','>#{userId}</foreach>) " +
            "AND share_id = #{shareId}",
        "</script>"
    })
    void deletePendingRequestByUserForShare(@Param("userIds") List<PersonId> userIds,
                                            @Param("shareId") ItemId shareId);

    /**
     * Inserts exactly one row built from the two bound ids.
     */
    @Insert({"<script>",
        "INSERT INTO pending_access_request(person_id, share_id)",
        "VALUES (#{userId}, #{shareId})",
        "</script>"
    })
    void createNewPendingRequest(@Param("userId") PersonId userId, @Param("shareId") ItemId shareId);
}
