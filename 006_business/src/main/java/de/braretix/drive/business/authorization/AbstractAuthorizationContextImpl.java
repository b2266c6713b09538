/*
 * Base for person-scoped authorization contexts that holds the person and an optional tenant, both
 * fixed at construction. Subclasses implement the remaining interface methods.
 */
package de.braretix.drive.business.authorization;

import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;

import java.util.Optional;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public abstract class AbstractAuthorizationContextImpl implements PersonAuthorizationContext {

  protected final PersonId _personId;

  private final TenantId _tenantId;

  protected AbstractAuthorizationContextImpl(PersonId personId, @Nullable TenantId tenantId) {
    _personId = personId;
    _tenantId = tenantId;
  }

  @Override
  public PersonId getPersonId() {
    return _personId;
  }

  @Override
  public TenantId getTenantId() {
    return _tenantId;
  }

  @Override
  public TenantId getNonnullTenantId() {
    // Throws a NullPointerException with the message "missing tenantId" when the context was built
    // without a tenant, where getTenantId would return null instead.
    return Optional.ofNullable(_tenantId).orElseThrow(() -> new NullPointerException("missing tenantId"));
  }
}
