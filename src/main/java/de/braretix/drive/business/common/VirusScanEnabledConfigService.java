/*
 * Writes "true" or "false" to a ZooKeeper node for the virus scanner. The value is true when the
 * caller passes true or when any tenant's stored settings enable antivirus. Write failures are
 * only logged.
 */
package de.braretix.drive.business.common;

import de.braretix.drive.business.settings.SettingsService;
import de.braretix.drive.common.settings.model.SettingsBO;

import java.nio.charset.StandardCharsets;

import org.apache.curator.framework.CuratorFramework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Tells the virus scanner, through the Zookeeper node {@value #ANTIVIRUS_ENABLED_PATH}, whether any tenant wants
 * its files scanned.
 */
@Service
public class VirusScanEnabledConfigService {

    private static final Logger LOG = LoggerFactory.getLogger(VirusScanEnabledConfigService.class);

    static final String ANTIVIRUS_ENABLED_PATH = "/just/config/common/antivirusEnabled";

    private final CuratorFramework _zookeeperClient;
    private final SettingsService _settingsService;

    public VirusScanEnabledConfigService(final CuratorFramework zookeeperClient, final SettingsService settingsService) {
        _zookeeperClient = zookeeperClient;
        _settingsService = settingsService;
    }

    public void triggerVirusScannerEnabled(final boolean enabled) {
        // When enabled is true the settings are never loaded; when false, the node still becomes
        // true if another tenant keeps scanning on.
        final boolean anyEnabled = enabled
                || _settingsService.getAllSettings().stream().anyMatch(SettingsBO::antivirusEnabled);
        try {
            // create().orSetData() writes whether or not the node exists, and
            // creatingParentsIfNeeded adds the parent path first.
            _zookeeperClient.create().orSetData().creatingParentsIfNeeded()
                    .forPath(ANTIVIRUS_ENABLED_PATH, String.valueOf(anyEnabled).getBytes(StandardCharsets.UTF_8));
        } catch (final Exception e) {
            // Failure is only logged, so the caller goes on and the node keeps its former value.
            LOG.warn("Could not store {} in zookeeper", ANTIVIRUS_ENABLED_PATH, e);
        }
    }
}
