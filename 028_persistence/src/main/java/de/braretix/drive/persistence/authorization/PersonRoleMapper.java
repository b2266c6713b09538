/*
 * Holds the SQL for person_role rows, each holding a person_id, a role and a static_role flag.
 * Inserts skip existing person–role pairs, and deletes and checks match lists of pairs as row
 * values. The role lookup streams rows through a ResultHandler as Maps with "key" and "value"
 * entries.
 */
package de.braretix.drive.persistence.authorization;

import de.braretix.drive.common.authorization.model.Role;
import de.braretix.drive.common.person.model.PersonId;

import java.util.List;
import java.util.Map;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultType;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.session.ResultHandler;

@ParametersAreNonnullByDefault
@Mapper
public interface PersonRoleMapper
{
  /**
   * The NOT EXISTS guard compares only person_id and role, so a different static_role flag never
   * adds a second row for the same pair. Oracle needs FROM dual because its SELECT requires a FROM
   * clause.
   */
  @Insert({
          "<script>",
          "INSERT INTO person_role(person_id, role, static_role)",
          "SELECT #{personId}, #{role}, #{static_role}",
          "<if test=\"_databaseId == 'ORACLE'\">FROM dual</if>",
          "WHERE NOT EXISTS (SELECT 1 FROM person_role WHERE person_id = #{personId} AND role = #{role})",
          "</script>",
  })
  void insert(@Param("personId") PersonId personId, @Param("role") Role role, @Param("static_role") boolean staticRole);

  /**
   * MyBatis's foreach binds each Map.Entry key to the index name and its value to the item name.
   * Entries (p1, R) and (p2, S) therefore become ((?,?),(?,?)), and the list must not be empty.
   */
  @Delete({
          "<script>",
          "DELETE FROM person_role",
          "WHERE (person_id, role) IN (<foreach collection='rolesToDelete' index='key' item='value' separator=','>(#{key},#{value})</foreach>)",
          "</script>",
  })
  void delete(@Param("rolesToDelete") List<Map.Entry<PersonId, Role>> rolesToDelete);

  @Select({
          "<script>",
          "SELECT person_id, role FROM person_role",
          "WHERE (person_id, role) IN (<foreach collection='entries' index='key' item='value' separator=','>(#{key}, #{value})</foreach>)",
          "</script>"
  })
  @Results({
          @Result(column = "person_id", property = "key", javaType = PersonId.class),
          @Result(column = "role", property = "value", javaType = Role.class),
  })
  @ResultType(Map.class)
  void hasRoles(ResultHandler<Map<String, Object>> resultHandler, @Param("entries") List<Map.Entry<PersonId, Role>> entries);

  @Select({
          "<script>",
          "SELECT person_id, role FROM person_role",
          "WHERE role IN (<foreach collection='roles' item='r' separator=','>#{r}</foreach>)",
          "</script>",
  })
  @Results({
          // Role maps to "key" and person to "value", the reverse of the select order, so persons
          // group under each role.
          @Result(column = "role", property = "key", javaType = Role.class),
          @Result(column = "person_id", property = "value", javaType = PersonId.class),
  })
  @ResultType(Map.class)
  void getPersonWithRoles(ResultHandler<Map<String, Object>> resultHandler, @Param("roles") List<Role> roles);
}
