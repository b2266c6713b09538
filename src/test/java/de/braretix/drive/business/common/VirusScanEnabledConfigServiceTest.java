/*
 * Checks that the antivirus flag kept in ZooKeeper follows the tenant settings. After each
 * settings insert the test calls triggerVirusScannerEnabled, then reads the node directly through
 * the Curator client at the service's path.
 */
package de.braretix.drive.business.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.braretix.drive.DriveServerTest;
import de.braretix.drive.business.settings.SettingsService;
import de.braretix.drive.common.tenant.model.TenantId;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.apache.curator.framework.CuratorFramework;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The tenant antivirus switch: the tenant settings and the flag the virus scanner reads from ZooKeeper. */
class VirusScanEnabledConfigServiceTest extends DriveServerTest {

    @Autowired
    private SettingsService _settings;
    @Autowired
    private VirusScanEnabledConfigService _virusScanConfig;
    @Autowired
    private CuratorFramework _zookeeper;

    /**
     * Reads the raw node bytes as UTF-8 text; the service is expected to write the literal strings
     * true or false.
     */
    private String flag() throws Exception {
        return new String(_zookeeper.getData().forPath(VirusScanEnabledConfigService.ANTIVIRUS_ENABLED_PATH),
                StandardCharsets.UTF_8);
    }

    @Test
    void theScannerStaysOnWhileAnyTenantWantsIt() throws Exception {
        final TenantId enabled = new TenantId(UUID.randomUUID());
        final TenantId disabled = new TenantId(UUID.randomUUID());
        _settings.insertAntivirusSettings(enabled, true);
        // One tenant with scanning on is enough to switch the flag on.
        _virusScanConfig.triggerVirusScannerEnabled(true);
        assertEquals("true", flag());

        _settings.insertAntivirusSettings(disabled, false);
        // Triggering with false does not turn the flag off while another tenant still has scanning
        // enabled.
        _virusScanConfig.triggerVirusScannerEnabled(false);
        assertEquals("true", flag());
        // A tenant stored with false and a null tenant both read as disabled.
        assertEquals(List.of(true, false, false), List.of(_settings.isAntivirusEnabled(enabled),
                _settings.isAntivirusEnabled(disabled), _settings.isAntivirusEnabled(null)));
    }
}
