/*
 * Tenant-manager endpoints under /internal switch public links and antivirus on or off for the
 * caller's tenant and read that tenant's settings. Each handler checks the tenant manager role
 * first and then works on the caller's tenant id through SettingsService.
 */
package de.braretix.drive.rest.internal.controllers;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.common.VirusScanEnabledConfigService;
import de.braretix.drive.business.settings.SettingsService;
import de.braretix.drive.common.settings.model.SettingsBO;

import io.swagger.v3.oas.annotations.media.Schema;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/internal",produces = "application/json")
@Schema(description = "DriveInternal")
public class InternalSettingsController {

    private final SettingsService _settingsService;
    private final VirusScanEnabledConfigService _virusScanEnabledConfigService;

    @Autowired
    public InternalSettingsController(SettingsService settingsService, VirusScanEnabledConfigService virusScanEnabledConfigService) {
        _settingsService = settingsService;
        _virusScanEnabledConfigService =  virusScanEnabledConfigService;
    }

    @RequestMapping(path = "/settings/publicLinks/{enabled}", method = RequestMethod.PATCH)
    public SettingsBO setPublicLinksEnabled(AuthorizationContext authContext, @PathVariable boolean enabled) {
        authContext.checkTenantManager();
        return _settingsService.insertPublicLinksSettings(authContext.getNonnullTenantId(), enabled);
    }

    @RequestMapping(path = "/settings/antivirus/{enabled}", method = RequestMethod.PATCH)
    public SettingsBO setAntivirusEnabled(AuthorizationContext authContext, @PathVariable boolean enabled) {
        authContext.checkTenantManager();
        // The setting is stored first; if the insert throws, the scanner trigger below never runs.
        SettingsBO settings =  _settingsService.insertAntivirusSettings(authContext.getNonnullTenantId(), enabled);
        // Passes the same flag on to the virus scan configuration service after the tenant setting
        // is saved.
        _virusScanEnabledConfigService.triggerVirusScannerEnabled(enabled);
        return settings;
    }

    @RequestMapping(path = "/settings", method = RequestMethod.GET)
    public @Nullable SettingsBO getSettings(AuthorizationContext authContext) {
        authContext.checkTenantManager();
        return _settingsService.getSettings(authContext.getNonnullTenantId());
    }

}
