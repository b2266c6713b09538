/*
 * Maps the share permission operations to SQL on table share_permission, whose rows hold share_id,
 * role_name and permission. The batch statements build IN lists with a MyBatis script foreach.
 * Queries stream each row into a ResultHandler, as a map or a SharePermissionBO, and the caller
 * assembles the results. migrateTenantRole must run before deleteAllTenantRoles so that movable
 * rows are not lost.
 */
package de.braretix.drive.persistence.sharepermission;

import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.permission.client.model.Role;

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
import org.apache.ibatis.annotations.ResultType;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.session.ResultHandler;

@Mapper
public interface SharePermissionMapper {

    /**
     * The shares list needs at least one element, because an empty one renders the clause IN (),
     * which is not valid SQL.
     */
    @Select({
        "<script>",
        "SELECT share_id, role_name, permission FROM share_permission",
        "WHERE share_id IN (<foreach collection='shares' item='i' separator=','>#{i}</foreach>)",
        "</script>"
    })
    @Results({
        // Each row reaches the handler as a map keyed row, col and value. The three columns are
        // converted to ItemId, Role and SharePrivilege.
        @Result(column = "share_id", property = "row", javaType = ItemId.class),
        @Result(column = "role_name", property = "col", javaType = Role.class),
        @Result(column = "permission", property = "value", javaType = SharePrivilege.class)
    })
    @ResultType(Map.class)
    void getPermissions(ResultHandler<Map<String, Object>> handler, @Param("shares") List<ItemId> shares);

    @Delete("DELETE from share_permission WHERE share_id = #{shareId}")
    void deletePermissions(@Param("shareId") ItemId shareId);

    @Delete("DELETE from share_permission WHERE role_name = #{role}")
    void deletePermissionsForRole(@Param("role") Role role);

    @Insert("INSERT INTO share_permission(share_id, role_name, permission) " +
            "VALUES (#{share_id}, #{role}, #{permission})")
    void setPermission(@Param("share_id") ItemId shareId,
                       @Param("role") Role role,
                       @Param("permission") SharePrivilege permission);

    /**
     * Only share ids beginning with SHARE, match, so permissions on other item ids are left out.
     * Each result map holds key (the role) and value (the share id).
     */
    @Select({
        "<script>",
        "SELECT share_id, role_name FROM share_permission",
        "WHERE role_name IN (<foreach collection='roles' item='r' separator=','>#{r}</foreach>)",
        "AND share_id LIKE 'SHARE,%'",
        "</script>"
    })
    @Results({
        @Result(column = "role_name", property = "key", javaType = Role.class),
        @Result(column = "share_id", property = "value", javaType = ItemId.class)
    })
    @ResultType(Map.class)
    void getSharesAccessibleBy(ResultHandler<Map<String, Object>> handler,
                               @Param("roles") List<Role> roles);


    /**
     * Reads the whole table with no filter. Each row goes to the handler as a SharePermissionBO
     * built through its three-argument constructor, with arguments in column order.
     */
    @Select("SELECT share_id, role_name, permission FROM share_permission")
    @ResultType(SharePermissionBO.class)
    @ConstructorArgs({
        @Arg(column = "share_id", javaType = ItemId.class),
        @Arg(column = "role_name", javaType = Role.class),
        @Arg(column = "permission", javaType = SharePrivilege.class)
    })
    void forEach(ResultHandler<SharePermissionBO> handler);

    /**
     * Removes every permission row of the listed shares in one statement. As with the other IN
     * queries, the list must not be empty.
     */
    @Delete({
                "<script>",
                "DELETE FROM share_permission",
                "WHERE share_id IN (<foreach collection='shareIds' item='shareId' separator=','>#{shareId}</foreach>)",
                "</script>"
            })
    void deleteShares(@Param("shareIds") List<ItemId> shareIds);

    /**
     * Duplicate role names from several rows collapse in the returned Set.
     */
    @Select("SELECT role_name FROM share_permission where role_name LIKE 'TENANT,%'")
    @ResultType(Role.class)
    Set<Role> getAllTenantRoles();

    /**
     * A row moves to allUsersGroupRole only if its share has no allUsersGroupRole row yet, which
     * keeps at most one row per share and role. Example: share A, with rows for both roles, is
     * left unchanged; share B, with only the tenant row, is rewritten.
     */
    @Update({
                "UPDATE share_permission sp SET role_name = #{allUsersGroupRole} where role_name = #{tenantRole} ",
                "AND NOT EXISTS (SELECT 1 FROM share_permission sp2 WHERE role_name = #{allUsersGroupRole} and sp.share_id = sp2.share_id )"
            })
    void migrateTenantRole(@Param("tenantRole") Role tenantRole, @Param("allUsersGroupRole") Role allUsersGroupRole);

    /**
     * Run after migrateTenantRole, this removes the tenant-role rows that could not move because
     * their share already had an all-users row.
     */
    @Delete("DELETE FROM share_permission WHERE role_name = #{tenantRole}")
    void deleteAllTenantRoles(@Param("tenantRole") Role tenantRole);
}
