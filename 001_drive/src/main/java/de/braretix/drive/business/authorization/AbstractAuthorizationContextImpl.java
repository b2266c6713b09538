package de.braretix.drive.business.authorization;

import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Abstract AuthorizationContext.
 */
@ParametersAreNonnullByDefault
public abstract class AbstractAuthorizationContextImpl
    implements PersonAuthorizationContext
{
  
  /**
   * The person.
   */
  protected final PersonId _personId;
  
  /**
   * The tenantId.
   */
  private final TenantId _tenantId;

  /**
   * Create a new AbstractAuthorizationContext.
   * 
   * @param personId
   *          the effective person
   * @param tenantId
   *          the tenant, if there is a tenant
   */
  protected AbstractAuthorizationContextImpl(final PersonId personId,
      @Nullable final TenantId tenantId)
  {
    _personId = personId;
    // May be null. Contexts created without a tenant keep null here, and getTenantId returns it
    // unchanged.
    _tenantId = tenantId;
  }

  @Override
  public PersonId getPersonId()
  {
    return _personId;
  }

  @Override
  public TenantId getTenantId()
  {
    return _tenantId;
  }

  @Override
  @Nonnull
  public TenantId getNonnullTenantId()
  {
    // For callers that require a tenant: throws NullPointerException with "missing tenantId"
    // instead of returning null.
    return Optional.ofNullable(_tenantId)
        .orElseThrow(() -> new NullPointerException("missing tenantId"));
  }
}
