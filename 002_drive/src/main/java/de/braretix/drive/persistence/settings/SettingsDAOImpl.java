/*
 * Repository implementation that passes each settings call straight to SettingsMapper, with no
 * caching, checks or transaction handling of its own; Spring injects the mapper through the
 * constructor.
 */
package de.braretix.drive.persistence.settings;

import de.braretix.drive.common.settings.model.SettingsBO;
import de.braretix.drive.common.tenant.model.TenantId;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class SettingsDAOImpl implements SettingsDAO {

    private final SettingsMapper _mapper;

    @Autowired
    public SettingsDAOImpl(final SettingsMapper mapper) {
        _mapper = mapper;
    }

    @Override
    public SettingsBO insert(final SettingsBO settings) {
        // The mapper's upsert returns nothing, so the method hands back the same object it was
        // given, not a row reread from the table.
        _mapper.insert(settings);
        return settings;
    }

    @Override
    public SettingsBO getSettings(final TenantId tenantId) {
        return _mapper.getSettings(tenantId);
    }

    @Override
    public List<SettingsBO> getAllSettings() {
        return _mapper.getAllSettings();
    }
}
