/*
 * Tenant SQL for MyBatis, with each statement mapping id, name and subdomain into the TenantBO
 * constructor. The writes use PostgreSQL-style RETURNING, so the stored or removed row comes back
 * from the same statement.
 */
package de.braretix.drive.persistence.tenant;

import de.braretix.drive.common.tenant.model.TenantBO;
import de.braretix.drive.common.tenant.model.TenantId;

import org.apache.ibatis.annotations.Arg;
import org.apache.ibatis.annotations.ConstructorArgs;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultType;
import org.apache.ibatis.annotations.Select;
import org.jspecify.annotations.Nullable;

@Mapper
public interface TenantMapper {

  @Select("SELECT id, name, subdomain\n" +
          "FROM tenant\n" +
          "WHERE id = #{id}\n"
  )
  @Nullable
  @ConstructorArgs({
          @Arg(column = "id", javaType = TenantId.class),
          @Arg(column = "name", javaType = String.class),
          @Arg(column = "subdomain", javaType = String.class)
  })
  @ResultType(TenantBO.class)
  TenantBO get(@Param("id") final TenantId id);

  /**
   * Declared as a select so that MyBatis maps the RETURNING row. Selects do not flush the cache by
   * default, so flushCache forces a flush and later get calls see the write. ON CONFLICT on id
   * takes name and subdomain from EXCLUDED, the proposed row, so a new id is inserted and an
   * existing one is overwritten.
   */
  @Options(flushCache = Options.FlushCachePolicy.TRUE)
  @Select("INSERT INTO tenant(id, name, subdomain)\n" +
          "VALUES (#{tenant.id}, #{tenant.name}, #{tenant.subdomain})\n" +
          "ON CONFLICT (id) DO UPDATE\n" +
          "SET name = EXCLUDED.name,\n" +
          "    subdomain = EXCLUDED.subdomain\n" +
          "RETURNING id, name, subdomain\n"
  )
  @ConstructorArgs({
          @Arg(column = "id", javaType = TenantId.class),
          @Arg(column = "name", javaType = String.class),
          @Arg(column = "subdomain", javaType = String.class)
  })
  @ResultType(TenantBO.class)
  TenantBO upsert(@Param("tenant") final TenantBO tenant);

  /**
   * Returns the deleted row, or null when no tenant had the id. flushCache again keeps cached get
   * results from outliving the delete.
   */
  @Options(flushCache = Options.FlushCachePolicy.TRUE)
  @Select("DELETE FROM tenant\n" +
          "WHERE id = #{id}\n" +
          "RETURNING id, name, subdomain\n"
  )
  @Nullable
  @ConstructorArgs({
          @Arg(column = "id", javaType = TenantId.class),
          @Arg(column = "name", javaType = String.class),
          @Arg(column = "subdomain", javaType = String.class)
  })
    @ResultType(TenantBO.class)
  TenantBO delete(@Param("id") final TenantId id);
  
}
