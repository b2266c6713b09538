/*
 * Checks the tenant and settings DAOs. A tenant upsert first inserts and then overwrites by id,
 * returning the stored row. Delete returns the removed row and leaves nothing to get. Settings
 * stored twice for one tenant read back as the later values.
 */
package de.braretix.drive.persistence.tenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.braretix.drive.common.settings.model.SettingsBO;
import de.braretix.drive.common.tenant.model.TenantBO;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.persistence.PersistenceTest;
import de.braretix.drive.persistence.settings.SettingsDAO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class TenantAndSettingsDAOTest extends PersistenceTest {

	@Autowired
	private TenantDAO _tenantDAO;
	@Autowired
	private SettingsDAO _settingsDAO;

	@Test
	void upsertsAndDeletesTenants() {
		final TenantId id = TenantId.random();
		// The return value is the stored tenant. The second upsert with the same id changes only
		// the name.
		assertEquals(new TenantBO(id, "Acme", "acme"), _tenantDAO.upsert(new TenantBO(id, "Acme", "acme")));
		assertEquals(new TenantBO(id, "Acme Inc", "acme"), _tenantDAO.upsert(new TenantBO(id, "Acme Inc", "acme")));
		assertEquals(new TenantBO(id, "Acme Inc", "acme"), _tenantDAO.get(id));
		// Delete hands back the row it removed, and the following get yields null.
		assertEquals(new TenantBO(id, "Acme Inc", "acme"), _tenantDAO.delete(id));
		assertNull(_tenantDAO.get(id));
	}

	@Test
	void storesTheSettingsOfATenant() {
		final TenantId tenant = TenantId.random();
		// A tenant without stored settings yields null rather than defaults.
		assertNull(_settingsDAO.getSettings(tenant));
		_settingsDAO.insert(new SettingsBO(tenant, true, false));
		// A second insert for the same tenant does not fail, and reads afterwards, both single and
		// in the full list, give its values.
		_settingsDAO.insert(new SettingsBO(tenant, false, true));
		assertEquals(new SettingsBO(tenant, false, true), _settingsDAO.getSettings(tenant));
		assertTrue(_settingsDAO.getAllSettings().contains(new SettingsBO(tenant, false, true)));
	}
}
