package de.braretix.drive.business.common;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings shared by the apps: {@code just.common.antivirus-enabled} switches virus scanning on for the whole system
 * (each tenant still enables it in its settings).
 */
@ConfigurationProperties(prefix = "just.common")
public class CommonConfigurationProperties {

    private boolean _antivirusEnabled;

    public boolean isAntivirusEnabled() {
        return _antivirusEnabled;
    }

    public void setAntivirusEnabled(final boolean antivirusEnabled) {
        _antivirusEnabled = antivirusEnabled;
    }
}
