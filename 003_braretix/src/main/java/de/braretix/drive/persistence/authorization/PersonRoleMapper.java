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

/**
 * Mapper for {@link Role}s of persons.
 */
@ParametersAreNonnullByDefault
@Mapper
public interface PersonRoleMapper {
	/**
	 * Inserts a new role for a person.
	 *
	 * @param personId
	 *            the person id
	 * @param role
	 *            the role to be added
	 * @param staticRole
	 *            true, if this role is a static one, otherwise false
	 */
	@Insert({
			"<script>",
			"INSERT INTO person_role(person_id, role, static_role)",
			"SELECT #{personId}, #{role}, #{static_role}",
			"<if test=\"_databaseId == 'ORACLE'\">FROM dual</if>",
			"WHERE NOT EXISTS (SELECT 1 FROM person_role WHERE person_id = #{personId} AND role = #{role})",
			"</script>"
	})
	void insert(@Param("personId") final PersonId personId, @Param("role") final Role role,
			@Param("static_role") boolean staticRole);

	/**
	 * Removes roles from persons.
	 *
	 * @param rolesToDelete
	 *            the roles to be deleted
	 */
	@Delete({
			"<script>",
			"DELETE FROM person_role",
			"WHERE (person_id, role) IN"
					+ " (<foreach collection='rolesToDelete' index='key' item='value' separator=','>"
					+ "(#{key},#{value})"
					+ "</foreach>)",
			"</script>"
	})
	void delete(@Param("rolesToDelete") final List<Map.Entry<PersonId, Role>> rolesToDelete);

	/**
	 * Checks for a known set of roles, whether persons have one of them.
	 *
	 * @param handler
	 *            a handler handling the found roles
	 * @param entries
	 *            the roles to check for
	 */
	@Select({
			"<script>",
			"SELECT person_id, role FROM person_role",
			"WHERE (person_id, role) IN (<foreach collection='entries' index='key' item='value' separator=','>"
					+ "(#{key}, #{value})"
					+ "</foreach>)",
			"</script>"
	})
	@Results({
			// Person id is the key and role the value, matching the PersonId-to-Role multimap that
			// hasRoles returns. The (person_id, role) IN list needs a database that supports row
			// value comparison. Pairs without a row produce no result.
			@Result(column = "person_id", property = "key", javaType = PersonId.class),
			@Result(column = "role", property = "value", javaType = Role.class)
	})
	@ResultType(Map.class)
	void hasRoles(
			ResultHandler<Map<String, Object>> handler,
			@Param("entries") List<Map.Entry<PersonId, Role>> entries);

	/**
	 * Returns the persons that have any of the specified roles.
	 *
	 * @param handler
	 *            the handler being called with the persons
	 * @param roles
	 *            the roles to check for
	 */
	@Select({
			"<script>",
			"SELECT person_id, role FROM person_role",
			"WHERE role IN (<foreach collection='roles' item='r' separator=','>#{r}</foreach>)",
			"</script>"
	})
	@Results({
			// The mapping is reversed here: role is the key and person id the value, giving role
			// to persons. Roles held by nobody yield no rows.
			@Result(column = "role", property = "key", javaType = Role.class),
			@Result(column = "person_id", property = "value", javaType = PersonId.class)
	})
	@ResultType(Map.class)
	void getPersonWithRoles(final ResultHandler<Map<String, Object>> handler,
			@Param("roles") final List<? extends Role> roles);
}
