/*
 * Base for person authorization contexts that stores the acting person and an optional tenant and
 * serves both through getters. Subclasses supply the actual permission checks.
 */
package de.braretix.drive.business.authorization;

import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

public abstract class AbstractAuthorizationContextImpl implements PersonAuthorizationContext {
  protected final PersonId _personId;
  private final @Nullable TenantId _tenantId;

  protected AbstractAuthorizationContextImpl(final PersonId personId,
      final @Nullable TenantId tenantId) {
    _personId = personId;
    _tenantId = tenantId;
  }

  @Override
  public PersonId getPersonId() {
    return _personId;
  }

  @Override
  public @Nullable TenantId getTenantId() {
    return _tenantId;
  }

  @Override
  public TenantId getNonnullTenantId() {
    // Turns a missing tenant into an immediate NullPointerException with the message "missing
    // tenantId", so tenant-dependent checks fail at once instead of passing null on.
    return Optional.ofNullable(_tenantId)
        .orElseThrow(() -> new NullPointerException("missing tenantId"));
  }
}
