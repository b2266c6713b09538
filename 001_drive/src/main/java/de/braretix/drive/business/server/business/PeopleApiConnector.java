/*
 * Access to an external people service: whether it is reachable, its version, and a tenant's
 * all-users group; the last two may be null.
 */
package de.braretix.drive.business.server.business;

import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.common.usergroup.model.UserGroupId;

import javax.annotation.CheckForNull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface PeopleApiConnector {
   public boolean available();

   @CheckForNull
   public String getPeopleVersion();

   @CheckForNull
   public UserGroupId getAllUsersGroupForTenant(TenantId tenantId);
}
