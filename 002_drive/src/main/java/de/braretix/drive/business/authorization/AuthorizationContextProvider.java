/*
 * Creates the authorization context for a person, either from the person id alone or together with
 * a tenant that may be null.
 */
package de.braretix.drive.business.authorization;

import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;

import org.jspecify.annotations.Nullable;

public interface AuthorizationContextProvider {
  PersonAuthorizationContext forPerson(PersonId personId);

  PersonAuthorizationContext forPersonWithTenant(PersonId personId, @Nullable TenantId tenantId);
}
