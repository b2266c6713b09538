package de.braretix.drive.rest.controllers;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.business.item.ItemReadService;
import de.braretix.drive.business.search.SearchAuthorizationContext;
import de.braretix.drive.business.shares.SharesService;
import de.braretix.drive.common.accessrequest.model.AccessRequestBO;
import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.shares.model.ShareBO;
import de.braretix.drive.rest.exceptions.UnknownResourceException;
import de.braretix.drive.rest.models.Person;
import de.braretix.drive.rest.models.Share;
import de.braretix.drive.rest.models.ShareCreateModel;
import de.braretix.drive.rest.models.ShareDetails;
import de.braretix.drive.rest.models.ShareEditModel;
import de.braretix.drive.rest.models.SharePermission;
import de.braretix.drive.rest.share.SharesFrontendService;
import de.braretix.permission.client.model.Role;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

/**
 * Manages the creation, modification and deletion of Shares as well
 * as the retrieval of information about Shares.
 */
@RestController
@RequestMapping(value = "/api/shares", produces = MediaType.APPLICATION_JSON_VALUE)
@Api("Shares")
@ParametersAreNonnullByDefault
public class ShareController {

    private final SharesService _sharesService;
    private final ItemReadService _itemReadService;
    private final SharesFrontendService _sharesFrontendService;

    @Autowired
    public ShareController(
        final SharesService sharesService,
        final ItemReadService itemReadService,
        final SharesFrontendService sharesFrontendService) {
        _sharesService = sharesService;
        _itemReadService = itemReadService;
        _sharesFrontendService = sharesFrontendService;
    }

    /**
     * Retrieves detailed information about a single Share.
     *
     * @param authCtx Authorization context.
     * @param shareId The id of the Share to be retrieved.
     *
     * @return The Share.
     */
    @ApiOperation("Retrieves detailed information about a single Share")
    @RequestMapping(value = "/{shareId}", method = RequestMethod.GET)
    @Nonnull
    public ShareDetails get(
        @ApiIgnore final AuthorizationContext authCtx,
        @PathVariable final ItemId shareId) {
        try {
            // Return the share details, authorizing the user
            final ShareBO shareDetails = _sharesService.getShareDetails(shareId, authCtx);
            // Only PermissionDeniedException is turned into not-found below. Any other exception
            // from the lookup or conversion propagates unchanged.
            return _sharesFrontendService.convertShareBO(shareDetails);
        } catch (final PermissionDeniedException ex) {
            // Cloak nonexistence/authz difference
            throw new UnknownResourceException("Share " + shareId.toString() + " not found");
        }
    }

    /**
     * Returns a list of Shares accessible by the current user.
     *
     * @param authCtx Authorization context.
     *
     * @return List of Shares accessible by the current user.
     */
    @ApiOperation("Retrieves a list of all the user's Shares")
    @RequestMapping(value = "", method = RequestMethod.GET)
    @Nonnull
    public ImmutableList<Share> get(@ApiIgnore final SearchAuthorizationContext authCtx) {
        // Retrieve all shares that the user can read
        final ImmutableCollection<ItemBO> items = _sharesService.getShares(authCtx);
        return _sharesFrontendService.convertShareBOs(items);
    }

    /**
     * Creates a Share.
     *
     * @param authCtx Authorization context.
     * @param share Additional parameters for share creation.
     *
     * @return The new Share.
     */
    @ApiOperation("Creates a new Share")
    @RequestMapping(value = "", method = RequestMethod.POST)
    @Nonnull
    public Share create(
            @ApiIgnore final AuthorizationContext authCtx,
            @RequestBody final ShareCreateModel share) {
        final PersonId personId = authCtx.getPersonId();
        // Authorization for creation is left to the service, which receives the context. The
        // creator is passed separately from the converted member map.
        final ItemId shareId = _sharesService.createShare(authCtx, personId, share.getName(), _sharesFrontendService.convertMembers(share.getMembers()));
        // The new share should immediately appear in the users 'Shares' folder.
        _sharesService.subscribeShare(shareId, personId);
        // Render the new share
        final ImmutableCollection<ItemBO> items = _itemReadService.getItems(ImmutableSet.of(shareId)).values();
        // The item must be readable right after creation. The response is the first converted item
        // of that lookup.
        return _sharesFrontendService.convertShareBOs(items).get(0);
    }

    /**
     * Creates a access request for a given Share ID.
     *
     * @param authCtx Authorization context.
     * @param folderId ID of the Share
     */
    @ApiOperation("Creates an access request for the given Share, notifying all Share members that " +
                  "the logged-in user desires access to the Share.")
    @RequestMapping(value = "/{folderId}/requestAccess", method = RequestMethod.POST)
    public void requestAccess(
      @ApiIgnore final AuthorizationContext authCtx,
      @PathVariable final DocumentId folderId) {

      // No permission check happens here. The request is always recorded for the calling person
      // against the given ID.
      final PersonId personId = authCtx.getPersonId();
      _sharesService.requestAccess(personId, folderId);
    }

    /**
     * Deletes an access requests for a (possibly multiple) requesting users.
     *
     * Note that this does not grant the requested permissions to any user, it only deletes access requests.
     *
     * @param authCtx Authorization context.
     * @param roleStrings Token strings of the permission roles whose access requests are to be deleted.
     * @param shareId ID of the share for which we want to delete access requests.
     */
    @ApiOperation("Deletes access requests by a users for the given Share without granting the requested permissions")
    @RequestMapping(value = "/{shareId}/pendingAccessRequests", method = RequestMethod.POST)
    public void rejectAccessRequest(
        @ApiIgnore final AuthorizationContext authCtx,
        @PathVariable final ItemId shareId,
        @RequestBody final List<String> roleStrings) {
        // Each token string becomes a Role. Duplicate tokens collapse in the set, so each role's
        // request is handled once.
        final Set<Role> roles = roleStrings.stream().map(Role::create).collect(Collectors.toSet());
        // Authorization is left to the service, which receives the context.
        _sharesService.rejectAccessRequests(roles, shareId, authCtx);
    }

    /**
     * Retrieves a list of all users that have requested access to this share.
     *
     * @param authCtx Authorization context.
     * @param shareId ID of the share for which we want access requests.
     *
     * @return Users that have requested access to a given share.
     */
    @ApiOperation("Retrieves a list of all users that have made a request to access this share.")
    @RequestMapping(value = "/{shareId}/pendingAccessRequests", method = RequestMethod.GET)
    @Nonnull
    public List<Person> getAllUsersRequestingAccessToShare(
        @ApiIgnore final AuthorizationContext authCtx,
        @PathVariable final ItemId shareId) {
        // Authorization is left to the service, which receives the context.
        final ImmutableSet<AccessRequestBO> pendingRequests = _sharesService.getPendingAccessRequestsForShare(shareId, authCtx);
        return _sharesFrontendService.getRequestingUsersFromAccessRequests(pendingRequests);
    }

    /**
     * Updates an existing Share.
     *
     * @param authCtx Authorization context.
     * @param shareId ID of the Share to be updated.
     * @param share New Share configuration.
     *
     * @return The updated Share.
     */
    @ApiOperation("Updates an existing Share")
    @RequestMapping(value = "/{shareId}", method = RequestMethod.PUT)
    @Nonnull
    public Share edit(
            final AuthorizationContext authCtx,
            @PathVariable final ItemId shareId,
            @RequestBody final ShareEditModel share) {
        final PersonId personId = authCtx.getPersonId();
        // Manage permission is required before any change is made.
        authCtx.check(shareId, StaticAction.SHARE_MANAGE);
        // For deleted members only the role keys of the converted map are used. Their privileges
        // are ignored.
        _sharesService.editShare(
            authCtx,
            shareId,
            personId,
            share.getName(),
            _sharesFrontendService.convertMembers(share.getAddedMembers()),
            _sharesFrontendService.convertMembers(share.getUpdatedMembers()),
            _sharesFrontendService.convertMembers(share.getDeletedMembers()).keySet()
        );
        // Render the edited share
        final ImmutableCollection<ItemBO> items = _itemReadService.getItems(ImmutableSet.of(shareId)).values();
        // The share is re-read after the edit, and the response is the first converted item of
        // that lookup.
        return _sharesFrontendService.convertShareBOs(items).get(0);
    }

    /**
     * Adds a user to a Share. If the given user is already a member, nothing is done.
     *
     * @param authCtx Authorization context.
     * @param shareId ID of the Share to be updated.
     * @param permission New user SharePermission.
     * @param personId The unique ID of the person to be added.
     */
    @ApiOperation("Adds a user to a Share. If the given user is already a member, nothing is done.")
    @RequestMapping(value = "/{shareId}/addUser/{personId}/{permission}", method = RequestMethod.POST)
    public void addUser(
            @ApiIgnore final AuthorizationContext authCtx,
            @PathVariable final ItemId shareId,
            @PathVariable final PersonId personId,
            @PathVariable final SharePermission permission) {
        final PersonId adminId = authCtx.getPersonId();
        // Manage permission is checked before the share details are loaded.
        authCtx.check(shareId, StaticAction.SHARE_MANAGE);
        final ShareBO shareDetails = _sharesService.getShareDetails(shareId, authCtx);
        // Membership is judged only by the person-profile permissions, which makes repeated calls
        // for the same person a no-op.
        if (shareDetails.getProfilePermissionsOnly().containsKey(personId)) {
            // Already a member, just return
            return;
        }
        final ImmutableMap<Role, SharePrivilege> permissions = shareDetails.getPermissions();
        // The new member is added on top of all existing permissions and passed as "added
        // members". build() throws IllegalArgumentException if the person's role is already a key
        // in the permissions.
        final ImmutableMap<Role, SharePrivilege> addedMembers = ImmutableMap
            .<Role, SharePrivilege>builder()
            .putAll(permissions)
            .put(personId.asPermissionRole(), permission.getPrivilege())
            .build();
        // The name is kept unchanged, and no members are updated or removed.
        _sharesService.editShare(
            authCtx,
            shareId,
            adminId,
            shareDetails.getName(),
            addedMembers,
            ImmutableMap.of(),
            ImmutableSet.of()
        );
    }

    /**
     * Deletes a Share.
     *
     * @param authCtx Authorization context.
     * @param shareId ID of the Share to be deleted.
     */
    @ApiOperation("Deletes a Share")
    @RequestMapping(value = "/{shareId}", method = RequestMethod.DELETE)
    public void delete(
            final AuthorizationContext authCtx,
            @PathVariable final ItemId shareId) {
        final PersonId personId = authCtx.getPersonId();
        // Deletion requires manage permission on the share, checked before the service call.
        authCtx.check(shareId, StaticAction.SHARE_MANAGE);
        _sharesService.deleteShare(shareId, personId);
    }
}
