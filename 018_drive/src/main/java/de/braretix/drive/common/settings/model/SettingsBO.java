/*
 * Per-tenant switches for public links and antivirus, held in a record with value equality.
 */
package de.braretix.drive.common.settings.model;

import de.braretix.drive.common.tenant.model.TenantId;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public record SettingsBO(TenantId tenantId, boolean publicLinksEnabled, boolean antivirusEnabled) {
}
