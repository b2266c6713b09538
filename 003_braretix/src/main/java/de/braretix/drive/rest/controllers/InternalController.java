/*
 * Exposes REST endpoints under /internal that read a tenant's settings or switch its public-link
 * and antivirus flags. Each handler takes the tenant from the authorization context and checks the
 * manage role for that tenant. It then calls the settings service and returns the resulting
 * settings object as JSON.
 */
package de.braretix.drive.rest.controllers;

import static de.braretix.permission.client.model.Role.manage;
import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.PATCH;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.settings.SettingsService;
import de.braretix.drive.common.settings.model.SettingsBO;
import de.braretix.drive.common.tenant.model.TenantId;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/internal", produces = MediaType.APPLICATION_JSON_VALUE)
@Schema(description = "DriveInternal")
@ParametersAreNonnullByDefault
public class InternalController {

  @Autowired
  public InternalController(final SettingsService settingsService) {
    _settingsService = settingsService;
  }

  static final String API_MAPPING = "/internal";

  private final SettingsService _settingsService;

  /**
   * Spring converts the enabled path segment to a boolean, so a segment that does not convert
   * fails the request before this method runs.
   */
  @RequestMapping(path = "/settings/publicLinks/{enabled}", method = PATCH)
  public SettingsBO setPublicLinksEnabled(
      AuthorizationContext authContext, @PathVariable final boolean enabled) {
    // The role is built from the caller's own tenant, so the check and the write below both use
    // that same tenant.
    authContext.check(manage(authContext.getNonnullTenantId().asPermissionRole().asString()));
    return _settingsService.insertPublicLinksSettings(authContext.getNonnullTenantId(), enabled);
  }

  @RequestMapping(path = "/settings/antivirus/{enabled}", method = PATCH)
  public SettingsBO setAntivirusEnabled(
      AuthorizationContext authContext, @PathVariable final boolean enabled) {
    authContext.check(manage(authContext.getNonnullTenantId().asPermissionRole().asString()));
    return _settingsService.insertAntivirusSettings(authContext.getNonnullTenantId(), enabled);
  }

  @RequestMapping(path = "/settings", method = GET)
  public SettingsBO getSettings(AuthorizationContext authContext) {
    // The tenant is read once and reused for both the role check and the lookup.
    TenantId tenantId = authContext.getNonnullTenantId();
    authContext.check(manage(tenantId.asPermissionRole().asString()));
    return _settingsService.getSettings(tenantId);
  }
}
