/*
 * Immutable tenant value: its id, name and subdomain.
 */
package de.braretix.drive.common.tenant.model;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public record TenantBO(TenantId id, String name, String subdomain) {
}
