/*
 * Contract for per-tenant settings holding two switches, public links and antivirus; each insert
 * method sets one switch and returns the stored settings.
 */
package de.braretix.drive.business.settings;

import de.braretix.drive.common.settings.model.SettingsBO;
import de.braretix.drive.common.tenant.model.TenantId;

import java.util.List;

import org.jspecify.annotations.Nullable;

public interface SettingsService {
	/**
	 * May return null when the tenant has no stored settings.
	 */
	@Nullable
	SettingsBO getSettings(final TenantId tenantId);

	List<SettingsBO> getAllSettings();

	SettingsBO insertPublicLinksSettings(final TenantId tenantId, final boolean publicLinksEnabled);

	SettingsBO insertAntivirusSettings(final TenantId tenantId, final boolean antivirusEnabled);

	boolean isPublicLinksEnabled(final TenantId tenantId);

	boolean isAntivirusEnabled(final @Nullable TenantId tenantId);
}
