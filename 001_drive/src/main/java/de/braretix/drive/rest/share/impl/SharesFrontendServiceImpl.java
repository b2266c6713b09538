package de.braretix.drive.rest.share.impl;

import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.shares.SharesService;
import de.braretix.drive.common.accessrequest.model.AccessRequestBO;
import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.shares.model.ShareBO;
import de.braretix.drive.common.usergroup.model.UserGroupId;
import de.braretix.drive.common.util.EntryCollectors;
import de.braretix.drive.common.util.EntryStream;
import de.braretix.drive.rest.accessrequest.AccessRequestFrontendService;
import de.braretix.drive.rest.models.Item;
import de.braretix.drive.rest.models.Person;
import de.braretix.drive.rest.models.Share;
import de.braretix.drive.rest.models.ShareDetails;
import de.braretix.drive.rest.models.SharePermission;
import de.braretix.drive.rest.models.UserGroup;
import de.braretix.drive.rest.person.PersonFrontendService;
import de.braretix.drive.rest.share.SharesFrontendService;
import de.braretix.drive.rest.usergroup.UserGroupFrontendService;
import de.braretix.permission.client.model.Role;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Maps backend share and item models to REST models, checking member roles and resolving the
 * people and user groups named in share permissions.
 */
@Service
@ParametersAreNonnullByDefault
public class SharesFrontendServiceImpl implements SharesFrontendService {

	private final SharesService _sharesService;
	private final AccessRequestFrontendService _accessRequestFrontendService;
	private final PersonFrontendService _personFrontendService;
	private final UserGroupFrontendService _userGroupFrontendService;

	@Autowired
	public SharesFrontendServiceImpl(final SharesService sharesService,
			final AccessRequestFrontendService accessRequestFrontendService,
			final PersonFrontendService personFrontendService,
			final UserGroupFrontendService userGroupFrontendService) {
		_sharesService = sharesService;
		_accessRequestFrontendService = accessRequestFrontendService;
		_personFrontendService = personFrontendService;
		_userGroupFrontendService = userGroupFrontendService;
	}

	/**
	 * Reads `shares` twice, so the Iterable must be iterable more than once.
	 */
	@Override
	public ImmutableList<Share> convertShareBOs(final Iterable<ItemBO> shares) {
		// One batch lookup of root folder ids for all shares instead of one call per share.
		final ImmutableMap<ItemId, DocumentId> rootFolderIds = _sharesService
				.getRootFolderIds(
						FluentIterable.from(shares).transform(ItemBO::getId).toSet());

		return FluentIterable.from(shares)
				.transform(
						share -> convertToShare(share, rootFolderIds.get(share.getId())))
				.filter(Objects::nonNull).toList();
	}

	/**
	 * Null when no root folder id was found, so the caller drops that share from the result.
	 */
	@CheckForNull
	private static Share convertToShare(final ItemBO share,
			@Nullable final DocumentId rootFolderId) {
		return rootFolderId != null
				? new Share(new Item(share.getId(), share.getName()), rootFolderId)
				: null;
	}

	/**
	 * Throws IllegalArgumentException if any role is not a profile, user group or tenant role. The
	 * message lists every such role, not just the first.
	 */
	@Override
	public ImmutableMap<Role, SharePrivilege> convertMembers(
			final Map<String, SharePermission> members) {
		final ImmutableMap<Role, SharePrivilege> convertedMembers = EntryStream.from(members)
				.mapKey(Role::create).mapValue(SharePermission::getPrivilege).collect(
						EntryCollectors.toImmutableMap());
		// Checks the mapped Role objects rather than the raw keys, so a key that Role::create
		// accepts but maps to another kind of role is still rejected.
		final ImmutableSet<Role> illegalRoles = convertedMembers.keySet().stream()
				.filter(role -> !role.isProfileRole() && !role.isUserGroupRole()
						&& !role.isTenantRole()).collect(ImmutableSet.toImmutableSet());
		if (!illegalRoles.isEmpty()) {
			throw new IllegalArgumentException(
					String.format("Unexpected roles: %s", Joiner.on(", ").join(illegalRoles)));
		}
		return convertedMembers;
	}

	@Override
	public ShareDetails convertShareBO(final ShareBO shareBO) {
		final ImmutableSet.Builder<PersonId> personIds = ImmutableSet.builder();
		final ImmutableSet.Builder<UserGroupId> userGroupIds = ImmutableSet.builder();
		// Collects the ids first so persons and user groups are loaded in two batch calls rather
		// than one call per permission.
		shareBO.getPermissions().forEach((role, permission) -> {
			role.getProfileId().ifPresent(
					profileId -> personIds.add(new PersonId(profileId)));
			role.getUserGroupId().ifPresent(
					userGroupId -> userGroupIds.add(new UserGroupId(userGroupId)));
		});
		final ImmutableMap<PersonId, Person> persons = _personFrontendService
				.getFrontendPersons(personIds.build());
		final ImmutableMap<UserGroupId, UserGroup> userGroups = _userGroupFrontendService
				.getUserGroupsByIds(userGroupIds.build());

		// Roles with neither a profile id nor a user group id, such as tenant roles, are left out
		// of the details.
		final ImmutableList<ShareDetails.PermissionDetails> permissionDetails = EntryStream
				.from(shareBO.getPermissions())
				.mapKey(key -> toShareRole(key, persons, userGroups))
				.filterKey(Optional::isPresent).map(
						(role, permission) -> new ShareDetails.PermissionDetails(
								SharePermission.valueOf(permission), role.get()))
				.collect(ImmutableList.toImmutableList());
		return new ShareDetails(shareBO.getId(), shareBO.getName(), permissionDetails);
	}

	@Override
	public ImmutableList<Person> getRequestingUsersFromAccessRequests(
			final ImmutableSet<AccessRequestBO> pendingRequests) {
		return _accessRequestFrontendService.convertToRequestingUsers(pendingRequests);
	}

	/**
	 * The profile id is checked before the user group id, so a role carrying both is shown as a
	 * person. The lookups rely on maps built from the same permissions in convertShareBO.
	 */
	@Nonnull
	private Optional<ShareDetails.ShareRoleDetails> toShareRole(final Role role,
			final ImmutableMap<PersonId, Person> allPersons,
			final ImmutableMap<UserGroupId, UserGroup> userGroups) {
		Optional<Long> profileId = role.getProfileId();
		if (profileId.isPresent()) {
			return Optional.of(allPersons.get(new PersonId(profileId.get())));
		}
		Optional<UUID> userGroupID = role.getUserGroupId();
		if (userGroupID.isPresent()) {
			return Optional.of(userGroups.get(new UserGroupId(userGroupID.get())));
		}
		return Optional.empty();
	}

}
