/*
 * Implements the settings contract on top of the settings DAO, adding defaults and a global
 * antivirus switch. Each insert reads the tenant's current settings, keeps the switch it does not
 * change, writes a whole new settings record and reads it back. The flag checks treat missing
 * settings as disabled. The antivirus check also needs the application-wide antivirus property
 * from the common configuration.
 */
package de.braretix.drive.business.settings;

import de.braretix.drive.business.common.CommonConfigurationProperties;
import de.braretix.drive.common.settings.model.SettingsBO;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.persistence.settings.SettingsDAO;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SettingsServiceImpl implements SettingsService {
	private final SettingsDAO _settingsDAO;
	/**
	 * Application-wide configuration; when its antivirus switch is off, isAntivirusEnabled returns
	 * false for every tenant.
	 */
	private final CommonConfigurationProperties _commonConfig;

	@Autowired
	public SettingsServiceImpl(final SettingsDAO settingsDAO, final CommonConfigurationProperties commonConfig) {
		_settingsDAO = settingsDAO;
		_commonConfig = commonConfig;
	}

	@Override
	public @Nullable SettingsBO getSettings(final TenantId tenantId) {
		return _settingsDAO.getSettings(tenantId);
	}

	@Override
	public List<SettingsBO> getAllSettings() {
		return _settingsDAO.getAllSettings();
	}

	@Override
	public SettingsBO insertPublicLinksSettings(final TenantId tenantId, final boolean publicLinksEnabled) {
		// The record is written whole, so the antivirus flag is copied from the existing settings;
		// with no settings it defaults to false.
		SettingsBO existingSettings = getSettings(tenantId);
		if (existingSettings != null) {
			return insertSettings(tenantId, publicLinksEnabled, existingSettings.antivirusEnabled());
		}
		return insertSettings(tenantId, publicLinksEnabled, false);
	}

	@Transactional
	@Override
	public SettingsBO insertAntivirusSettings(final TenantId tenantId, final boolean antivirusEnabled) {
		SettingsBO existingSettings = getSettings(tenantId);
		if (existingSettings != null) {
			return insertSettings(tenantId, existingSettings.publicLinksEnabled(), antivirusEnabled);
		}
		return insertSettings(tenantId, false, antivirusEnabled);
	}

	private SettingsBO insertSettings(
			final TenantId tenantId, final boolean publicLinksEnabled, final boolean antivirusEnabled) {
		SettingsBO settings = new SettingsBO(tenantId, publicLinksEnabled, antivirusEnabled);
		_settingsDAO.insert(settings);
		// Reads back through the DAO rather than returning the built object, so the caller gets
		// what the store now holds.
		return _settingsDAO.getSettings(settings.tenantId());
	}

	@Override
	public boolean isPublicLinksEnabled(final TenantId tenantId) {
		SettingsBO settings = getSettings(tenantId);
		return settings != null && settings.publicLinksEnabled();
	}

	@Override
	public boolean isAntivirusEnabled(final @Nullable TenantId tenantId) {
		// The global switch is checked first: when the configuration disables antivirus, no tenant
		// lookup happens and the result is false.
		if (!_commonConfig.isAntivirusEnabled()) {
			return false;
		}
		if (tenantId == null) {
			return false;
		}
		SettingsBO settings = getSettings(tenantId);
		return settings != null && settings.antivirusEnabled();
	}
}
