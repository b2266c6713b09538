/*
 * Serves GET /api/config, the configuration a client loads at startup for the requesting user. The
 * response combines two feature toggles, the user's person id, the file sync download page URL,
 * the allowed new-file extensions, and whether the user may create shares. The URL and extensions
 * are read from properties once, at construction. The toggles and the permission are evaluated on
 * every request.
 */
package de.braretix.drive.rest.controllers;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.authorization.PersonAuthorizationContext;
import de.braretix.drive.business.common.FeatureToggleProvider;
import de.braretix.drive.common.authorization.model.PermissionAction;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.rest.models.StartupConfig;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

@RestController
@RequestMapping(value = "/api", produces = { MediaType.APPLICATION_JSON_VALUE })
@Api(value = "Configuration")
@ParametersAreNonnullByDefault
public class ConfigController {
  private final FeatureToggleProvider _featureToggleProvider;
  private final String _fileSyncDownloadPageURL;
  // Holds the extensions offered when creating new files. Spring converts the comma-separated
  // property into an array. For example, "docx,xlsx,docx" becomes three entries, and copyOf keeps
  // them in first-seen order without duplicates: {docx, xlsx}.
  private final ImmutableSet<String> _newFileTypes;

  @Autowired
  public ConfigController(final FeatureToggleProvider featureToggleProvider,
      @Value("${just.drive.fileSync.downloadPageURL}") final String fileSyncDownloadPageURL,
      @Value("#{'${just.drive.newfiles.extensions}'}") final String[] newFileTypes) {

    _featureToggleProvider = featureToggleProvider;
    _fileSyncDownloadPageURL = fileSyncDownloadPageURL;
    _newFileTypes = ImmutableSet.copyOf(newFileTypes);
  }

  @ApiOperation(value = "Retrieves the config needed at startup for the requesting user.")
  @RequestMapping(value = "/config", method = RequestMethod.GET)
  @Nonnull
  public StartupConfig startupConfig(@ApiIgnore final PersonAuthorizationContext authCtx) {
    PersonId personId = authCtx.getPersonId();
    TenantId tenantId = authCtx.getTenantId();
    // A null tenant short-circuits to false. In that case no permission check is made, and
    // asPermissionItemRole is never called on null.
    boolean mayCreateShares = tenantId != null
        && authCtx.may(tenantId.asPermissionItemRole(PermissionAction.CREATE_SHARE));
    // The feature toggles are queried on each call and not cached in this controller.
    return new StartupConfig(_featureToggleProvider.isPublicLinksEnabled(),
        _featureToggleProvider.isPeopleUserGroupsEnabled(),
        personId, _fileSyncDownloadPageURL, _newFileTypes, mayCreateShares);
  }
}
