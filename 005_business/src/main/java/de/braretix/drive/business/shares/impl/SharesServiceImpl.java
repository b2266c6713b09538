package de.braretix.drive.business.shares.impl;

import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;

import de.braretix.drive.business.accessrequest.AccessRequestService;
import de.braretix.drive.business.authorization.AuthorizationContext;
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
import de.braretix.drive.business.shares.SharesPublisher;
import de.braretix.drive.business.shares.SharesService;
import de.braretix.drive.common.Roles;
import de.braretix.drive.common.accessrequest.model.AccessRequestBO;
import de.braretix.drive.common.authorization.model.PermissionAction;
import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.shares.model.ShareBO;
import de.braretix.drive.persistence.sharepermission.SharePermissionDAO;
import de.braretix.drive.persistence.sharesubscription.ShareSubscriptionDAO;
import de.braretix.drive.persistence.transaction.TransactionSupport;
import de.braretix.permission.client.model.Role;
import de.braretix.toolbox.stream.EntryCollectors;
import de.braretix.toolbox.stream.EntryStream;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Provides methods for creating Shares and other Share-related operations.
 */
@Service
@ParametersAreNonnullByDefault
public class SharesServiceImpl implements SharesService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SharesServiceImpl.class);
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
    private final String _toroInternalApiUrl;
    private final RestTemplate _restTemplate;
    private final SharePermissionDAO _sharePermissionDAO;
    private final ShareSubscriptionDAO _shareSubscriptionDAO;

    @Autowired
    public SharesServiceImpl(final TransactionSupport transactionSupport,
                             final ItemReadService itemReadService,
                             final ItemWriteService itemWriteService,
                             final ChangeModificationService changeModificationService,
                             final ChangeService changeService,
                             final FolderService folderService,
                             final AccessRequestService accessRequestService,
                             final EventBus eventbus,
                             final SharesPublisher sharesPublisher,
                             @Value("${just.drive.toro.internalApi.url:}") final String toroInternalApiUrl,
                             final RestTemplate restTemplate,
                             final SharePermissionDAO sharePermissionDAO,
                             final ShareSubscriptionDAO shareSubscriptionDAO) {
        _transactionSupport = transactionSupport;
        _itemReadService = itemReadService;
        _itemWriteService = itemWriteService;
        _changeModificationService = changeModificationService;
        _changeService = changeService;
        _folderService = folderService;
        _accessRequestService = accessRequestService;
        _eventbus = eventbus;
        _sharesPublisher = sharesPublisher;
        _toroInternalApiUrl = toroInternalApiUrl;
        _restTemplate = restTemplate;
        _sharePermissionDAO = sharePermissionDAO;
        _shareSubscriptionDAO = shareSubscriptionDAO;
    }

    @Override
    public ItemId createShare(final AuthorizationContext authCtx, final PersonId executor, final String name, final Map<Role, SharePrivilege> members) {
        // Creating a Share requires the tenant-level CREATE_SHARE permission.
        authCtx.check(authCtx.getNonnullTenantId().asPermissionItemRole(PermissionAction.CREATE_SHARE));
        checkShareNameLength(name);
        final ItemId shareId = new ItemId(ItemType.SHARE, UUID.randomUUID());
        final Role executorRole = executor.asPermissionRole();
        final HashMap<Role, SharePrivilege> effectiveMembers = new HashMap<>(members);
        // The executor always ends up as MANAGER. If the caller passes the executor with a weaker
        // privilege, that entry is overwritten rather than kept.
        if (!SharePrivilege.MANAGER.equals(members.get(executorRole))) {
            effectiveMembers.put(executorRole, SharePrivilege.MANAGER);
        }
        // The Change has to exist before doEditShare writes names and permissions for the new
        // Share ID.
        final ImmutableMap<Role, Optional<SharePrivilege>> savedMembers = _transactionSupport.doInTransaction(() -> {
            // before setting any more actions on the Share, make sure that a Change exists
            _changeModificationService.getOrCreateNewestChange(shareId, executor, PublishedFilter.PUBLISHED_OR_PRIVATE, null);
            return doEditShare(authCtx, shareId, executor, name, effectiveMembers, ImmutableMap.of(), ImmutableSet.of());
        });
        // The executor is appended to the person members. toSet() collapses the duplicate when the
        // executor is already a member, which is always true because of the MANAGER entry above.
        _sharesPublisher.publishNewShare(shareId, executor, name, getRootFolderIds(ImmutableSet.of(shareId)).get(shareId),
                FluentIterable.from(filterPersonIds(effectiveMembers.keySet())).append(executor).toSet());
        // The permission publication is awaited before the visibility event is posted, so
        // listeners see the event only after it.
        _sharesPublisher.publishMemberPermissionChanges(shareId, savedMembers).waitForOffsets();
        // announce the changed visibility of the Share
        _eventbus.post(new ItemVisibilitiesChangedEvent(ImmutableSet.of(shareId)));
        return shareId;
    }

    /**
     * Gets the Shares accessible by the search roles of the given context.
     *
     * @return a list of Shares as ItemBO instances
     */
    @Override
    public ImmutableList<ItemBO> getShares(SearchAuthorizationContext authCtx) {
        final ImmutableSetMultimap<Role, ItemId> sharesWithRoles = _sharePermissionDAO.getSharesAccessibleBy(authCtx.getSearchRoles());
        // One Share can be reachable through several search roles. distinct() keeps each Share ID
        // once.
        final ImmutableSet<ItemId> sharesAccessibleInContext = sharesWithRoles.values().stream()
                .distinct()
                .collect(ImmutableSet.toImmutableSet());
        // Share IDs for which no item is returned are left out of the list.
        return ImmutableList.copyOf(_itemReadService.getItems(sharesAccessibleInContext).values());
    }

    @Override
    public ImmutableMap<ItemId, DocumentId> getRootFolderIds(Set<ItemId> itemIds) {
        final ImmutableMap<ItemId, ChangeBO> changes = _changeService.getNewestChangePerItem(itemIds, PublishedFilter.PUBLISHED_OR_PRIVATE);
        final ImmutableSet<DocumentVersionId> documentVersions = FluentIterable.from(changes.values()).<DocumentVersionId>transform(ChangeBO::getId).toSet();
        // Change IDs are used as folder version IDs, and the resulting folder versions are indexed
        // by item ID. uniqueIndex throws if two folder versions share an item ID. Items without a
        // newest Change are absent from the result, so a lookup by such an ID yields null.
        return ImmutableMap.copyOf(Maps.transformValues(FluentIterable.from(_folderService.getFolderVersionsByIds(documentVersions).values()).uniqueIndex(FolderVersionBO::getItemId), DocumentVersionBO::getDocumentId));
    }

    /**
     * Updates a Share.
     * <p>
     * The Share permissions and memberships in the persistence, as well as the Share name
     * are replaced according to the provided changes.
     * After updating the permissions, an {@link de.braretix.drive.business.event.ItemVisibilitiesChangedEvent}
     * with the ID of the Share is posted on the event bus.
     * <p>
     * Permission checks are omitted, except for new added members. The executor must be allowed to see them.
     *
     * @param authCtx        the context providing details about the tenant and the executor which is editing the Share
     * @param shareId        the ID of the Share to be edited
     * @param executor       the ID of the executor editing the Share
     * @param name           the new name of the Share
     * @param addedMembers   a map of roles which represent new members
     * @param updatedMembers a map of roles whose permissions for the Share were modified
     * @param deletedMembers a set of roles which represent deleted members from the Share
     */
    @Override
    public void editShare(final AuthorizationContext authCtx, final ItemId shareId, final PersonId executor, final String name,
                          final Map<Role, SharePrivilege> addedMembers, final Map<Role, SharePrivilege> updatedMembers, final Set<Role> deletedMembers) {
        checkShareNameLength(name);
        final Map<Role, Optional<SharePrivilege>> changedMembers = _transactionSupport.doInTransaction(() ->
                doEditShare(authCtx, shareId, executor, name, addedMembers, updatedMembers, deletedMembers));
        // Runs only after the edit transaction has returned, and only for added members that are
        // person roles.
        updatePendingAccessRequests(addedMembers, shareId);
        publishAllMemberChanges(shareId, executor, name, addedMembers, changedMembers, deletedMembers);
        // announce the changed visibility of the Share
        _eventbus.post(new ItemVisibilitiesChangedEvent(ImmutableSet.of(shareId)));
    }

    private void publishAllMemberChanges(final ItemId shareId, final PersonId executor, final String name,
                                         final Map<Role, SharePrivilege> addedMembers, final Map<Role, Optional<SharePrivilege>> changedMembers,
                                         final Set<Role> deletedMembers) {
        // The root folder ID may be null for a Share that has no newest Change.
        _sharesPublisher.publishMemberChanges(shareId, executor, name, getRootFolderIds(ImmutableSet.of(shareId)).get(shareId),
                filterPersonIds(addedMembers.keySet()), filterPersonIds(deletedMembers));
        _sharesPublisher.publishMemberPermissionChanges(shareId, changedMembers).waitForOffsets();
    }

    private void updatePendingAccessRequests(final Map<Role, SharePrivilege> addedMembers, final ItemId shareId) {
        // Only person roles with a present profile ID become person IDs here.
        ImmutableSet<PersonId> addedMemberIds = EntryStream.from(addedMembers)
                .filterKey(Role::isProfileRole)
                .mapKey(Role::getProfileId)
                .filterKey(Optional::isPresent)
                .mapKey(Optional::get)
                .mapKey(PersonId::new)
                .keys()
                .collect(ImmutableSet.toImmutableSet());
        // The access request service is not called when no person was added.
        if (!addedMemberIds.isEmpty()) {
            _accessRequestService.updatePendingRequests(addedMemberIds, shareId);
        }
    }

    private void checkShareNameLength(final String name) {
        // Uses >=, so the longest accepted name has MAX_SHARE_NAME_LENGTH - 1 characters (254). An
        // empty name passes.
        if (name.length() >= MAX_SHARE_NAME_LENGTH) {
            throw new InvalidShareNameTooLongException(String.format("The share name exceeds the maximum amount of %s characters", Integer.toString(MAX_SHARE_NAME_LENGTH)));
        }
    }

    @Nonnull
    private ImmutableMap<Role, Optional<SharePrivilege>> doEditShare(final AuthorizationContext authCtx, final ItemId shareId, final PersonId executor,
                                                                     final String name, final Map<Role, SharePrivilege> addedMembers,
                                                                     final Map<Role, SharePrivilege> updatedMembers, final Set<Role> deletedMembers) {
        // The visibility checks run before any permission is read or written, so a refusal leaves
        // the Share unchanged.
        checkMaySee(authCtx, executor, addedMembers);
        final ImmutableMap<Role, SharePrivilege> existingPermissions = _sharePermissionDAO.getPermissions(ImmutableSet.of(shareId)).row(shareId);
        // Updates only apply to roles that already hold a permission on the Share; an updated role
        // that is not yet a member is ignored, while added members are put in regardless.
        final Map<Role, SharePrivilege> membersToUpdate = Maps.filterKeys(updatedMembers, existingPermissions::containsKey);
        HashMap<Role, SharePrivilege> permissionsToSave = new HashMap<>(existingPermissions);
        addedMembers.forEach(permissionsToSave::put);
        membersToUpdate.forEach(permissionsToSave::put);
        // Deletions are applied last, so a role listed both as added and as deleted ends up
        // removed. For example, adding R as READ and deleting R leaves R without a permission.
        deletedMembers.forEach(permissionsToSave::remove);
        ImmutableSet.Builder<Role> changedRoles = ImmutableSet.<Role>builder().addAll(addedMembers.keySet()).addAll(membersToUpdate.keySet()).addAll(deletedMembers);
        // Keeps at least one MANAGER on the Share. If the edit removed every manager, the executor
        // becomes MANAGER and is reported as a changed role, even if not named in the edit.
        if (!permissionsToSave.containsValue(SharePrivilege.MANAGER)) {
            permissionsToSave.put(executor.asPermissionRole(), SharePrivilege.MANAGER);
            changedRoles.add(executor.asPermissionRole());
        }
        _transactionSupport.doInTransaction(() -> {
            // Subscriptions of deleted person members are dropped in the same transaction that
            // rewrites the permissions, so the two stay consistent.
            _shareSubscriptionDAO.unsubscribe(shareId, Roles.toPersonIds(deletedMembers));
            _itemWriteService.setNames(ImmutableMap.of(shareId, name));
            savePermissionActions(shareId, permissionsToSave);
        });
        // Every changed role is reported with its resulting privilege. Removed roles, including
        // deleted roles that were never members, map to Optional.empty().
        return changedRoles.build().stream().collect(ImmutableMap.toImmutableMap(Function.identity(), role -> Optional.ofNullable(permissionsToSave.get(role))));
    }

    /**
     * Replaces current permissions on a Share with a set of new ones.
     *
     * @param shareId           the ID of the Share for which the permissions are to be replaced
     * @param permissionsByRole a map of roles to their {@link SharePrivilege}s
     */
    private void savePermissionActions(final ItemId shareId, final Map<Role, SharePrivilege> permissionsByRole) {
        // Replacement is delete-then-insert for the whole Share. An empty map therefore leaves the
        // Share with no permissions at all.
        final ImmutableTable<ItemId, Role, SharePrivilege> newItemActions =
                EntryStream.from(permissionsByRole).collect(ImmutableTable.toImmutableTable(Functions.constant(shareId), Map.Entry::getKey, Map.Entry::getValue));
        _sharePermissionDAO.deletePermissions(shareId);
        _sharePermissionDAO.setPermission(newItemActions);
    }

    private void checkMaySee(final AuthorizationContext authCtx, final PersonId executor, final Map<Role, SharePrivilege> addedMembers) {
        // The executor never needs to pass the maySee check for themself.
        final ImmutableSet<PersonId> addedPersonIds = filterPersonIds(addedMembers.keySet()).stream()
                .filter(p -> !p.equals(executor))
                .collect(ImmutableSet.toImmutableSet());
        ImmutableSet.Builder<Role> rolesToCheck = ImmutableSet.builder();
        addedMembers.keySet().stream()
                .filter(role -> role.isTenantRole() || role.isUserGroupRole())
                .forEach(role -> {
                    // Tenant roles are checked as they are. User group roles are checked as a READ
                    // item role on the group, so the executor must be able to read the group.
                    if (role.isTenantRole()) {
                        // make sure the executor is a member of the tenant so he can make someone else tenant member
                        rolesToCheck.add(role);
                    } else {
                        // make sure the executor can read the user group that he wants to add as share member
                        rolesToCheck.add(Role.itemRole("READ", role.asString()));
                    }
                });
        authCtx.check(rolesToCheck.build());
        if (!addedPersonIds.isEmpty()) {
            // only ask whether the executor may see the added persons if there are any persons in the member list
            long start = System.currentTimeMillis();
            // All added persons go into one request as a comma-separated ID list. For example,
            // executor 7 adding persons 3 and 5 requests "/person/7/maySee/3,5".
            Boolean forObject = _restTemplate.getForObject(String.format(_toroInternalApiUrl + "/person/%s/maySee/%s",
                    executor.getId(), Joiner.on(",").join(addedPersonIds.stream().map(p -> p.getId()).collect(Collectors.toList()))), Boolean.class);
            long end = System.currentTimeMillis();
            LOGGER.info("maySee request delay: {}ms", (end - start));
            // A null response counts as a refusal, just like false.
            if (!Boolean.TRUE.equals(forObject)) {
                // The message lists the whole addedMembers map, not just the person IDs that
                // failed the check.
                throw new PermissionDeniedException("One or more of the provided member IDs " + addedMembers + " are invalid");
            }
        }

    }

    /**
     * Gets a Share details by its ID.
     *
     * @param shareId the ID of the Share
     * @return the Share details
     */
    @Override
    @Nonnull
    public ShareBO getShareDetails(final ItemId shareId) {
        // check if an item exists with the provided ID
        final ItemBO item = _itemReadService.getItems(ImmutableSet.of(shareId)).get(shareId);
        // A missing item is reported as permission denied rather than unknown. This overload
        // checks neither the item type nor authorization.
        if (item == null) {
            throw new PermissionDeniedException(shareId.toString() + " does not denote an existing Share");
        }
        // get members
        final ImmutableTable<ItemId, Role, SharePrivilege> permissions = _sharePermissionDAO.getPermissions(ImmutableSet.of(shareId));
        final ImmutableMap<Role, SharePrivilege> members = permissions.row(shareId);
        return new ShareBO(item.getId(), item.getName(), members);
    }

    @Override
    public ShareBO getShareDetails(final ItemId shareId, final AuthorizationContext authCtx) {
        // The type is checked before authorization, so a non-Share ID fails the same way whether
        // or not the caller has access.
        if (shareId.getType() != ItemType.SHARE) {
            throw new PermissionDeniedException(shareId.toString() + " does not denote a Share");
        }
        authCtx.check(shareId, StaticAction.DOCUMENT_READ);
        return getShareDetails(shareId);
    }

    @Override
    public ImmutableSet<AccessRequestBO> getPendingAccessRequestsForShare(final ItemId shareId, final AuthorizationContext authCtx) {
        authCtx.check(shareId, StaticAction.SHARE_MANAGE);
        return _accessRequestService.getPendingRequestsForShare(shareId);
    }

    @Override
    public void rejectAccessRequests(final Set<Role> roles, final ItemId shareId, final AuthorizationContext authCtx) {
        authCtx.check(shareId, StaticAction.SHARE_MANAGE);
        // Roles without a profile ID, such as tenant or user group roles, are skipped.
        ImmutableSet<PersonId> personIds = roles.stream().filter(role -> role.getProfileId().isPresent()).map(profileRole -> (Long) profileRole.getProfileId().get())
                .map(PersonId::new)
                .collect(ImmutableSet.toImmutableSet());
        _accessRequestService.cancelRequestForUsersAndShare(personIds, shareId);
    }

    /**
     * Deletes a Share. All subscriptions to the Share are removed, the Share is marked as deleted
     * and all its access requests are cancelled.
     * <p>
     * Informs downstream services about the deletion.
     *
     * @param shareId the ID of the Share to be deleted
     * @param owner   the owner deleting the Share, not used for now
     */
    @Override
    public void deleteShare(final ItemId shareId, final PersonId owner) {
        // get members
        final ImmutableMap<Role, SharePrivilege> shareMembers = getShareDetails(shareId).getPermissions();
        _shareSubscriptionDAO.unsubscribeAll(shareId);
        // mark the Share as deleted
        _itemWriteService.markAsDeleted(ImmutableSet.of(shareId));
        _accessRequestService.cancelAllRequestsForShare(shareId);
        // inform downstream services
        _sharesPublisher.publishDeletedShare(shareId, shareMembers.keySet()).waitForOffsets();
        // announce the changed visibility of the Share
        _eventbus.post(new ItemVisibilitiesChangedEvent(ImmutableSet.of(shareId)));
    }

    @Override
    public void requestAccess(final PersonId personId, final DocumentId folderId) {
        // get the share admins
        ItemId shareId = getShareForFolder(folderId);
        ShareBO shareBO = getShareDetails(shareId);
        ImmutableSet<PersonId> admins = getAllAdminsForShare(shareBO);
        // create the new request record
        _accessRequestService.createAccessRequest(personId, shareId);
        //inform share admins
        _sharesPublisher.publishAccessRequest(personId, admins, shareId, shareBO.getName(), folderId);
    }

    @Nonnull
    private ItemId getShareForFolder(final DocumentId folderId) {
        final CurrentVersionData newestFolderVersion = getNewestVersionDataForFolder(folderId);
        // check if the selected folder belongs to a share
        final ItemId itemId = newestFolderVersion.getNewestChange().getItemId();
        // The folder's newest Change must belong to a Share. Folders owned by other item types are
        // rejected.
        if (!ItemType.SHARE.equals(itemId.getType())) {
            throw new UnknownResourceBusinessException("Folder with ID " + folderId + " does not belong to a Share");
        }
        return itemId;
    }

    @Nonnull
    private CurrentVersionData getNewestVersionDataForFolder(final DocumentId folderId) {
        // Only published folder versions count; a folder without one is reported as unknown.
        CurrentVersionData newestVersionData = _folderService.getCurrentVersionDataOfDocuments(ImmutableSet.of(folderId), PublishedFilter.ONLY_PUBLISHED).get(folderId);
        if (newestVersionData == null) {
            throw new UnknownResourceBusinessException("Found no folder with ID " + folderId);
        }
        return newestVersionData;
    }

    @Nonnull
    private ImmutableSet<PersonId> getAllAdminsForShare(final ShareBO share) {
        // Only person (profile) permissions are considered, and only those with MANAGER.
        return EntryStream.from(share.getProfilePermissionsOnly())
                .filterValue(privilege -> privilege.equals(SharePrivilege.MANAGER))
                .map((personId, privilege) -> personId)
                .collect(ImmutableSet.toImmutableSet());
    }

    @Nonnull
    private ImmutableSet<PersonId> filterPersonIds(final Set<Role> shareRoles) {
        // The text after the "PROFILE," prefix is parsed as a person ID. For example, "PROFILE,42"
        // is parsed from "42". Roles whose remainder does not parse are dropped silently.
        return shareRoles.stream()
                .filter(Role::isProfileRole)
                .map(role -> PersonId.parse(role.asString().substring("PROFILE,".length())))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(ImmutableSet.toImmutableSet());
    }

    @Override
    public void removeMemberships(Set<Role> roles) {
        // Every Share on which any of the given roles holds a permission is rewritten without
        // those roles. Unlike doEditShare, no MANAGER is added back here.
        final ImmutableSet<ItemId> sharesAccessibleByRoles = ImmutableSet.copyOf(_sharePermissionDAO.getSharesAccessibleBy(roles).values());
        // Permissions are read once for all affected Shares before the write transaction starts.
        final ImmutableTable<ItemId, Role, SharePrivilege> existingPermissionsForShares = _sharePermissionDAO.getPermissions(sharesAccessibleByRoles);
        _transactionSupport.doInTransaction(() -> {
            sharesAccessibleByRoles.forEach(shareId -> {
                final Map<Role, SharePrivilege> rolesWithPrivileges = existingPermissionsForShares.row(shareId);
                final ImmutableMap<Role, SharePrivilege> sharePermissions = EntryStream.from(rolesWithPrivileges)
                        .filterKey(Predicates.not(roles::contains))
                        .collect(EntryCollectors.toImmutableMap());
                savePermissionActions(shareId, sharePermissions);
            });
        });
    }

    /**
     * Get subscribed shares as ItemBO instances.
     *
     * @param personId the current user
     * @return set of ItemBO objects
     */
    @Override
    @Nonnull
    public ImmutableSet<ItemBO> getSubscribedShares(final PersonId personId) {
        final ImmutableSet<ItemId> subscriptions = _shareSubscriptionDAO.subscriptions(personId);
        // Subscribed Share IDs without an item are left out of the result.
        return ImmutableSet.copyOf(_itemReadService.getItems(subscriptions).values());
    }

    /**
     * Subscribe to a share.
     *
     * @param shareId  the share ID
     * @param personId the person ID
     */
    @Override
    public void subscribeShare(final ItemId shareId, final PersonId personId) {
        _shareSubscriptionDAO.subscribe(shareId, personId);
    }

    /**
     * Unsubscribe from a share.
     *
     * @param shareId  the share ID
     * @param personId the person ID
     */
    @Override
    public void unsubscribeShare(final ItemId shareId, final PersonId personId) {
        _shareSubscriptionDAO.unsubscribe(shareId, ImmutableSet.of(personId));
    }
}
