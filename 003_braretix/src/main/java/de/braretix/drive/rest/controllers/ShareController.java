/*
 * Exposes REST endpoints under /api/shares to read, list, page, create, edit and delete shares,
 * manage their members and handle access requests. Each handler takes the caller's
 * AuthorizationContext and hands the business work to SharesService. SharesFrontendService turns
 * the resulting business objects into REST models. The two single-share reads turn
 * PermissionDeniedException into UnknownResourceException, so a share the caller may not see looks
 * the same as one that does not exist. edit, addUser and delete run a SHARE_MANAGE check on the
 * share before calling the service. create and edit reload the share through ItemReadService to
 * build their response.
 */
package de.braretix.drive.rest.controllers;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.business.item.ItemReadService;
import de.braretix.drive.business.shares.SharesService;
import de.braretix.drive.common.accessrequest.model.AccessRequestBO;
import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.model.SortDirection;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.shares.model.ShareBO;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.rest.exceptions.UnknownResourceException;
import de.braretix.drive.rest.models.Person;
import de.braretix.drive.rest.models.Share;
import de.braretix.drive.rest.models.ShareCreateModel;
import de.braretix.drive.rest.models.ShareDetails;
import de.braretix.drive.rest.models.ShareEditModel;
import de.braretix.drive.rest.models.SharePage;
import de.braretix.drive.rest.models.SharePermission;
import de.braretix.drive.rest.models.ShareSortOrder;
import de.braretix.drive.rest.share.SharesFrontendService;
import de.braretix.permission.client.model.Role;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/shares", produces = MediaType.APPLICATION_JSON_VALUE)
@Schema(description = "Shares")
public class ShareController
{
	private final SharesService _sharesService;
	/**
	 * Used only by create and edit, to reload the share after the write so the returned model is
	 * built from stored state.
	 */
	private final ItemReadService _itemReadService;
	private final SharesFrontendService _sharesFrontendService;

	@Autowired
	public ShareController(final SharesService sharesService, final ItemReadService itemReadService,
			final SharesFrontendService sharesFrontendService)
	{
		_sharesService = sharesService;
		_itemReadService = itemReadService;
		_sharesFrontendService = sharesFrontendService;
	}

	@Operation(description = "Retrieves detailed information about a single Share")
	@RequestMapping(value = "/{shareId}", method = RequestMethod.GET)
	public ShareDetails get(final AuthorizationContext authCtx, @PathVariable final ItemId shareId)
	{
		try
		{
			// getShareDetails takes the context and may raise PermissionDeniedException, which the
			// catch below handles.
			final ShareBO shareDetails = _sharesService.getShareDetails(shareId, authCtx);
			return _sharesFrontendService.convertShareBO(shareDetails);
		}
		catch (final PermissionDeniedException ex)
		{
			// Reports the share as unknown instead of forbidden, so callers cannot tell a hidden
			// share from a missing one.
			throw new UnknownResourceException("Share " + shareId + " not found");
		}
	}

	@RequestMapping(value = "/{shareId}/withSubscription", method = RequestMethod.GET)
	public Share getShare(final AuthorizationContext authCtx, @PathVariable final ItemId shareId)
	{
		try
		{
			// Two separate service calls: the share item and the caller's subscription flag, which
			// is passed into the two-argument conversion.
			final ItemBO share = _sharesService.getShare(shareId, authCtx);
			final boolean isSubscribed = _sharesService.isSubscribed(shareId, authCtx);
			return _sharesFrontendService.convertShareBO(share, isSubscribed);
		}
		catch (final PermissionDeniedException ex)
		{
			throw new UnknownResourceException("Share " + shareId + " not found");
		}
	}

	@Operation(description = "Retrieves a list of all the user's Shares")
	@RequestMapping(value = "", method = RequestMethod.GET)
	public ImmutableList<Share> get(final AuthorizationContext authCtx)
	{
		// Uses the one-argument conversion with no subscribed set, unlike getPage and getShare,
		// which supply subscription data.
		return _sharesFrontendService.convertShareBOs(_sharesService.getShares(authCtx));
	}

	@Operation(description = "Retrieves a list of all the user's Shares")
	@RequestMapping(value = "/page", method = RequestMethod.GET)
	public SharePage<Share> getPage(final AuthorizationContext authCtx,
			@RequestParam(name = "offset") final int offset, @RequestParam(name = "limit") final int limit,
			@RequestParam(name = "orderBy", required = false, defaultValue = "NAME") final ShareSortOrder orderBy,
			@RequestParam(name = "orderDirection", required = false,
					defaultValue = "ASC") final SortDirection direction)
	{
		// Loads every share of the caller plus the subscribed subset. Sorting and paging below
		// happen in memory on the full converted list.
		final ImmutableList<ItemBO> allItems = _sharesService.getShares(authCtx);
		final ImmutableSet<ItemBO> subscribedItems = _sharesService.getSubscribedShares(authCtx);

		final ImmutableList<Share> allShares = _sharesFrontendService.convertShareBOs(allItems, subscribedItems);

		// Builds the primary ordering for the requested sort key. NAME has no tie-breaker. The
		// other keys fall back to a case-insensitive name order built by getSortByNameASC. For
		// SUBSCRIBED, Boolean ordering puts false before true, so ASC lists unsubscribed shares
		// first.
		final Comparator<Share> orderComparator = switch (orderBy)
		{
			case NAME -> Comparator.comparing(Share::getName, String.CASE_INSENSITIVE_ORDER);
			case SUBSCRIBED -> Comparator.comparing(Share::isSubscribed).thenComparing(getSortByNameASC(direction));
			case LAST_MODIFIED ->
				Comparator.comparing(Share::getLastModifiedAt).thenComparing(getSortByNameASC(direction));
			case MODIFIED_BY -> Comparator.comparing((Share s) -> s.getLastModifiedBy().getFullname(),
					String.CASE_INSENSITIVE_ORDER).thenComparing(getSortByNameASC(direction));
		};

		// For DESC the whole comparator is reversed. Because the name tie-breaker was already
		// reversed, it ends up ascending. Example: LAST_MODIFIED DESC with shares "b" and "A" at
		// the same time gives A then b. skip/limit then slices the page: offset 20, limit 10
		// yields sorted items 20–29. An offset past the end yields an empty page, and a negative
		// offset or limit makes the stream throw IllegalArgumentException.
		final List<Share> pagedShares = allShares.stream()
				.sorted(direction == SortDirection.ASC ? orderComparator : orderComparator.reversed()).skip(offset)
				.limit(limit).collect(ImmutableList.toImmutableList());

		// The total is the size of the full list, not of the page, so clients can compute how many
		// pages exist.
		return new SharePage<>(pagedShares, allShares.size());
	}

	// Name tie-breaker, pre-reversed for DESC so that it stays ascending after the whole comparator is reversed.
	private static Comparator<Share> getSortByNameASC(final SortDirection direction)
	{
		Comparator<Share> sortByNameASC = Comparator.comparing(Share::getName, String.CASE_INSENSITIVE_ORDER);
		if (direction == SortDirection.DESC)
		{
			sortByNameASC = sortByNameASC.reversed();
		}
		return sortByNameASC;
	}

	@Operation(description = "Creates a new Share")
	@RequestMapping(value = "", method = RequestMethod.POST)
	public Share create(final AuthorizationContext authCtx, @RequestBody final ShareCreateModel share)
	{
		final PersonId personId = authCtx.getPersonId();

		// convertMembers maps the request's member list into the role-to-privilege form the
		// service expects.
		final ItemId shareId = _sharesService.createShare(authCtx, personId, share.getName(),
				_sharesFrontendService.convertMembers(share.getMembers()));
		// The creating person is subscribed to the new share straight after it is created.
		_sharesService.subscribeShare(shareId, personId);

		// Only one id is requested, so get(0) below picks that single share out of the converted
		// list.
		final ImmutableCollection<ItemBO> items = _itemReadService.getItems(ImmutableSet.of(shareId)).values();
		return _sharesFrontendService.convertShareBOs(items).get(0);
	}

	@Operation(
			description = "Creates an access request for the given Share, notifying all Share members that the logged-in user desires access to the Share.")
	@RequestMapping(value = "/{folderId}/requestAccess", method = RequestMethod.POST)
	public void requestAccess(final AuthorizationContext authCtx, @PathVariable final DocumentId folderId)
	{
		final PersonId personId = authCtx.getPersonId();
		// Passes the person and tenant ids instead of the whole context. The path id is a
		// DocumentId rather than the ItemId used by the other share endpoints.
		final TenantId tenantId = authCtx.getNonnullTenantId();

		_sharesService.requestAccess(personId, tenantId, folderId);
	}

	@Operation(
			description = "Deletes access requests by a users for the given Share without granting the requested permissions")
	@RequestMapping(value = "/{shareId}/pendingAccessRequests", method = RequestMethod.POST)
	public void rejectAccessRequest(final AuthorizationContext authCtx, @PathVariable final ItemId shareId,
			@RequestBody final List<String> roleStrings)
	{
		// Each raw string is turned into a Role through Role::create. Collecting into a set drops
		// duplicate role strings.
		final Set<Role> roles = roleStrings.stream().map(Role::create).collect(Collectors.toSet());
		_sharesService.rejectAccessRequests(roles, shareId, authCtx);
	}

	@Operation(description = "Retrieves a list of all users that have made a request to access this share.")
	@RequestMapping(value = "/{shareId}/pendingAccessRequests", method = RequestMethod.GET)
	public List<Person> getAllUsersRequestingAccessToShare(final AuthorizationContext authCtx,
			@PathVariable final ItemId shareId)
	{
		// The service receives the context along with the share id, and the frontend service maps
		// the pending requests to the requesting persons.
		final ImmutableSet<AccessRequestBO> pendingRequests = _sharesService.getPendingAccessRequestsForShare(shareId,
				authCtx);
		return _sharesFrontendService.getRequestingUsersFromAccessRequests(pendingRequests);
	}

	@Operation(description = "Updates an existing Share")
	@RequestMapping(value = "/{shareId}", method = RequestMethod.PUT)
	public Share edit(final AuthorizationContext authCtx, @PathVariable final ItemId shareId,
			@RequestBody final ShareEditModel share)
	{
		final PersonId personId = authCtx.getPersonId();

		// The SHARE_MANAGE check comes before any member conversion or write.
		authCtx.check(shareId, StaticAction.SHARE_MANAGE);

		// Added and updated members go in as role-to-privilege maps. For deleted members only the
		// keys are passed, because removal needs just the roles.
		_sharesService.editShare(authCtx, shareId, personId, share.getName(),
				_sharesFrontendService.convertMembers(share.getAddedMembers()),
				_sharesFrontendService.convertMembers(share.getUpdatedMembers()),
				_sharesFrontendService.convertMembers(share.getDeletedMembers()).keySet());

		final ImmutableCollection<ItemBO> items = _itemReadService.getItems(ImmutableSet.of(shareId)).values();
		return _sharesFrontendService.convertShareBOs(items).get(0);
	}

	@Operation(description = "Adds a user to a Share. If the given user is already a member, nothing is done.")
	@RequestMapping(value = "/{shareId}/addUser/{personId}/{permission}", method = RequestMethod.POST)
	public void addUser(final AuthorizationContext authCtx, @PathVariable final ItemId shareId,
			@PathVariable final PersonId personId, @PathVariable final SharePermission permission)
	{
		// The acting caller is recorded as the editor. personId from the path is the member being
		// added.
		final PersonId adminId = authCtx.getPersonId();

		// This check precedes reading the share details, which are then used as the base for the
		// edit.
		authCtx.check(shareId, StaticAction.SHARE_MANAGE);
		final ShareBO shareDetails = _sharesService.getShareDetails(shareId, authCtx);

		// A person who already has a profile permission leaves the share unchanged, which makes
		// the call idempotent.
		if (shareDetails.getProfilePermissionsOnly().containsKey(personId))
		{
			return;
		}

		final ImmutableMap<Role, SharePrivilege> permissions = shareDetails.getPermissions();
		// Copies every existing permission and appends the new person's role. Example: existing
		// {A→read, B→write} plus person P with permission X gives {A→read, B→write, P's role→X's
		// privilege}. The whole map is sent as added members.
		final ImmutableMap<Role, SharePrivilege> addedMembers = ImmutableMap.<Role, SharePrivilege>builder()
				.putAll(permissions).put(personId.asPermissionRole(), permission.getPrivilege()).build();

		// Keeps the current share name and passes empty updated and deleted collections, so only
		// the merged member map changes.
		_sharesService.editShare(authCtx, shareId, adminId, shareDetails.getName(), addedMembers, ImmutableMap.of(),
				ImmutableSet.of());
	}

	@Operation(description = "Deletes a Share")
	@RequestMapping(value = "/{shareId}", method = RequestMethod.DELETE)
	public void delete(final AuthorizationContext authCtx, @PathVariable final ItemId shareId)
	{
		// deleteShare receives only the id, so the SHARE_MANAGE check here comes before the
		// deletion.
		authCtx.check(shareId, StaticAction.SHARE_MANAGE);

		_sharesService.deleteShare(shareId);
	}
}
