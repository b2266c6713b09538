/*
 * Answers authorization questions for one person, with an optional tenant. Action checks go to an
 * AuthorizationResolver. Role checks go to the permission service through the connector, with the
 * person's permission role as the subject. check throws on any unknown or refused role, may
 * returns a plain boolean, and getSearchRoles asks the service which roles apply to the person's
 * searches.
 */
package de.braretix.drive.business.authorization.impl;

import static de.braretix.permission.client.model.AuthorizationResult.NOT_ALLOWED;
import static de.braretix.permission.client.model.AuthorizationResult.NOT_FOUND;
import static de.braretix.permission.client.model.AuthorizationResult.OK;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.authorization.AbstractAuthorizationContextImpl;
import de.braretix.drive.business.authorization.AuthorizationKey;
import de.braretix.drive.business.authorization.AuthorizationResolver;
import de.braretix.drive.business.authorization.AuthorizationResult;
import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.permission.client.model.Role;
import de.braretix.permission.client.rest.PermissionRequestConnector;

import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DefaultAuthorizationContext extends AbstractAuthorizationContextImpl {

   @VisibleForTesting
   final PermissionRequestConnector _permissionRequestConnector;

   private final AuthorizationResolver _authorizationResolver;


   public DefaultAuthorizationContext(final PersonId personId,
         @Nullable final TenantId tenantId,
         final AuthorizationResolver authorizationResolver,
         final PermissionRequestConnector permissionRequestConnector) {
      super(personId, tenantId);

      _authorizationResolver = authorizationResolver;
      _permissionRequestConnector = permissionRequestConnector;
   }

   @Override
   public <I extends AbstractId<?>> ImmutableMap<AuthorizationKey<I>, AuthorizationResult> allowed(
         final Set<AuthorizationKey<I>> actions) {
      // Delegates entirely to the resolver that was given to the constructor.
      return _authorizationResolver.resolveAllowedActions(actions);
   }

   @Override
   public void check(final Set<Role> rolesToCheck) {
      // A single connector call covers all roles. An empty set still makes the call and then
      // passes, because both filters below stay empty.
      ImmutableMap<Role, de.braretix.permission.client.model.AuthorizationResult> result = _permissionRequestConnector.hasRoles(rolesToCheck, 
            ImmutableSet.of(_personId.asPermissionRole()));
      
      // A role missing from the answer counts as NOT_FOUND through getOrDefault, so an incomplete
      // answer also throws.
      final ImmutableSet<Role> notFound = rolesToCheck.stream().
            filter(role -> NOT_FOUND.equals(result.getOrDefault(role, NOT_FOUND))).collect(ImmutableSet.toImmutableSet()); 
      if (!notFound.isEmpty()) {
         throwPermissionDenied(rolesToCheck);
      }
      
      // This runs only when every role was found. Results other than NOT_FOUND and NOT_ALLOWED
      // pass.
      final ImmutableSet<Role> notAllowed = rolesToCheck.stream().
            filter(role -> NOT_ALLOWED.equals(result.get(role))).collect(ImmutableSet.toImmutableSet()); 
      if (!notAllowed.isEmpty()) {
         throwPermissionDenied(rolesToCheck);
      }   
   }

   @Override
   public boolean may(final Role roleToCheck) {
      ImmutableMap<Role, de.braretix.permission.client.model.AuthorizationResult> result = _permissionRequestConnector.hasRoles(ImmutableSet.of(roleToCheck), 
            ImmutableSet.of(_personId.asPermissionRole()));

      // Only an OK result allows the role. A missing entry gives null, and then the method returns
      // false.
      return OK == result.get(roleToCheck);
   }

   private void throwPermissionDenied(final Set<Role> rolesToCheck) {
      // The message lists every role that was checked, not only the ones that failed.
      throw new PermissionDeniedException("One or more of the provided member IDs " + rolesToCheck + " are invalid");
   }

   @Override
   public ImmutableSet<Role> getSearchRoles() {
      return _permissionRequestConnector.searchRoles(_personId.asPermissionRole());
   }
}
