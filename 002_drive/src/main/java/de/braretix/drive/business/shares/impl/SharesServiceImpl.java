/*
 * Manages shares: creating and editing them, deleting them, handling access requests and
 * subscriptions, and migrating tenant-wide roles. Most mutating methods follow the same sequence.
 * They check the AuthorizationContext, run the persistence steps through TransactionSupport,
 * publish the result through SharesPublisher and wait for its offsets, then post an
 * ItemVisibilitiesChangedEvent for the share. createShare and editShare both delegate to
 * doEditShare. That method validates the added members, merges them with the stored permissions,
 * replaces the whole stored permission set via savePermissionActions, and returns each touched
 * role mapped to its new privilege or to empty. Notification receivers are addressed as strings of
 * the form "PROFILE,<id>" or "USER_GROUP,<id>".
 */
package de.braretix.drive.business.shares.impl;

import com.google.common.base.Functions;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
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
import de.braretix.drive.business.kafka.NotificationConnector;
import de.braretix.drive.business.person.PersonService;
import de.braretix.drive.business.server.business.PeopleApiConnector;
import de.braretix.drive.business.shares.SharesPublisher;
import de.braretix.drive.business.shares.SharesService;
import de.braretix.drive.common.Roles;
import de.braretix.drive.common.accessrequest.model.AccessRequestBO;
import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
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
import de.braretix.drive.persistence.item.ItemCreateModel;
import de.braretix.drive.persistence.sharepermission.SharePermissionDAO;
import de.braretix.drive.persistence.sharesubscription.ShareSubscriptionDAO;
import de.braretix.drive.persistence.transaction.TransactionSupport;
import de.braretix.permission.client.model.CoreApp;
import de.braretix.permission.client.model.Role;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SharesServiceImpl implements SharesService {

  private static final Logger LOGGER           = LoggerFactory.getLogger(SharesServiceImpl.class);
  /**
   * The limit is checked against the untrimmed name. A 256-character name whose last character is
   * a space is rejected, even though the stored, trimmed name would have 255 characters.
   */
  private static final int    MAX_SHARE_NAME_LENGTH = 255;

  private final TransactionSupport _transactionSupport;
  private final ItemReadService    _itemReadService;
  private final ItemWriteService   _itemWriteService;
  private final ChangeModificationService _changeModificationService;
  private final ChangeService             _changeService;
  private final FolderService             _folderService;
  private final AccessRequestService      _accessRequestService;
  /**
   * Receives an ItemVisibilitiesChangedEvent carrying the affected share id after create, edit,
   * delete and migration.
   */
  private final EventBus                  _eventbus;
  /**
   * Every publish call made on it here, except publishShare and publishAllSharePermissions, is
   * followed by waitForOffsets, so the method blocks until that call returns.
   */
  private final SharesPublisher           _sharesPublisher;
  private final NotificationConnector     _notificationConnector;
  /**
   * The permission methods called on it work with a table keyed by share ItemId and Role, holding
   * a SharePrivilege per cell. getSharesAccessibleBy returns a map whose values are share ids.
   */
  private final SharePermissionDAO        _sharePermissionDAO;
  private final ShareSubscriptionDAO      _shareSubscriptionDAO;
  private final PersonService             _personService;
  private final PeopleApiConnector        _peopleApiConnector;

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
                           final NotificationConnector notificationConnector,
                           final SharePermissionDAO sharePermissionDAO,
                           final ShareSubscriptionDAO shareSubscriptionDAO,
                           final PersonService personService,
                           final PeopleApiConnector peopleApiConnector) {
    this._transactionSupport = transactionSupport;
    this._itemReadService = itemReadService;
    this._itemWriteService = itemWriteService;
    this._changeModificationService = changeModificationService;
    this._changeService = changeService;
    this._folderService = folderService;
    this._accessRequestService = accessRequestService;
    this._eventbus = eventbus;
    this._sharesPublisher = sharesPublisher;
    this._notificationConnector = notificationConnector;
    this._sharePermissionDAO = sharePermissionDAO;
    this._shareSubscriptionDAO = shareSubscriptionDAO;
    this._personService = personService;
    this._peopleApiConnector = peopleApiConnector;
  }

  /**
   * Requires the DRIVE write-app role for the caller's tenant and validates the name length before
   * anything is stored. The new share gets a random SHARE-typed ItemId.
   */
  @Override
  public ItemId createShare(final AuthorizationContext authCtx,
                            final PersonId executor,
                            final String name,
                            final Map<Role, SharePrivilege> members) {
    var tenantId = authCtx.getNonnullTenantId();
    authCtx.check(Role.writeApp(CoreApp.DRIVE, tenantId.getId()));
    checkShareNameLength(name);
    var shareId = new ItemId(ItemType.SHARE,
                             UUID.randomUUID());
    var executorRole = executor.asPermissionRole();
    // The caller's map is copied, so the executor entry added below never alters it.
    var effectiveMembers = new HashMap<Role, SharePrivilege>(members);
    // A person from another tenant is not made manager automatically. Objects.equals also
    // tolerates a null tenant on the person.
    var executorIsSameTenant = Objects.equals(tenantId,
                                              _personService.findPersonById(executor)
                                                            .getTenantId());
    // members.get returns null when the executor is absent, and MANAGER.equals(null) is false. So
    // the executor is added as MANAGER when missing, and an existing lower privilege is
    // overwritten with MANAGER. Example: members {g: MANAGER}, with the executor absent and in the
    // same tenant, gives {g: MANAGER, executor: MANAGER}.
    var executorIsAlreadyManager = SharePrivilege.MANAGER.equals(members.get(executorRole));
    if (!executorIsAlreadyManager && executorIsSameTenant) {
      effectiveMembers.put(executorRole,
                           SharePrivilege.MANAGER);
    }
    // Inside the transaction the item is stored first, then given a newest change, then edited.
    // All effective members are passed as added, with no updates or deletions, so each one goes
    // through checkMembersToAdd. The returned map pairs every member role with its saved
    // privilege.
    var savedMembers = _transactionSupport.doInTransaction(() -> {
      _itemWriteService.storeItem(ImmutableMap.of(shareId,
                                                  new ItemCreateModel(shareId,
                                                                      name.trim(),
                                                                      tenantId)));
      // Gives the share a newest change, which is the kind of record getRootFolderVersions later
      // looks up per item via getNewestChangePerItem.
      _changeModificationService.getOrCreateNewestChange(shareId,
                                                         executor);
      return doEditShare(authCtx,
                         shareId,
                         name,
                         effectiveMembers,
                         ImmutableMap.of(),
                         ImmutableSet.of(),
                         tenantId);
    });
    // Reached only if the transaction lambda returned without throwing, so nothing is published
    // for a share that failed validation.
    _sharesPublisher.publishShare(shareId,
                                  tenantId);
    _sharesPublisher.publishMemberPermissionChanges(shareId,
                                                    savedMembers)
                    .waitForOffsets();
    _eventbus.post(new ItemVisibilitiesChangedEvent(ImmutableSet.of(shareId)));
    return shareId;
  }

  /**
   * Get complete list of shares (all shares of a tenant) for tenant-manager and
   * only share-items otherwise.
   */
  @Override
  public ImmutableList<ItemBO> getShares(final AuthorizationContext authCtx) {
    authCtx.checkDriveRead();

    // Tenant managers get every share of the tenant straight from the item service, with no
    // deleted filter applied here.
    if (authCtx.isTenantManager()) {
      return _itemReadService.getAllSharesForTenant(authCtx.getNonnullTenantId())
                             .stream()
                             .collect(ImmutableList.toImmutableList());

    } else {
      var sharesWithRoles = _sharePermissionDAO.getSharesAccessibleBy(authCtx.getSearchRoles());
      // A share reachable through several of the caller's roles shows up once per role among the
      // map values. distinct and the immutable set collapse those duplicates.
      var sharesAccessibleInContext = sharesWithRoles.values()
                                                     .stream()
                                                     .distinct()
                                                     .collect(ImmutableSet.toImmutableSet());
      // Only this branch drops items marked deleted.
      return _itemReadService.getItems(sharesAccessibleInContext)
                             .values()
                             .stream()
                             .filter(i -> !i.isDeleted())
                             .collect(ImmutableList.toImmutableList());
    }
  }

  /**
   * Shares for which no root folder version is found are simply absent from the result map.
   */
  @Override
  public ImmutableMap<ItemId, DocumentId> getRootFolderIds(final Set<ItemId> itemIds) {
    return ImmutableMap.copyOf(Maps.transformValues(getRootFolderVersions(itemIds),
                                                    DocumentVersionBO::getDocumentId));
  }

  /**
   * Resolution runs in three steps: the newest change per share, then that change's id used as a
   * folder version id, then re-indexing by item id. Any share missing at one of these steps is
   * missing from the result.
   */
  @Override
  public ImmutableMap<ItemId, FolderVersionBO> getRootFolderVersions(final Set<ItemId> itemIds) {
    var changes = _changeService.getNewestChangePerItem(itemIds);

    // Get the ID of the root folder of the newest version of each Share
    var documentVersions = FluentIterable.from(changes.values())
                                         .transform(ChangeBO::getId)
                                         .toSet();
    // uniqueIndex throws IllegalArgumentException if two returned folder versions carry the same
    // item id.
    var map = FluentIterable.from(_folderService.getFolderVersionsByIds(documentVersions)
                                                .values())
                            .uniqueIndex(DocumentVersionBO::getItemId);

    // The identity transform only copies the index into an ImmutableMap, with the values
    // unchanged.
    return ImmutableMap.copyOf(Maps.transformValues(map,
                                                    Functions.identity()));
  }

  /**
   * The only checks done here are the name length check and, inside doEditShare, checkMembersToAdd
   * on the added members. Updated and deleted members pass through without a separate check in
   * this method.
   */
  @Override
  public void editShare(final AuthorizationContext authCtx,
                        final ItemId shareId,
                        final PersonId executor,
                        final String name,
                        final Map<Role, SharePrivilege> addedMembers,
                        final Map<Role, SharePrivilege> updatedMembers,
                        final Set<Role> deletedMembers) {

    var tenantId = authCtx.getNonnullTenantId();
    checkShareNameLength(name);

    // changedMembers maps each role that was added, updated or deleted to its privilege after the
    // edit. Deleted roles map to Optional.empty().
    var changedMembers = _transactionSupport.doInTransaction(() -> doEditShare(authCtx,
                                                                               shareId,
                                                                               name,
                                                                               addedMembers,
                                                                               updatedMembers,
                                                                               deletedMembers,
                                                                               tenantId));

    // Runs after the transaction call has returned, and only acts on added profile roles.
    updatePendingAccessRequests(addedMembers,
                                shareId);

    // Notifications go to added profiles only, but the published permission changes cover every
    // changed role.
    publishAllMemberChanges(tenantId,
                            shareId,
                            executor,
                            name,
                            addedMembers,
                            changedMembers);

    _eventbus.post(new ItemVisibilitiesChangedEvent(ImmutableSet.of(shareId)));
  }

  /**
   * Receivers are the added profile roles, rewritten as "PROFILE,<id>". Example: added
   * {PROFILE,p1: MANAGER, USER_GROUP,g1: MANAGER} notifies "PROFILE,p1" only. If the root folder
   * cannot be found, an exception is thrown before the permission changes are published.
   */
  private void publishAllMemberChanges(final TenantId tenantId,
                                       final ItemId shareId,
                                       final PersonId executor,
                                       final String shareName,
                                       final Map<Role, SharePrivilege> addedMembers,
                                       final Map<Role, Optional<SharePrivilege>> changedMembers) {
    var receiverIds = filterPersonIds(addedMembers.keySet())
                                                          .stream()
                                                          .map(personId -> "PROFILE," + personId.getId())
                                                          .collect(ImmutableSet.toImmutableSet());
    var executorName = getFullProfileName(executor);
    var rootFolderId = getRootFolderId(shareId);
    // Only IllegalArgumentException from the connector is caught and logged. Any other exception
    // propagates and skips the publish below.
    if (rootFolderId != null) {
      try {
        _notificationConnector.sendShareGrantNotification(tenantId,
                                                          shareName,
                                                          shareId,
                                                          rootFolderId,
                                                          executorName,
                                                          receiverIds);
      } catch (IllegalArgumentException exception) {
        // transaction should not fail if notifications fail
        LOGGER.error("Error sending notifications for share grant (drive).",
                     exception);
      }
    } else {
      throw new UnknownResourceBusinessException("Did not find rootFolderId for share " + shareId);
    }
    _sharesPublisher.publishMemberPermissionChanges(shareId,
                                                    changedMembers)
                    .waitForOffsets();
  }

  private void updatePendingAccessRequests(final Map<Role, SharePrivilege> addedMembers,
                                           final ItemId shareId) {
    // Keeps only profile roles whose profile id is present and turns them into PersonIds.
    // User-group roles and roles without a profile id are dropped.
    var addedMemberIds = EntryStream.from(addedMembers)
                                    .filterKey(Role::isProfileRole)
                                    .mapKey(Role::getProfileId)
                                    .filterKey(Optional::isPresent)
                                    .mapKey(Optional::get)
                                    .mapKey(PersonId::new)
                                    .keys()
                                    .collect(ImmutableSet.toImmutableSet());
    // The access-request service is not called at all when no profile was added.
    if (!addedMemberIds.isEmpty()) {
      _accessRequestService.updatePendingRequests(addedMemberIds,
                                                  shareId);
    }
  }

  /**
   * Counts UTF-16 chars of the raw name: 255 passes and 256 throws. A null name fails on length()
   * with a NullPointerException.
   */
  private void checkShareNameLength(final String name) {
    if (name.length() > MAX_SHARE_NAME_LENGTH) {
      throw new InvalidShareNameTooLongException(String.format("The share name exceeds the maximum amount of %s characters",
                                                               MAX_SHARE_NAME_LENGTH));
    }
  }

  /**
   * Merge order matters: stored permissions, then added, then filtered updates, then deletions,
   * which win last. Example: existing {A: MANAGER, B: X}, added {C: Y}, updated {B: MANAGER, D:
   * MANAGER}, deleted {A}. The filtered updates are {B: MANAGER}, because D has no stored
   * permission. The saved map is {B: MANAGER, C: Y}. The result is {C: Y, B: MANAGER, A: empty},
   * and D is not reported.
   */
  private ImmutableMap<Role, Optional<SharePrivilege>> doEditShare(final AuthorizationContext authCtx,
                                                                   final ItemId shareId,
                                                                   final String name,
                                                                   final Map<Role, SharePrivilege> addedMembers,
                                                                   final Map<Role, SharePrivilege> updatedMembers,
                                                                   final Set<Role> deletedMembers,
                                                                   final TenantId tenantId) {
    // Validation runs before any stored permission is read or written, so an invalid added role
    // aborts the edit with nothing changed.
    checkMembersToAdd(authCtx,
                      addedMembers,
                      shareId,
                      tenantId);

    // For a share with no permissions yet, such as during createShare, the row is empty, so only
    // the added members are saved.
    var existingPermissions = _sharePermissionDAO.getPermissions(ImmutableSet.of(shareId))
                                                 .row(shareId);
    Objects.requireNonNull(existingPermissions);

    // Only members that already have a permission on the share can be updated
    Map<Role, SharePrivilege> membersToUpdate = Maps.filterKeys(updatedMembers,
                                                                s -> existingPermissions.containsKey(s));

    // Merging into a HashMap copy keeps the map returned by the DAO unmodified before
    // savePermissionActions deletes and rewrites the rows.
    var permissionsToSave = new HashMap<>(existingPermissions);
    permissionsToSave.putAll(addedMembers);
    permissionsToSave.putAll(membersToUpdate);
    deletedMembers.forEach(permissionsToSave::remove);

    // The builder collapses a role listed in several inputs into one key. A role both added and
    // deleted therefore appears once and, because deletion is applied last, maps to empty.
    var changedRoles = ImmutableSet.<Role>builder()
                                   .addAll(addedMembers.keySet())
                                   .addAll(membersToUpdate.keySet())
                                   .addAll(deletedMembers);

    // Subscriptions of deleted person members are dropped, the trimmed name and the tenant (only
    // if none is set) are written, then the full permission set is replaced.
    _transactionSupport.doInTransaction(() -> {
      _shareSubscriptionDAO.unsubscribe(shareId,
                                        Roles.toPersonIds(deletedMembers));
      _itemWriteService.setNames(ImmutableMap.of(shareId,
                                                 name.trim()));
      _itemWriteService.setTenantIdIfNotExists(shareId,
                                               tenantId);
      // neu setzen (initial oder nach Update und Drop)
      savePermissionActions(shareId,
                            permissionsToSave);
    });

    // The lambda looks each role up in the final merged map, so the reported privilege is the
    // saved one, not necessarily the value the caller passed.
    return changedRoles.build()
                       .stream()
                       .collect(ImmutableMap.toImmutableMap(Function.identity(),
                                                            role -> Optional.ofNullable(permissionsToSave.get(role))));
  }

  /**
   * Builds a single-row table, with every cell keyed by shareId, from the given map. It then
   * deletes all stored permissions of the share before writing the table, so afterwards the stored
   * set equals the map exactly. An empty map leaves the share with no permissions.
   */
  private void savePermissionActions(final ItemId shareId,
                                     final Map<Role, SharePrivilege> permissionsByAction) {
    ImmutableTable<ItemId, Role, SharePrivilege> newItemActions = EntryStream.from(permissionsByAction)
                                                                             .collect(ImmutableTable.toImmutableTable(Functions.constant(shareId),
                                                                                                                      Map.Entry::getKey,
                                                                                                                      Map.Entry::getValue));
    // Delete old permissions
    _sharePermissionDAO.deletePermissions(shareId);
    // Set new permissions
    _sharePermissionDAO.setPermission(newItemActions);
  }

  /**
   * The added roles are checked in three stages. Only profile and user-group roles are accepted.
   * The caller must pass a tenant-read check covering every added role. The caller must also hold
   * a read role derived from each added role's string. An empty map yields empty role sets for
   * both checks.
   */
  private void checkMembersToAdd(final AuthorizationContext authCtx,
                                 final Map<Role, SharePrivilege> addedMembers,
                                 final ItemId shareId,
                                 final TenantId tenantId) {
    // check users for add
    var invalidRoles = addedMembers.keySet()
                                   .stream()
                                   .filter(role -> !role.isProfileRole() && !role.isUserGroupRole())
                                   .collect(Collectors.toUnmodifiableSet());
    // The rejected roles are logged, but the exception message does not name them.
    if (!invalidRoles.isEmpty()) {
      LOGGER.error("User tried to add invalid roles as share permissions: {}",
                   invalidRoles);
      throw new PermissionDeniedException("You are not allowed to perform the given action");
    }
    // Read access to every added member is required
    var rolesToCheck = addedMembers.keySet()
                                   .stream()
                                   .map(r -> Role.read(r.asString()))
                                   .collect(Collectors.toUnmodifiableSet());

    var userIdsAsRoles = addedMembers.keySet()
                                     .stream()
                                     .map(r -> Role.create(r.asString()))
                                     .collect(Collectors.toUnmodifiableSet());

    // Looks up the stored share so that its own tenant drives the tenant-read check. A stored
    // share whose tenant id is null fails with a NullPointerException.
    var share = _itemReadService.getItems(ImmutableSet.of(shareId))
                                .values()
                                .stream()
                                .findFirst();
    if (share.isPresent()) {
      authCtx.checkRead(Role.tenantRead(Objects.requireNonNull(share.get()
                                                                    .getTenantId())
                                                                    .getId()),
                        userIdsAsRoles);

    } else {
      // The share is not stored yet, so the given tenant is used
      authCtx.checkRead(Role.tenantRead(tenantId.getId()),
          userIdsAsRoles);
    }
    authCtx.check(rolesToCheck);
  }

  /**
   * No authorization is done here. This overload serves callers that checked already or run
   * internally, such as deleteShare and requestAccess. An unknown id is reported as
   * PermissionDeniedException rather than as an unknown resource.
   */
  @Override
  public ShareBO getShareDetails(final ItemId shareId) {
    var item = _itemReadService.getItems(ImmutableSet.of(shareId))
                               .get(shareId);
    if (item == null) {
      throw new PermissionDeniedException(shareId + " does not denote an existing Share");
    }
    var permissions = _sharePermissionDAO.getPermissions(ImmutableSet.of(shareId));
    var members = permissions.row(shareId);
    return new ShareBO(item.getId(),
                       item.getName(),
                       members);
  }

  @Override
  public ShareBO getShareDetails(final ItemId shareId,
                                 final AuthorizationContext authCtx) {
    // The type is checked before authorization, so a non-share id is rejected without consulting
    // the context.
    if (shareId.getType() != ItemType.SHARE) {
      throw new PermissionDeniedException(shareId + " does not denote a Share");
    }
    authCtx.check(shareId,
                  StaticAction.READ);
    return getShareDetails(shareId);
  }

  @Override
  public ItemBO getShare(final ItemId shareId,
                         final AuthorizationContext authCtx) {
    // Authorization comes before the existence check, so an unauthorized caller sees the
    // permission failure even for an id that does not exist.
    authCtx.check(shareId,
                  StaticAction.READ);
    var share = _itemReadService.getItems(ImmutableSet.of(shareId))
                                .get(shareId);
    if (share == null) {
      throw new UnknownResourceBusinessException("Share not found:" + shareId);
    }
    return share;
  }

  @Override
  public ImmutableSet<AccessRequestBO> getPendingAccessRequestsForShare(final ItemId shareId,
                                                                        final AuthorizationContext authCtx) {
    // Only a caller with MANAGE on the share may list its pending requests.
    authCtx.check(shareId,
                  StaticAction.MANAGE);
    return _accessRequestService.getPendingRequestsForShare(shareId);
  }

  @Override
  public void rejectAccessRequests(final Set<Role> roles,
                                   final ItemId shareId,
                                   final AuthorizationContext authCtx) {
    authCtx.check(shareId,
                  StaticAction.MANAGE);
    // Roles without a profile id, such as user groups, are silently ignored, and their requests
    // stay untouched.
    var personIds = roles.stream()
                         .filter(role -> role.getProfileId()
                                             .isPresent())
                         .map(Role::getProfileId)
                         .map(Optional::get)                                           // no optionals left
                         .map(PersonId::new)
                         .collect(ImmutableSet.toImmutableSet());
    _accessRequestService.cancelRequestForUsersAndShare(personIds,
                                                        shareId);
  }

  @Override
  public void deleteShare(final ItemId shareId) {
    // Members are read before the share is marked deleted so the publisher still receives the role
    // set. An unknown id throws here before any change is made.
    var shareMembers = getShareDetails(shareId).getPermissions();
    // The share item is marked deleted rather than removed, and its subscriptions and access
    // requests are cleared in the same transaction call.
    _transactionSupport.doInTransaction(() -> {
      _shareSubscriptionDAO.unsubscribeAll(shareId);
      _itemWriteService.markShareAsDeleted(ImmutableSet.of(shareId));
      _accessRequestService.cancelAllRequestsForShare(shareId);
    });
    _sharesPublisher.publishDeletedShare(shareId,
                                         shareMembers.keySet())
                    .waitForOffsets();
    _eventbus.post(new ItemVisibilitiesChangedEvent(ImmutableSet.of(shareId)));
  }

  @Override
  public void deleteAllShares(final TenantId tenantId) {
    // Each share is deleted through its own deleteShare call, with its own transaction, publish
    // and event. An exception on one share stops the loop, and the shares already processed stay
    // deleted.
    var shareIds = _itemReadService.getAllShareIds(tenantId);
    shareIds.forEach(this::deleteShare);

    // This log line is reached only after every share of the tenant was deleted without an
    // exception.
    LOGGER.info("Successfully deleted all of tenant '{}' shares",
                tenantId);
  }

  @Override
  public void requestAccess(final PersonId personId,
                            final TenantId tenantId,
                            final DocumentId folderId) {
    // Resolves the folder's newest version to the item owning its newest change, which must be a
    // share. An unknown folder or a non-share owner throws UnknownResourceBusinessException.
    var shareId = getShareForFolder(folderId);
    var shareBO = getShareDetails(shareId);
    // Receivers are every profile and every user group holding MANAGER on the share. A manager
    // listed both as a profile and through a group appears once per form.
    var receiverIds = ImmutableSet.<String>builder()
                                  .addAll(getAllAdminsForShare(shareBO))
                                  .addAll(getAllUserGroupsForShare(shareBO))
                                  .build();

    var fullProfileName = getFullProfileName(personId);

    var rootFolderId = getRootFolderId(shareId);
    // The access request is stored only when a root folder exists. Otherwise nothing is recorded
    // and the call fails.
    if (rootFolderId != null) {
      _accessRequestService.createAccessRequest(personId,
                                                shareId);
      // A notification failure raised as IllegalArgumentException is logged and does not undo the
      // stored request.
      try {
        _notificationConnector.sendShareRequestNotification(tenantId,
                                                            shareBO.getName(),
                                                            shareId,
                                                            rootFolderId,
                                                            fullProfileName,
                                                            receiverIds);
      } catch (IllegalArgumentException exception) {
        // transaction should not fail if notifications fail
        LOGGER.error("Error sending notifications for share request (drive).", exception);
      }
    } else {
      throw new UnknownResourceBusinessException("Did not find rootFolderId for share " + shareId);
    }
  }

  private ItemId getShareForFolder(final DocumentId folderId) {
    // The newest change of the folder's current version identifies the item the folder belongs to.
    var newestFolderVersion = getNewestVersionDataForFolder(folderId);
    var itemId = newestFolderVersion.getNewestChange()
                                    .getItemId();
    if (!ItemType.SHARE.equals(itemId.getType())) {
      throw new UnknownResourceBusinessException("Folder with ID " + folderId + " does not belong to a Share");
    }
    return itemId;
  }

  private CurrentVersionData getNewestVersionDataForFolder(final DocumentId folderId) {
    var newestVersionData = _folderService.getCurrentVersionDataOfDocuments(ImmutableSet.of(folderId))
                                          .get(folderId);
    if (newestVersionData == null) {
      throw new UnknownResourceBusinessException("Found no folder with ID " + folderId);
    }
    return newestVersionData;
  }

  private String getFullProfileName(final PersonId personId) {
    // The person lookup result is dereferenced directly, so its getFullname value is used as-is.
    return _personService.findPersonById(personId)
                         .getFullname();
  }

  private ImmutableSet<String> getAllAdminsForShare(final ShareBO share) {
    return EntryStream.from(share.getProfilePermissionsOnly())
                      .filterValue(privilege -> privilege.equals(SharePrivilege.MANAGER))
                      .map((personId, privilege) -> "PROFILE," + personId.getId())
                      .collect(ImmutableSet.toImmutableSet());
  }

  private ImmutableSet<String> getAllUserGroupsForShare(final ShareBO share) {
    return EntryStream.from(share.getUserGroupPermissionsOnly())
                      .filterValue(privilege -> privilege.equals(SharePrivilege.MANAGER))
                      .map((userGroupId, privilege) -> "USER_GROUP," + String.valueOf((Object) userGroupId.getId()))
                      .collect(ImmutableSet.toImmutableSet());
  }

  /**
   * Strips the "PROFILE," prefix from each profile role's string form and parses the rest.
   * Example: "PROFILE,abc" is parsed from "abc". Ids that fail to parse are dropped.
   */
  private ImmutableSet<PersonId> filterPersonIds(final Set<Role> shareRoles) {
    return shareRoles.stream()
                     .filter(Role::isProfileRole)
                     .map(Role::asString)
                     .map(role -> PersonId.parse(role.substring("PROFILE,".length())))
                     .filter(Optional::isPresent)
                     .map(Optional::get)
                     .collect(ImmutableSet.toImmutableSet());

  }

  @Override
  public void removeMemberships(final Set<Role> roles) {
    // The set holds every share where any of the given roles has a permission. Each share appears
    // once, even when several roles match it.
    var sharesAccessibleByRoles = ImmutableSet.copyOf(_sharePermissionDAO.getSharesAccessibleBy(roles)
                                                                          .values());
    // Permissions are read before the transaction, and each share is then rewritten with the roles
    // filtered out. No publish or visibility event follows within this method.
    var existingPermissionsForShares = _sharePermissionDAO.getPermissions(sharesAccessibleByRoles);
    _transactionSupport.doInTransaction(() -> {
      sharesAccessibleByRoles.forEach(shareId -> {
        var rolesWithPrivileges = existingPermissionsForShares.row(shareId);
        // Keeps all other roles unchanged. A share whose only members were the removed roles ends
        // up with an empty permission set.
        ImmutableMap<Role, SharePrivilege> sharePermissions = EntryStream.from(rolesWithPrivileges)
                                                                         .filterKey(Predicates.not(roles::contains))
                                                                         .collect(EntryCollectors.toImmutableMap());
        savePermissionActions(shareId,
                              sharePermissions);
      });
    });
  }

  @Override
  public boolean isSubscribed(final ItemId shareId,
                              final AuthorizationContext authCtx) {
    // DOCUMENT_READ is required. A missing subscription record yields false.
    authCtx.check(shareId,
                  StaticAction.DOCUMENT_READ);
    var subscription = _shareSubscriptionDAO.subscription(authCtx.getPersonId(),
                                                          shareId);
    return subscription != null;
  }

  /**
   * Checks all subscriptions of the caller in one bulk may call. Example: with subscriptions {s1,
   * s2} where only s1 may be read, s2 is unsubscribed as a side effect and only s1's item is
   * returned.
   */
  @Override
  public ImmutableSet<ItemBO> getSubscribedShares(final AuthorizationContext authCtx) {
    var subscriptions = _shareSubscriptionDAO.subscriptions(authCtx.getPersonId());
    ImmutableSet<AuthorizationKey<ItemId>> shareIdsToCheck = subscriptions.stream()
                                                                          .map(itemId -> new AuthorizationKey<>(authCtx.getPersonId(),
                                                                                                                itemId,
                                                                                                                StaticAction.DOCUMENT_READ))
                                                                          .collect(ImmutableSet.toImmutableSet());
    var maySee = authCtx.may(shareIdsToCheck)
                        .stream()
                        .map(AuthorizationKey::getNullableId)
                        .collect(ImmutableSet.toImmutableSet());
    // Sets.difference is a lazy view, so immutableCopy fixes its contents before they are passed
    // to the DAO.
    var notAllowedSubscriptions = Sets.difference(subscriptions,
                                                  maySee);
    _shareSubscriptionDAO.unsubscribePersonFromShares(notAllowedSubscriptions.immutableCopy(),
                                                      authCtx.getPersonId());
    return ImmutableSet.copyOf(_itemReadService.getItems(maySee)
                                               .values());
  }

  @Override
  public void subscribeShare(final ItemId shareId,
                             final PersonId personId) {
    // Looking up an existing subscription first means a repeated call does not subscribe the
    // person a second time.
    var subscription = _shareSubscriptionDAO.subscription(personId,
                                                          shareId);
    if (subscription == null) {
      _shareSubscriptionDAO.subscribe(shareId,
                                      personId);
    }
  }

  @Override
  public void unsubscribeShare(final ItemId shareId,
                               final PersonId personId) {
    _shareSubscriptionDAO.unsubscribe(shareId,
                                      ImmutableSet.of(personId));
  }

  @Override
  public void migrateAllUsersRole() {
    // Tenants that appear as roles in stored share permissions are the ones migrated.
    final ImmutableSet<TenantId> allTenantRoles = _sharePermissionDAO.getAllTenantRoles();

    allTenantRoles.forEach(tenantId -> {
      final UserGroupId allTenantUsersGroup = _peopleApiConnector.getAllUsersGroupForTenant(tenantId);

      // A tenant without an all-users group keeps its tenant role unchanged.
      if (allTenantUsersGroup != null) {
        _sharePermissionDAO.migrateTenantRole(tenantId.asPermissionRole(), allTenantUsersGroup.asPermissionRole());
      }
    });

    // After the role rewrite, all share permissions are republished and one visibility event is
    // posted for each share.
    _sharesPublisher.publishAllSharePermissions();
    _itemReadService.forAllShares(share -> _eventbus.post(new ItemVisibilitiesChangedEvent(
        ImmutableSet.of(share.getId()))));
  }

}
