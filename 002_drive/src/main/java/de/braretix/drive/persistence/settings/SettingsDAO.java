/*
 * Contract for storing one settings record per tenant, reading one tenant's settings, and listing
 * every stored record.
 */
package de.braretix.drive.persistence.settings;

import de.braretix.drive.common.settings.model.SettingsBO;
import de.braretix.drive.common.tenant.model.TenantId;

import java.util.List;

public interface SettingsDAO {
    SettingsBO insert(final SettingsBO settings);

    SettingsBO getSettings(final TenantId tenantId);

    List<SettingsBO> getAllSettings();
}
