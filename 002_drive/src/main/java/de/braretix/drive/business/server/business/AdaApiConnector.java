package de.braretix.drive.business.server.business;

import de.braretix.drive.common.tenant.model.TenantId;

import java.util.Set;

/**
 * Callers get an empty set both when the lookup fails and when the tenant has no managers, so the
 * two cases look the same.
 */
public interface AdaApiConnector {

    /**
     * Calls the ADA internal API and retrieve the manager for the requested
     * Tenant. In case of an error or empty list an empty Set is returned!
     * 
     * @param tenantId
     *            Id of the tenant of which the managers are requested
     * @return Set of managers for the given tenant, in case of error empty Set
     */
    Set<String> getTenantManagers(TenantId tenantId);
}
