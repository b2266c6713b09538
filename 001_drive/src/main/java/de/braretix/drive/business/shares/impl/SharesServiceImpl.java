/*
 * Manages shares: creating, editing and deleting them, changing their members, handling
 * subscriptions and handling access requests. Every membership change goes through doEditShare. It
 * merges added, updated and deleted members into the stored permissions, makes sure a manager
 * remains, and replaces the whole permission set through savePermissionActions. Write methods
 * first persist inside _transactionSupport. Only after that do they publish through
 * SharesPublisher, wait on waitForOffsets and post an ItemVisibilitiesChangedEvent on the
 * EventBus. Reads join permission rows from SharePermissionDAO with items from ItemReadService,
 * and access requests are stored by AccessRequestService and then sent to the share's managers.
 */
package de.braretix.drive.business.shares.impl;

import static com.google.common.base.Predicates.not;
import static com.google.common.collect.ImmutableMap.toImmutableMap;
import static com.google.common.collect.ImmutableSet.toImmutableSet;
import static com.google.common.collect.Sets.difference;
import static java.util.stream.Collectors.toUnmodifiableSet;

import com.google.common.base.Functions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;

import de.braretix.drive.business.accessrequest.AccessRequestService;
import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.authorization.AuthorizationKey;
import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.change.ChangeService;
import de.braretix.drive.business.event.ItemVisibilitiesChangedEvent;
import de.braretix.drive.business.exception.InvalidShareNameTooLongException;
import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.business.exception.UnknownResourceBusinessException;
import de.braretix.drive.business.folder.CurrentVersionData;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.item.ItemReadService;
import de.braretix.drive.business.item.ItemWriteService;
import de.braretix.drive.business.search.SearchAuthorizationContext;
import de.braretix.drive.business.server.business.PeopleApiConnector;
import de.braretix.drive.business.shares.SharesPublisher;
import de.braretix.drive.business.shares.SharesService;
import de.braretix.drive.common.Roles;
import de.braretix.drive.common.accessrequest.model.AccessRequestBO;
import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.shares.model.ShareBO;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.common.usergroup.model.UserGroupId;
import de.braretix.drive.common.util.EntryCollectors;
import de.braretix.drive.common.util.EntryStream;
import de.braretix.drive.persistence.person.PersonDAO;
import de.braretix.drive.persistence.sharepermission.SharePermissionDAO;
import de.braretix.drive.persistence.sharesubscription.ShareSubscriptionDAO;
import de.braretix.drive.persistence.transaction.TransactionSupport;
import de.braretix.permission.client.model.CoreApp;
import de.braretix.permission.client.model.Role;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class SharesServiceImpl implements SharesService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SharesServiceImpl.class);

    /**
     * checkShareNameLength rejects any name whose length is 255 or more, so the longest name
     * accepted has 254 characters. The check runs on the untrimmed name, while doEditShare stores
     * the trimmed name.
     */
    private static final int MAX_SHARE_NAME_LENGTH = 255;
    private final TransactionSupport _transactionSupport;
    private final ItemReadService _itemReadService;
    private final ItemWriteService _itemWriteService;
    private final ChangeModificationService _changeModificationService;
    private final ChangeService _changeService;
    private final FolderService _folderService;
    private final AccessRequestService _accessRequestService;
    private final EventBus _eventbus;
    private final SharesPublisher _sharesPublisher;
    private final PeopleApiConnector _peopleApiConnector;
    private final SharePermissionDAO _sharePermissionDAO;
    private final ShareSubscriptionDAO _shareSubscriptionDAO;
    private final PersonDAO _personDAO;

    @Autowired
    public SharesServiceImpl(final TransactionSupport transactionSupport, final ItemReadService itemReadService,
                             final ItemWriteService itemWriteService, final ChangeModificationService changeModificationService,
                             final ChangeService changeService, final FolderService folderService,
                             final AccessRequestService accessRequestService, final EventBus eventbus,
                             final SharesPublisher sharesPublisher, final PeopleApiConnector peopleApiConnector,
                             final SharePermissionDAO sharePermissionDAO, final ShareSubscriptionDAO shareSubscriptionDAO,
                             final PersonDAO personDAO) {
        _transactionSupport = transactionSupport;
        _itemReadService = itemReadService;
        _itemWriteService = itemWriteService;
        _changeModificationService = changeModificationService;
        _changeService = changeService;
        _folderService = folderService;
        _accessRequestService = accessRequestService;
        _eventbus = eventbus;
        _sharesPublisher = sharesPublisher;
        _peopleApiConnector = peopleApiConnector;
        _sharePermissionDAO = sharePermissionDAO;
        _shareSubscriptionDAO = shareSubscriptionDAO;
        _personDAO = personDAO;
    }

    /**
     * Creates a share under a fresh random id. The caller needs the DRIVE write-app role for its
     * tenant, and the name must pass the length check.
     */
    @Override
    public ItemId createShare(final AuthorizationContext authCtx, final PersonId executor, final String name,
                              final Map<Role, SharePrivilege> members) {
        TenantId tenantId = authCtx.getNonnullTenantId();
        authCtx.check(Role.writeApp(CoreApp.DRIVE, tenantId.getId()));
        checkShareNameLength(name);

        final ItemId shareId = new ItemId(ItemType.SHARE, UUID.randomUUID());

        final Role executorRole = executor.asPermissionRole();
        final HashMap<Role, SharePrivilege> effectiveMembers = new HashMap<>(members);
        // The executor always ends up as MANAGER: any other privilege given for the executor in
        // members is overwritten, and an executor left out of members is added.
        if (!SharePrivilege.MANAGER.equals(members.get(executorRole))) {
            effectiveMembers.put(executorRole, SharePrivilege.MANAGER);
        }

        ImmutableMap<Role, Optional<SharePrivilege>> savedMembers = _transactionSupport.doInTransaction(() -> {
            // The newest change for the new id is created in the same transaction, before
            // permissions are saved. The getRootFolderIds call at the publish step looks up
            // exactly this newest change.
            _changeModificationService.getOrCreateNewestChange(shareId, executor,
                PublishedFilter.PUBLISHED_OR_PRIVATE, null);

            // All effective members are passed as added members, so checkMembersToAdd validates
            // every one of them, including the executor's own role.
            return doEditShare(authCtx, shareId, executor, name, effectiveMembers, ImmutableMap.of(), ImmutableSet.of(), tenantId);
        });

        // Runs after the transaction has returned. The recipients are the person ids of the
        // profile-role members plus the executor; toSet removes the duplicate, because the
        // executor is already a member. User-group members are not part of this set.
        _sharesPublisher.publishNewShare(shareId, executor, name,
            getRootFolderIds(ImmutableSet.of(shareId)).get(shareId),
            FluentIterable.from(filterPersonIds(effectiveMembers.keySet())).append(executor).toSet());

        // savedMembers maps each role changed by doEditShare to its privilege after saving.
        _sharesPublisher.publishMemberPermissionChanges(shareId, savedMembers).waitForOffsets();
        _eventbus.post(new ItemVisibilitiesChangedEvent(ImmutableSet.of(shareId)));
        return shareId;
    }

    @Override
    public ImmutableList<ItemBO> getShares(final SearchAuthorizationContext authCtx) {
        final ImmutableSetMultimap<Role, ItemId> sharesWithRoles = _sharePermissionDAO.getSharesAccessibleBy(
            authCtx.getSearchRoles());

        final ImmutableSet<ItemId> sharesAccessibleInContext = sharesWithRoles.values().stream()
            .distinct()
            .collect(ImmutableSet.toImmutableSet());

        final Collection<ItemBO> allShares = _itemReadService.getItems(sharesAccessibleInContext).values();
        return allShares.stream()
            .filter(i -> !i.isDeleted())
            .collect(ImmutableList.toImmutableList());
    }

    @Override
    public ImmutableMap<ItemId, DocumentId> getRootFolderIds(final Set<ItemId> itemIds) {
        ImmutableMap<ItemId, ChangeBO> changes = _changeService.getNewestChangePerItem(itemIds,
            PublishedFilter.PUBLISHED_OR_PRIVATE);

        ImmutableSet<DocumentVersionId> documentVersions = FluentIterable.from(changes.values())
            .transform(change -> change.getId())
            .toSet();

        Map<DocumentVersionId, FolderVersionBO> folderVersions = _folderService.getFolderVersionsByIds(documentVersions);

        return ImmutableMap.copyOf(Maps.transformValues(
            FluentIterable.from(folderVersions.values()).uniqueIndex(version -> version.getItemId()),
            version -> version.getDocumentId()));
    }

    @Override
    public void editShare(AuthorizationContext authCtx, ItemId shareId, PersonId executor, String name, Map<Role, SharePrivilege> addedMembers, Map<Role, SharePrivilege> updatedMembers, Set<Role> deletedMembers) {
        checkShareNameLength(name);

        Map<Role, Optional<SharePrivilege>> changedMembers = _transactionSupport.doInTransaction(() ->
            doEditShare(authCtx, shareId, executor, name, addedMembers, updatedMembers, deletedMembers, authCtx.getTenantId())
        );

        updatePendingAccessRequests(addedMembers, shareId);

        publishAllMemberChanges(shareId, executor, name, addedMembers, changedMembers, deletedMembers);
        _eventbus.post(new ItemVisibilitiesChangedEvent(ImmutableSet.of(shareId)));
    }

    /**
     * Publishes the membership delta (added and removed people only, together with the root
     * folder) first, then the per-role privilege changes, and waits only on the second publish.
     */
    private void publishAllMemberChanges(final ItemId shareId, final PersonId executor, final String name, final Map<Role, SharePrivilege> addedMembers, final Map<Role, Optional<SharePrivilege>> changedMembers, final Set<Role> deletedMembers) {
        _sharesPublisher.publishMemberChanges(shareId, executor, name,
            getRootFolderIds(ImmutableSet.of(shareId)).get(shareId),
            filterPersonIds(addedMembers.keySet()),
            filterPersonIds(deletedMembers));
        _sharesPublisher.publishMemberPermissionChanges(shareId, changedMembers).waitForOffsets();
    }

    private void updatePendingAccessRequests(final Map<Role, SharePrivilege> addedMembers, final ItemId shareId) {
        // Keeps only profile roles that carry a profile id. For example, added members for person
        // p1 and for a user group g1 give the set {p1}.
        final ImmutableSet<PersonId> addedMemberIds = EntryStream.from(addedMembers)
            .filterKey(Role::isProfileRole)
            .mapKey(Role::getProfileId)
            .filterKey(Optional::isPresent)
            .mapKey(Optional::get)
            .mapKey(PersonId::new)
            .keys()
            .collect(toImmutableSet());

        // The access request service is skipped when no person was added.
        if (!addedMemberIds.isEmpty()) {
            _accessRequestService.updatePendingRequests(addedMemberIds, shareId);
        }
    }

    private void checkShareNameLength(final String name) {
        if (name.length() >= MAX_SHARE_NAME_LENGTH) {
            throw new InvalidShareNameTooLongException(String.format("The share name exceeds the maximum amount of %s characters",
                MAX_SHARE_NAME_LENGTH));
        }
    }

    @Nonnull
    private ImmutableMap<Role, Optional<SharePrivilege>> doEditShare(final AuthorizationContext authCtx,
                                                                     final ItemId shareId,
                                                                     final PersonId executor,
                                                                     final String name,
                                                                     final Map<Role, SharePrivilege> addedMembers,
                                                                     final Map<Role, SharePrivilege> updatedMembers,
                                                                     final Set<Role> deletedMembers,
                                                                     final TenantId tenantId) {
        checkMembersToAdd(authCtx, addedMembers);
        final ImmutableMap<Role, SharePrivilege> existingPermissions = _sharePermissionDAO.getPermissions(
            ImmutableSet.of(shareId)).row(shareId);
        Objects.requireNonNull(existingPermissions);

        final Map<Role, SharePrivilege> membersToUpdate = Maps.filterKeys(updatedMembers,
            role -> existingPermissions.containsKey(role));

        final HashMap<Role, SharePrivilege> permissionsToSave = new HashMap<>(existingPermissions);
        addedMembers.forEach(permissionsToSave::put);
        membersToUpdate.forEach(permissionsToSave::put);
        deletedMembers.forEach(permissionsToSave::remove);

        final ImmutableSet.Builder<Role> changedRoles = ImmutableSet
            .<Role>builder()
            .addAll(addedMembers.keySet())
            .addAll(membersToUpdate.keySet())
            .addAll(deletedMembers);
        // every share keeps at least one manager
        if (!permissionsToSave.containsValue(SharePrivilege.MANAGER)) {
            permissionsToSave.put(executor.asPermissionRole(), SharePrivilege.MANAGER);
            changedRoles.add(executor.asPermissionRole());
        }

        // Removes subscriptions of deleted members, stores the trimmed name, sets the tenant only
        // when the share has none yet, and replaces the permission rows with the merged map.
        _transactionSupport.doInTransaction(() -> {
            _shareSubscriptionDAO.unsubscribe(shareId, Roles.toPersonIds(deletedMembers));
            _itemWriteService.setNames(ImmutableMap.of(shareId, name.trim()));
            _itemWriteService.setTenantIdIfNotExists(shareId, tenantId);
            savePermissionActions(shareId, permissionsToSave);
        });

        return changedRoles.build().stream()
            .collect(toImmutableMap(Function.identity(), role -> Optional.ofNullable(permissionsToSave.get(role))));
    }

    /**
     * Replaces rather than patches: all rows of the share are deleted, then a table is inserted
     * whose row key is always shareId. An empty map leaves the share with no permission rows.
     */
    private void savePermissionActions(ItemId shareId, Map<Role, SharePrivilege> permissionsByAction) {
        final ImmutableTable<ItemId, Role, SharePrivilege> newItemActions = EntryStream.from(permissionsByAction)
            .collect(ImmutableTable.toImmutableTable(
                Functions.constant(shareId),
                Map.Entry::getKey,
                Map.Entry::getValue));

        _sharePermissionDAO.deletePermissions(shareId);
        _sharePermissionDAO.setPermission(newItemActions);
    }

    private void checkMembersToAdd(final AuthorizationContext authCtx,
                                   final Map<Role, SharePrivilege> addedMembers) {
        // Only profile roles and user-group roles may become members. Any other role is logged and
        // makes the whole edit fail before anything is read or written.
        final Set<Role> invalidRoles = addedMembers.keySet()
            .stream().filter(role -> !role.isProfileRole() && !role.isUserGroupRole())
            .collect(toUnmodifiableSet());
        if (!invalidRoles.isEmpty()) {
            LOGGER.error("User tried to add invalid roles as share permissions: {}", invalidRoles);
            throw new PermissionDeniedException("You are not allowed to perform the given action");
        }

        // Builds a read role from each added role's string form and requires the authorization
        // context to pass check on all of them.
        final Set<Role> rolesToCheck = addedMembers.keySet().stream()
            .map(role -> Role.read(role.asString()))
            .collect(toUnmodifiableSet());
        authCtx.check(rolesToCheck);
    }

    @Override
    @Nonnull
    public ShareBO getShareDetails(final ItemId shareId) {
        ItemBO item = _itemReadService.getItems(ImmutableSet.of(shareId)).get(shareId);
        if (item == null) {
            throw new PermissionDeniedException(shareId + " does not denote an existing Share");
        }

        final ImmutableTable<ItemId, Role, SharePrivilege> permissions = _sharePermissionDAO.getPermissions(
            ImmutableSet.of(shareId));
        final ImmutableMap<Role, SharePrivilege> members = permissions.row(shareId);

        return new ShareBO(item.getId(), item.getName(), members);

    }

    @Override
    public ShareBO getShareDetails(ItemId shareId, AuthorizationContext authCtx) {
        // Rejects non-share ids before the DOCUMENT_READ check, then delegates to the unchecked
        // variant.
        if (shareId.getType() != ItemType.SHARE) {
            throw new PermissionDeniedException(shareId + " does not denote a Share");
        }
        authCtx.check(shareId, StaticAction.DOCUMENT_READ);

        return getShareDetails(shareId);
    }

    @Override
    public ImmutableSet<AccessRequestBO> getPendingAccessRequestsForShare(ItemId shareId, AuthorizationContext authCtx) {
        // Only callers holding SHARE_MANAGE on the share may list its pending requests.
        authCtx.check(shareId, StaticAction.SHARE_MANAGE);

        return _accessRequestService.getPendingRequestsForShare(shareId);
    }

    @Override
    public void rejectAccessRequests(Set<Role> roles, ItemId shareId, AuthorizationContext authCtx) {
        // Needs SHARE_MANAGE on the share. Roles without a profile id, such as user-group roles,
        // are ignored; the cancellation applies to the remaining people.
        authCtx.check(shareId, StaticAction.SHARE_MANAGE);

        final ImmutableSet<PersonId> personIds = roles.stream()
            .filter(role -> role.getProfileId().isPresent())
            .map(profileRole -> profileRole.getProfileId().get())
            .map(PersonId::new)
            .collect(toImmutableSet());

        _accessRequestService.cancelRequestForUsersAndShare(personIds, shareId);
    }

    @Override
    public void deleteShare(ItemId shareId) {
        // Members are read before the share is marked as deleted, because the publish step needs
        // them. A missing share throws PermissionDeniedException here, before any write happens.
        final ImmutableMap<Role, SharePrivilege> shareMembers = getShareDetails(shareId).getPermissions();
        // Subscriptions, the deleted flag and access requests change together in one transaction.
        // The share is only marked as deleted; its permission rows are not touched here.
        _transactionSupport.doInTransaction(() -> {
            _shareSubscriptionDAO.unsubscribeAll(shareId);
            _itemWriteService.markAsDeleted(ImmutableSet.of(shareId));
            _accessRequestService.cancelAllRequestsForShare(shareId);
        });

        _sharesPublisher.publishDeletedShare(shareId, shareMembers.keySet()).waitForOffsets();
        _eventbus.post(new ItemVisibilitiesChangedEvent(ImmutableSet.of(shareId)));
    }

    @Override
    public void deleteAllShares(TenantId tenantId) {
        // Each share is deleted in its own call and transaction. If one deletion throws, the loop
        // stops, and shares already deleted stay deleted.
        Set<ItemId> shareIds = _itemReadService.getAllShareIds(tenantId);
        shareIds.forEach(this::deleteShare);

        LOGGER.info("Successfully deleted all of tenant '{}' shares", tenantId);
    }

    @Override
    public void requestAccess(@Nonnull final PersonId personId,
                              @Nonnull final TenantId tenantId,
                              @Nonnull final DocumentId folderId) {
        // Resolves the share from a published folder and loads its members, so that the request
        // can be sent to its managers.
        ItemId shareId = getShareForFolder(folderId);
        ShareBO shareBO = getShareDetails(shareId);
        // Receivers are manager profiles and manager user groups, in the form "PROFILE,<id>" or
        // "USER_GROUP,<id>". Both sets go into one set.
        final ImmutableSet<String> receiverIds = ImmutableSet.<String>builder()
            .addAll(getAllAdminsForShare(shareBO))
            .addAll(getAllUserGroupsForShare(shareBO))
            .build();

        // The requester's full name is looked up before the request is stored, so a failing lookup
        // stores nothing.
        final String fullProfileName = getFullProfileName(personId);
        _accessRequestService.createAccessRequest(personId, shareId);
        _sharesPublisher.publishAccessRequest(fullProfileName, tenantId, receiverIds, shareId, shareBO.getName());
    }

    @Nonnull
    private ItemId getShareForFolder(@Nonnull final DocumentId folderId) {
        // The folder's newest published version names the item that owns it, and that item has to
        // be a share.
        final CurrentVersionData newestFolderVersion = getNewestVersionDataForFolder(folderId);
        final ItemId itemId = newestFolderVersion.getNewestChange().getItemId();
        if (!ItemType.SHARE.equals(itemId.getType())) {
            throw new UnknownResourceBusinessException("Folder with ID " + folderId + " does not belong to a Share");
        }

        return itemId;
    }

    @Nonnull
    private CurrentVersionData getNewestVersionDataForFolder(@Nonnull final DocumentId folderId) {
        // Only published versions are considered; a folder with no published version is reported
        // as unknown.
        CurrentVersionData newestVersionData = _folderService.getCurrentVersionDataOfDocuments(
            ImmutableSet.of(folderId),
            PublishedFilter.ONLY_PUBLISHED)
            .get(folderId);

        if (newestVersionData == null) {
            throw new UnknownResourceBusinessException("Found no folder with ID " + folderId);
        }

        return newestVersionData;
    }

    @Nonnull
    private String getFullProfileName(@Nonnull final PersonId personId) {
        // Looks up exactly one person and returns their full name as stored by PersonDAO.
        return _personDAO.getPersons(Set.of(personId)).get(personId).getFullname();
    }

    @Nonnull
    private ImmutableSet<String> getAllAdminsForShare(@Nonnull final ShareBO share) {
        // Keeps only profiles holding MANAGER. For example, a manager with person id p gives the
        // receiver key "PROFILE,p".
        return EntryStream.from(share.getProfilePermissionsOnly())
            .filterValue(privilege -> privilege.equals(SharePrivilege.MANAGER))
            .map((personId, privilege) -> "PROFILE," + personId.getId())
            .collect(toImmutableSet());
    }

    @Nonnull
    private ImmutableSet<String> getAllUserGroupsForShare(@Nonnull final ShareBO share) {
        // As with profiles, only user groups holding MANAGER become receivers.
        return EntryStream.from(share.getUserGroupPermissionsOnly())
            .filterValue(privilege -> privilege.equals(SharePrivilege.MANAGER))
            .map((userGroupId, privilege) -> "USER_GROUP," + userGroupId.getId())
            .collect(toImmutableSet());
    }

    @Nonnull
    private ImmutableSet<PersonId> filterPersonIds(final Set<Role> shareRoles) {
        // Takes the string form of a profile role, cuts off the 8-character prefix "PROFILE," and
        // parses the rest, so "PROFILE,abc" is parsed from "abc". Values that fail to parse are
        // dropped.
        final String rolePrefix = "PROFILE,";
        return shareRoles.stream()
            .filter(Role::isProfileRole)
            .map(role -> PersonId.parse(role.asString().substring(rolePrefix.length())))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(toImmutableSet());
    }

    @Override
    public void removeMemberships(final Set<Role> roles) {
        // Collects every share that at least one of the given roles can access, without
        // duplicates.
        final ImmutableSet<ItemId> sharesAccessibleByRoles =
            ImmutableSet
                .copyOf(_sharePermissionDAO.getSharesAccessibleBy(roles).values());

        final ImmutableTable<ItemId, Role, SharePrivilege> existingPermissionsForShares =
            _sharePermissionDAO
                .getPermissions(sharesAccessibleByRoles);

        // In one transaction, rewrites each affected share's permissions without the given roles.
        // This path re-adds no manager, publishes nothing and posts no visibility event; a share
        // whose only members were these roles ends with no permission rows.
        _transactionSupport.doInTransaction(() -> sharesAccessibleByRoles.forEach(shareId -> {
            final Map<Role, SharePrivilege> rolesWithPrivileges = existingPermissionsForShares.row(shareId);
            final ImmutableMap<Role, SharePrivilege> sharePermissions = EntryStream.from(rolesWithPrivileges)
                .filterKey(not(roles::contains))
                .collect(EntryCollectors.toImmutableMap());
            savePermissionActions(shareId, sharePermissions);
        }));
    }

    @Override
    public ImmutableSet<ItemBO> getSubscribedShares(final AuthorizationContext authCtx) {
        // Subscriptions are checked again against DOCUMENT_READ each time they are read.
        final ImmutableSet<ItemId> subscriptions = _shareSubscriptionDAO.subscriptions(authCtx.getPersonId());

        ImmutableSet<AuthorizationKey<ItemId>> shareIdsToCheck = subscriptions.stream()
            .map(itemId -> new AuthorizationKey<>(authCtx.getPersonId(), itemId, StaticAction.DOCUMENT_READ))
            .collect(toImmutableSet());

        ImmutableSet<ItemId> maySee = authCtx.may(shareIdsToCheck).stream()
            .map(AuthorizationKey::getNullableId)
            .collect(toImmutableSet());

        // Example: subscriptions {s1, s2} where the person may only read s1. The person is
        // unsubscribed from s2 and only s1 is returned. immutableCopy freezes the live difference
        // view before the DAO call.
        final Sets.SetView<ItemId> notAllowedSubscriptions = difference(subscriptions, maySee);
        _shareSubscriptionDAO.unsubscribePersonFromShares(notAllowedSubscriptions.immutableCopy(),
            authCtx.getPersonId());

        return ImmutableSet.copyOf(_itemReadService.getItems(maySee).values());
    }

    @Override
    public void subscribeShare(final ItemId shareId, final PersonId personId) {
        // Subscribes only when no subscription exists yet, so a repeated call adds no second
        // subscription.
        final ItemId subscription = _shareSubscriptionDAO.subscription(personId, shareId);
        if (subscription == null) {
            _shareSubscriptionDAO.subscribe(shareId, personId);
        }
    }

    @Override
    public void unsubscribeShare(final ItemId shareId, final PersonId personId) {
        _shareSubscriptionDAO.unsubscribe(shareId, ImmutableSet.of(personId));
    }

    @Override
    public void migrateAllUsersRole() {
        // For each tenant with a tenant role among share permissions, that role is replaced by the
        // role of the tenant's all-users group. Tenants for which the connector returns no group
        // keep their tenant role.
        final ImmutableSet<TenantId> allTenantRoles = _sharePermissionDAO.getAllTenantRoles();

        allTenantRoles.forEach(tenantId -> {
            final UserGroupId allTenantUsersGroup = _peopleApiConnector.getAllUsersGroupForTenant(tenantId);

            if (allTenantUsersGroup != null) {
                _sharePermissionDAO.migrateTenantRole(tenantId.asPermissionRole(), allTenantUsersGroup.asPermissionRole());
            }
        });

        // After migrating, all share permissions are published again and one visibility event is
        // posted per share.
        _sharesPublisher.publishAllSharePermissions();
        _itemReadService.forAllShares(share -> _eventbus.post(new ItemVisibilitiesChangedEvent(
            ImmutableSet.of(share.getId()))));
    }
}
