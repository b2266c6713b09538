/*
 * Declares the MyBatis SQL for the user_group table: delete by id, a conditional insert plus a
 * name update that UserGroupDAOImpl runs together as an upsert, and a streaming select by a list
 * of ids. The insert and update read their values from the create model's _id and _name
 * properties. The select hands each row to a ResultHandler instead of returning a list.
 */
package de.braretix.drive.persistence.usergroup;

import de.braretix.drive.common.usergroup.model.UserGroupBO;
import de.braretix.drive.common.usergroup.model.UserGroupId;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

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

/**
 * Mapper for group-related queries.
 */
@ParametersAreNonnullByDefault
@Mapper
public interface UserGroupMapper {

  /**
   * Deletes the given group based on its id
   *
   * @param userGroupId
   */
  @Delete("DELETE FROM user_group WHERE id = #{userGroupId}")
  void deleteGroup(@Param("userGroupId") UserGroupId userGroupId);

  /**
   * The row is built from bound constants rather than a VALUES list so that the WHERE NOT EXISTS
   * guard can apply: if a row with this id already exists, the SELECT yields no row and nothing is
   * inserted. Oracle needs FROM dual for a SELECT without a table, so that clause is added only
   * when MyBatis reports the database id as ORACLE.
   */
  @Insert({ "<script>", //
      "INSERT INTO user_group(id, name)", //
      "   SELECT #{_id}, #{_name}", //
      "   <if test=\"_databaseId == 'ORACLE'\">FROM dual</if>", //
      "   WHERE NOT EXISTS (SELECT 1 FROM user_group WHERE id = #{_id})", //
      "</script>" })
  void insertUserGroup(UserGroupCreateModel userGroupCreateModel);

  /**
   * Updates zero rows when the id does not exist, which is why the insert above must run first for
   * new groups.
   */
  @Update({ "UPDATE user_group", //
      "SET name = #{_name}", //
      "WHERE id = #{_id}" })
  void updateUserGroup(UserGroupCreateModel userGroupCreateModel);

  /**
   *
   * @param resultHandler
   *          which will be used to stream the query
   * @param ids
   *          for which the groups should be returned
   */
  @Select({ "<script>", //
      "SELECT * FROM user_group", //
      "WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)", //
      "</script>" })
  @ConstructorArgs({ //
      // Each row is built by calling the UserGroupBO constructor with the id and name columns in
      // this order. The ids list must hold at least one entry, because an empty list renders as IN
      // ().
      @Arg(column = "id", javaType = UserGroupId.class), //
      @Arg(column = "name", javaType = String.class) //
  })
  @ResultType(UserGroupBO.class)
  void getUserGroups(ResultHandler<UserGroupBO> resultHandler, @Param("ids") List<UserGroupId> ids);

}
