package de.braretix.drive.rest.controllers;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.authorization.PersonAuthorizationContext;
import de.braretix.drive.business.common.FileUploadConfigProperties;
import de.braretix.drive.business.person.PersonConfigService;
import de.braretix.drive.business.settings.SettingsService;
import de.braretix.drive.business.usergroup.UserGroupService;
import de.braretix.drive.common.document.model.DocumentListSortParams;
import de.braretix.drive.common.person.model.PersonConfigBO;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.common.usergroup.model.UserGroupId;
import de.braretix.drive.rest.models.DocumentListSortParamsUpdate;
import de.braretix.drive.rest.models.StartupConfig;
import de.braretix.permission.client.model.CoreApp;
import de.braretix.permission.client.model.Role;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api", produces = "application/json")
@Schema(description = "Configuration")
public class ConfigController {
  private final SettingsService _settingsService;
  private final String _fileSyncDownloadPageURL;
  private final ImmutableSet<String> _newFileTypes;
  private final UserGroupService _userGroupService;
  private final FileUploadConfigProperties _uploadConfigProperties;
  private final PersonConfigService _personConfigService;

  @Autowired
  public ConfigController(
      final SettingsService settingsService,
      @Value("${just.drive.fileSync.downloadPageURL}") final String fileSyncDownloadPageURL,
      @Value("#{'${just.drive.newfiles.extensions}'}") final String[] newFileTypes,
      final FileUploadConfigProperties uploadConfigProperties,
      final UserGroupService userGroupService,
      final PersonConfigService personConfigService) {
    _settingsService = settingsService;
    _fileSyncDownloadPageURL = fileSyncDownloadPageURL;
    _uploadConfigProperties = uploadConfigProperties;
    // Duplicate extensions in the property collapse into one entry.
    _newFileTypes = ImmutableSet.copyOf(newFileTypes);
    _userGroupService = userGroupService;
    _personConfigService = personConfigService;
  }

  @RequestMapping(value = "/config", method = RequestMethod.GET)
  @Operation(description = "Retrieves the config needed at startup for the requesting user.")
  public StartupConfig startupConfig(final PersonAuthorizationContext authCtx) {
    final PersonId personId = authCtx.getPersonId();
    final TenantId tenantId = authCtx.getNonnullTenantId();
    final UserGroupId allUsersGroupId = getAllUsersGroupId(authCtx, tenantId);
    final DocumentListSortParams documentListSortParams =
        _personConfigService.getPersonConfig(personId).getDocumentListSortParams();
    return new StartupConfig(
        _settingsService.isPublicLinksEnabled(tenantId),
        personId,
        _fileSyncDownloadPageURL,
        _newFileTypes,
        mayCreateShares(authCtx),
        _uploadConfigProperties.getUploadMaxFileSize().toBytes(),
        allUsersGroupId,
        documentListSortParams,
        _settingsService.isAntivirusEnabled(tenantId));
  }

  /**
   * Creating shares requires write permission on the Drive app for the caller's tenant. Without a
   * tenant it is always denied.
   */
  private boolean mayCreateShares(final PersonAuthorizationContext authCtx) {
    final TenantId tenantId = authCtx.getTenantId();
    if (tenantId == null) {
      return false;
    }
    return authCtx.may(Role.writeApp(CoreApp.DRIVE, tenantId.getId()));
  }

  /**
   * Returns null when there is no tenant, when the tenant has no all-users group, or when the
   * caller may not read that group. The client therefore only receives an id it is allowed to
   * read.
   */
  private @Nullable UserGroupId getAllUsersGroupId(
      final AuthorizationContext authCtx, final @Nullable TenantId tenantId) {
    if (tenantId == null) {
      return null;
    }
    final UserGroupId allUsersGroupId = _userGroupService.getAllUsersGroupId(tenantId);
    if (allUsersGroupId == null) {
      return null;
    }
    final boolean maySeeAllUsersGroup =
        authCtx.may(Role.read(allUsersGroupId.asPermissionRole().asString()));
    if (!maySeeAllUsersGroup) {
      return null;
    }
    return allUsersGroupId;
  }

  @PostMapping("/config/setDocumentListSortOrder")
  public void setDocumentListSortOrder(
      final PersonAuthorizationContext context,
      @RequestBody final DocumentListSortParamsUpdate params) {
    final PersonId personId = context.getPersonId();
    // The full config is loaded first, so only the sort params change and all other stored person
    // settings are written back unchanged.
    final PersonConfigBO personConfig = _personConfigService.getPersonConfig(personId);
    personConfig.setDocumentListSortParams(params.toDocumentListSortParams());
    _personConfigService.savePersonConfig(personId, personConfig);
  }
}
