/*
 * Contract for reading, upserting and deleting tenants by id; get and delete return null when no
 * tenant matches.
 */
package de.braretix.drive.persistence.tenant;

import de.braretix.drive.common.tenant.model.TenantBO;
import de.braretix.drive.common.tenant.model.TenantId;

import org.jspecify.annotations.Nullable;

public interface TenantDAO {

  @Nullable TenantBO get(final TenantId id);

  TenantBO upsert(final TenantBO tenant);

  @Nullable TenantBO delete(final TenantId id);

}
