/*
 * MyBatis mapper for the person table. It provides an insert-if-absent for an id, an update that
 * overwrites every profile column, and a lookup by id list that builds PersonBO through its
 * constructor.
 */
package de.braretix.drive.persistence.person;

import de.braretix.drive.common.person.model.PersonBO;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.annotations.Arg;
import org.apache.ibatis.annotations.ConstructorArgs;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultType;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.session.ResultHandler;

@ParametersAreNonnullByDefault
@Mapper
public interface PersonMapper {

  /**
   * Inserts the id only when no row has it, so calling it again for the same id does nothing. When
   * MyBatis reports the database id as ORACLE, FROM dual is added because Oracle needs a FROM
   * clause on a SELECT.
   */
  @Insert({
    "<script>",
      "INSERT INTO person(id)",
      "   SELECT #{id}",
      "   <if test=\"_databaseId == 'ORACLE'\">FROM dual</if>",
      "   WHERE NOT EXISTS (SELECT 1 FROM person WHERE id = #{id})",
    "</script>",
  })
  void insertPerson(PersonId id);

  /**
   * Overwrites every column from the model's fields, so null fields in the model clear the stored
   * values.
   */
  @Update({
    "UPDATE person",
      "   SET email = #{_email},",
      "       firstname = #{_firstname},",
      "       lastname = #{_lastname},",
      "       fullname = #{_fullname},",
      "       imageUrl = #{_imageUrl},",
      "       profile_hash = #{_profileHash},",
      "       active = #{_active},",
      "       blocked = #{_blocked},",
      "       deleted = #{_deleted},",
      "       tenant_id = #{_tenantId}",
      "   WHERE id = #{_id}",
  })
  void updatePerson(PersonCreateModel personCreateModel);

  /**
   * The ids list must not be empty, because the generated IN () clause would not be valid SQL.
   */
  @Select({
  "<script>",
      "SELECT * FROM person",
      "WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "</script>" })
  @ConstructorArgs({
      // The order of these arguments must match the PersonBO constructor. Note that fullname comes
      // before firstname and lastname here, unlike the order in updatePerson.
      @Arg(column = "id", javaType = PersonId.class),
      @Arg(column = "email", javaType = String.class),
      @Arg(column = "fullname", javaType = String.class),
      @Arg(column = "firstname", javaType = String.class),
      @Arg(column = "lastname", javaType = String.class),
      @Arg(column = "imageUrl", javaType = String.class),
      @Arg(column = "profile_hash", javaType = String.class),
      @Arg(column = "active", javaType = boolean.class),
      @Arg(column = "blocked", javaType = boolean.class),
      @Arg(column = "deleted", javaType = boolean.class),
      @Arg(column = "tenant_id", javaType = TenantId.class), })
  @ResultType(PersonBO.class)
  void getPersons(ResultHandler<PersonBO> personBOConsumer, @Param("ids") List<PersonId> ids);
}
