package de.braretix.drive.business.authorization;

import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Per the method docs, each call returns a new context. Callers must not rely on getting the same
 * instance for the same person twice.
 */
@ParametersAreNonnullByDefault
public interface AuthorizationContextProvider {

  /**
   * Creates a context for the specified person
   *
   * @param person
   *          some person
   * @return a new authorization-context
   */
  @Nonnull
  PersonAuthorizationContext forPerson(PersonId person);

  /**
   * Creates a context for the specified person and tenant.
   *
   * @param person
   *          some person
   * @param tenant
   *          the tenant, may be null
   * @return a new authorization-context
   */
  @Nonnull
  PersonAuthorizationContext forPersonWithTenant(PersonId person, @Nullable TenantId tenant);
}
