/*
 * Builds authorization contexts for a person on demand. Each call returns a new
 * DefaultAuthorizationContext holding the person, an optional tenant, and the single injected
 * resolver and permission connector, which every context shares.
 */
package de.braretix.drive.business.authorization.impl;

import de.braretix.drive.business.authorization.AuthorizationContextProvider;
import de.braretix.drive.business.authorization.AuthorizationResolver;
import de.braretix.drive.business.authorization.PersonAuthorizationContext;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.permission.client.rest.PermissionRequestConnector;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link AuthorizationContextProvider}.
 */
@Service
@ParametersAreNonnullByDefault
public class AuthorizationContextProviderImpl implements AuthorizationContextProvider
{
  /**
   * Shared by every context this provider creates; the provider keeps no per-person state and
   * caches nothing.
   */
  private final AuthorizationResolver _authorizationResolver;
  private final PermissionRequestConnector _permissionRequestConnector;

  /**
   * Create a new instance.
   *
   * @param authorizationResolver
   *          the authorization resolver
   * @param permissionRequestConnector
   *          the permission request connector
   */
  @Autowired
  public AuthorizationContextProviderImpl(
      final AuthorizationResolver authorizationResolver,
      final PermissionRequestConnector permissionRequestConnector)
  {
    _permissionRequestConnector = permissionRequestConnector;
    _authorizationResolver = authorizationResolver;
  }

  @Override
  public PersonAuthorizationContext forPerson(final PersonId personId)
  {
    // The tenant is passed as null, so this context carries no tenant; forPersonWithTenant is the
    // variant that supplies one.
    return new DefaultAuthorizationContext(personId, null, _authorizationResolver, _permissionRequestConnector);
  }

  @Override
  public PersonAuthorizationContext forPersonWithTenant(final PersonId personId, final TenantId tenantId)
  {
    // The same as forPerson, except that the given tenant is stored in the context alongside the
    // person.
    return new DefaultAuthorizationContext(personId, tenantId, _authorizationResolver, _permissionRequestConnector);
  }
}
