/*
 * Looks up a tenant by id through the DAO. The result may be null, and callers must handle that.
 */
package de.braretix.drive.business.tenant;

import de.braretix.drive.common.tenant.model.TenantBO;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.persistence.tenant.TenantDAO;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class TenantService {

    private final TenantDAO _tenantDAO;

    public TenantService(final TenantDAO tenantDAO) {
        _tenantDAO = tenantDAO;
    }

    public @Nullable TenantBO getTenant(final TenantId tenantId) {
        return _tenantDAO.get(tenantId);
    }
}
