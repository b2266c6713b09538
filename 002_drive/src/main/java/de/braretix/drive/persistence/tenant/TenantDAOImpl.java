/*
 * Tenant DAO that passes each call straight to the mapper and returns its results unchanged.
 */
package de.braretix.drive.persistence.tenant;

import de.braretix.drive.common.tenant.model.TenantBO;
import de.braretix.drive.common.tenant.model.TenantId;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Repository;

@Repository
class TenantDAOImpl implements TenantDAO {

  private final TenantMapper _tenantMapper;

  /**
   * Package-private like the class, but Spring still injects the mapper through this sole
   * constructor.
   */
  TenantDAOImpl(final TenantMapper tenantMapper) {
    _tenantMapper = tenantMapper;
  }

  @Override
  public @Nullable TenantBO get(final TenantId id) {
    return _tenantMapper.get(id);
  }

  @Override
  public TenantBO upsert(final TenantBO tenant) {
    return _tenantMapper.upsert(tenant);
  }

  @Override
  public @Nullable TenantBO delete(final TenantId id) {
    return _tenantMapper.delete(id);
  }
}
