/*
 * Converts share business objects into REST models using batched lookups. For item lists, it
 * fetches all root folder versions and their owners once, then builds a Share per item. For a
 * single ShareBO, it splits the permission roles into person ids and user group ids, resolves both
 * sets, and pairs each resolved entity with its permission. Entries whose folder, owner or role
 * entity cannot be resolved are dropped silently. Member maps are rejected unless every role is a
 * profile, user group or tenant role.
 */
package de.braretix.drive.rest.share.impl;

import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.shares.SharesService;
import de.braretix.drive.common.accessrequest.model.AccessRequestBO;
import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;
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

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SharesFrontendServiceImpl implements SharesFrontendService {

  private final SharesService _sharesService;
  private final AccessRequestFrontendService _accessRequestFrontendService;
  private final PersonFrontendService _personFrontendService;
  private final UserGroupFrontendService _userGroupFrontendService;

  @Autowired
  public SharesFrontendServiceImpl(
    final SharesService sharesService,
    final AccessRequestFrontendService accessRequestFrontendService,
    final PersonFrontendService personFrontendService,
    final UserGroupFrontendService userGroupFrontendService) {
    _sharesService = sharesService;
    _accessRequestFrontendService = accessRequestFrontendService;
    _personFrontendService = personFrontendService;
    _userGroupFrontendService = userGroupFrontendService;
  }

  /**
   * With no subscribed set given, every returned Share has subscribed set to false.
   */
  @Override
  public ImmutableList<Share> convertShareBOs(final Collection<ItemBO> shares) {
    return convertShareBOs(shares, ImmutableSet.of());
  }

  @Override
  public ImmutableList<Share> convertShareBOs(final Collection<ItemBO> shares, final Set<ItemBO> subscribedShares) {
    // One batched call resolves the root folder version for every item id. The folder owners are
    // then collected into a set, so each person is fetched only once even if they own several
    // shares.
    ImmutableMap<ItemId, FolderVersionBO> rootFolderIds = _sharesService.getRootFolderVersions(shares.stream()
      .map(ItemBO::getId)
      .collect(ImmutableSet.toImmutableSet()));
    Map<PersonId, Person> personMap = _personFrontendService.getFrontendPersons(
      rootFolderIds.values().stream().map(DocumentVersionBO::getOwner).collect(Collectors.toSet()));
    return FluentIterable.from(shares).transform(share -> {
      // rootfolder not should not be null since shares all have root folders
      FolderVersionBO rootFolder = rootFolderIds.get(share.getId());
      // This check only runs when the JVM has assertions enabled.
      assert rootFolder != null;
      // An owner missing from personMap gives a null author. Membership in subscribedShares
      // depends on ItemBO equality.
      return convertToShare(share, rootFolder, personMap.get(rootFolder.getOwner()), subscribedShares.contains(share));
    }).filter(Objects::nonNull).toList();
  }

  /**
   * Returns null instead of a Share when either the folder version or the author is missing.
   * Otherwise the Share carries the item id and name plus the folder's document id and change
   * date.
   */
  private static @Nullable Share convertToShare(final ItemBO share, final @Nullable FolderVersionBO folderVersionBO,
    final @Nullable Person author, final boolean subscribed) {
    return folderVersionBO == null || author == null
      ? null
      : new Share(new Item(share.getId(), share.getName()), folderVersionBO.getDocumentId(),
        folderVersionBO.getChangeDate(), author, subscribed);
  }

  @Override
  public ImmutableMap<Role, SharePrivilege> convertMembers(final Map<String, SharePermission> members) {
    // Each string key is parsed with Role::create, and each permission is reduced to its
    // privilege.
    ImmutableMap<Role, SharePrivilege> convertedMembers = EntryStream.from(members)
      .mapKey(Role::create)
      .mapValue(SharePermission::getPrivilege)
      .collect(EntryCollectors.toImmutableMap());
    // All offending roles are gathered first, so the exception lists every one of them,
    // comma-separated, instead of stopping at the first.
    ImmutableSet<Role> illegalRoles = convertedMembers.keySet().stream()
      .filter(role -> !role.isProfileRole() && !role.isUserGroupRole() && !role.isTenantRole())
      .collect(ImmutableSet.toImmutableSet());
    if (!illegalRoles.isEmpty()) {
      throw new IllegalArgumentException(
        String.format("Unexpected roles: %s", Joiner.on(", ").join(illegalRoles)));
    }
    return convertedMembers;
  }

  @Override
  public ShareDetails convertShareBO(final ShareBO shareBO) {
    // As a share may contain mixed entities (Person and/or UserGroup), the roles need first be split to fetch the
    // respective entities separately.
    var personIds = ImmutableSet.<PersonId> builder();
    var userGroupIds = ImmutableSet.<UserGroupId> builder();
    // A role with both a profile id and a user group id adds to both sets, although toShareRole
    // later uses only its profile id.
    shareBO.getPermissions().forEach((role, action) -> {
      role.getProfileId().ifPresent(aLong -> personIds.add(new PersonId(aLong)));
      role.getUserGroupId().ifPresent(aUuid -> userGroupIds.add(new UserGroupId(aUuid)));
    });

    // Each entity kind is fetched in a single batch call.
    ImmutableMap<PersonId, Person> persons = _personFrontendService.getFrontendPersons(personIds.build());
    ImmutableMap<UserGroupId, UserGroup> userGroups = _userGroupFrontendService.getUserGroupsByIds(userGroupIds.build());

    // Roles that carry neither id, or whose person or user group was not found, map to empty and
    // are filtered out. As a result, ShareDetails can list fewer permissions than the ShareBO
    // holds.
    ImmutableList<ShareDetails.PermissionDetails> permissionDetails = EntryStream.from(shareBO.getPermissions())
      .mapKey(key -> toShareRole(key, persons, userGroups))
      .filterKey(Optional::isPresent)
      .map((role, permission) -> new ShareDetails.PermissionDetails(SharePermission.valueOf(permission), role.get()))
      .collect(ImmutableList.toImmutableList());

    return new ShareDetails(shareBO.getId(), shareBO.getName(), permissionDetails);
  }

  @Override
  public ImmutableList<Person> getRequestingUsersFromAccessRequests(final ImmutableSet<AccessRequestBO> pendingRequests) {
    return _accessRequestFrontendService.convertToRequestingUsers(pendingRequests);
  }

  /**
   * Profile ids take precedence over user group ids. Because a Person or a UserGroup is returned
   * as ShareRoleDetails, both must be subtypes of it.
   */
  private Optional<ShareDetails.ShareRoleDetails> toShareRole(final Role role, final ImmutableMap<PersonId, Person> allPersons,
      final ImmutableMap<UserGroupId, UserGroup> userGroups) {
    Optional<Long> profileId = role.getProfileId();
    if(profileId.isPresent()) {
      return Optional.ofNullable(allPersons.get(new PersonId(profileId.get())));
    }
    Optional<UUID> userGroupId = role.getUserGroupId();
    if(userGroupId.isPresent()) {
      return Optional.ofNullable(userGroups.get(new UserGroupId(userGroupId.get())));
    }
    return Optional.empty();
  }
}
