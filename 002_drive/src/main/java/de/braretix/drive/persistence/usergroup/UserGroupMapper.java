/*
 * MyBatis mapper for the user_group table with its SQL written in annotations. The insert and
 * update statements read the fields of UserGroupCreateModel directly. The bulk select streams rows
 * to a ResultHandler instead of returning a list.
 */
package de.braretix.drive.persistence.usergroup;

import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.common.usergroup.model.UserGroupBO;
import de.braretix.drive.common.usergroup.model.UserGroupId;

import java.util.List;

import org.apache.ibatis.annotations.Arg;
import org.apache.ibatis.annotations.ConstructorArgs;
import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultType;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.session.ResultHandler;
import org.jspecify.annotations.Nullable;

@Mapper
public interface UserGroupMapper {

  @Delete("DELETE FROM user_group WHERE id = #{userGroupId}")
  void deleteGroup(@Param("userGroupId") UserGroupId userGroupId);


  /**
   * Selecting the values with WHERE NOT EXISTS makes the insert a no-op when the id is present, so
   * updateUserGroup can always follow it without a duplicate-key error. Oracle needs FROM dual for
   * a SELECT without a table, and the _databaseId check adds it only there.
   */
  @Insert({
      "<script>",
      "INSERT INTO user_group(id, name, tenant_id, is_all_users_group)",
      "   SELECT #{_id}, #{_name}, #{_tenantId}, #{_isAllUsersGroup}",
      // ORACLE
      "   <if test=\"_databaseId == 'ORACLE'\">FROM dual</if>",
      "   WHERE NOT EXISTS (SELECT 1 FROM user_group WHERE id = #{_id})",
      "</script>"
  })
  void insertUserGroup(UserGroupCreateModel userGroupCreateModel);

  @Update({
      "UPDATE user_group ",
      "SET name = #{_name},",
      "    tenant_id = #{_tenantId},",
      "    is_all_users_group = #{_isAllUsersGroup}",
      "WHERE id = #{_id}"
  })
  void updateUserGroup(UserGroupCreateModel userGroupCreateModel);

  /**
   * The ids list must be non-empty, because an empty foreach produces IN (), which is invalid SQL.
   */
  @Select({
      "<script>",
      "SELECT * FROM user_group",
      "WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "</script>"
  })
  @ConstructorArgs({
      // Columns are passed positionally to the UserGroupBO constructor: id, name, tenant,
      // all-users flag.
      @Arg(column = "id", javaType = UserGroupId.class),
      @Arg(column = "name", javaType = String.class),
      @Arg(column = "tenant_id", javaType = TenantId.class),
      @Arg(column = "is_all_users_group", javaType = boolean.class)
  })
  @ResultType(UserGroupBO.class)
  void getUserGroups(ResultHandler<UserGroupBO> resultHandler, @Param("ids") List<UserGroupId> ids);

  /**
   * The flag is compared with the literal 't'. More than one matching row in a tenant makes this
   * single-result method fail, and no row gives null.
   */
  @Select({ "SELECT id FROM user_group WHERE tenant_id = #{tenantId} AND is_all_users_group = 't'" })
  @Nullable UserGroupId getAllUsersGroupId(@Param("tenantId") TenantId tenantId);

}
