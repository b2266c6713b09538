/*
 * Builds a fresh DefaultAuthorizationContext on every call. Each context holds the person, an
 * optional tenant, and the shared resolver and permission connector. The singleton service
 * therefore keeps no per-person state.
 */
package de.braretix.drive.business.authorization.impl;

import de.braretix.drive.business.authorization.AuthorizationContextProvider;
import de.braretix.drive.business.authorization.AuthorizationResolver;
import de.braretix.drive.business.authorization.PersonAuthorizationContext;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.permission.client.rest.PermissionRequestConnector;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuthorizationContextProviderImpl implements AuthorizationContextProvider {

  private final AuthorizationResolver _authorizationResolver;

  private final PermissionRequestConnector _permissionRequestConnector;

  @Autowired
  public AuthorizationContextProviderImpl(AuthorizationResolver authorizationResolver, PermissionRequestConnector permissionRequestConnector) {
    _permissionRequestConnector = permissionRequestConnector;
    _authorizationResolver = authorizationResolver;
  }

  @Override
  public PersonAuthorizationContext forPerson(PersonId personId) {
    // Gives the same result as calling forPersonWithTenant with a null tenant.
    return new DefaultAuthorizationContext(personId, null, _authorizationResolver, _permissionRequestConnector);
  }

  @Override
  public PersonAuthorizationContext forPersonWithTenant(PersonId personId, @Nullable TenantId tenantId) {
    // The tenant may be null. It is passed unchanged to the AbstractAuthorizationContextImpl
    // constructor.
    return new DefaultAuthorizationContext(personId, tenantId, _authorizationResolver, _permissionRequestConnector);
  }
}
