/*
 * Decides a batch of authorization keys against item share permissions. It loads a path of items
 * for every key id and gathers one item role per ItemId on those paths. All pairs of person role
 * and item role go to the permission service in a single call. Each key is then judged against its
 * own path and the granted pairs. Both the loaded paths and the granted pairs feed
 * getAuthorizationResult, and roleForPermission builds the roles on both sides so that they match.
 */
package de.braretix.drive.business.authorization.impl;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Iterables;

import de.braretix.drive.business.authorization.AuthorizationItem;
import de.braretix.drive.business.authorization.AuthorizationKey;
import de.braretix.drive.business.authorization.AuthorizationResolver;
import de.braretix.drive.business.authorization.AuthorizationResult;
import de.braretix.drive.business.authorization.ItemService;
import de.braretix.drive.business.authorization.item.FileItem;
import de.braretix.drive.business.authorization.item.Item;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.permission.client.model.Role;
import de.braretix.permission.client.rest.PermissionRequestConnector;

import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.apache.curator.shaded.com.google.common.base.Predicates;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Checks permissions on all items in the path of the requested resources.
 *
 * <p>
 * The rules are:
 *
 * <h1>access is granted if the permission exists on any item of the path</h1>
 *
 * <h1>access is denied if any item of the path is deleted</h1>
 *
 * i.e. if "/foo" is deleted, then there's no access to "/foo/bar" or "/foo/bar/lol.txt"
 */
@Service
public class AuthorizationResolverImpl implements AuthorizationResolver {

    private final ItemService _itemService;
    private final PermissionRequestConnector _permissionRequestConnector;

    @Autowired
    public AuthorizationResolverImpl(
            final ItemService itemService,
            final PermissionRequestConnector permissionRequestConnector) {
        _itemService = itemService;
        _permissionRequestConnector = permissionRequestConnector;
    }

    @Override
    public <I extends AbstractId<?>> ImmutableMap<AuthorizationKey<I>, AuthorizationResult> resolveAllowedActions(
            final Set<AuthorizationKey<I>> authorizationKeys) {

        // Keys without an id add nothing here, and toSet removes duplicates, so each id is loaded
        // once.
        final ImmutableSet<? extends I> ids = FluentIterable
                .from(authorizationKeys)
                .transformAndConcat(authorizationKey -> authorizationKey.getId().asSet())
                .toSet();

        final ImmutableListMultimap<AbstractId<?>, AuthorizationItem<?>> items = _itemService.loadItems(ids);

        // Keyed by the person's role; the set multimap drops pairs that repeat when paths share
        // parent items.
        final ImmutableSetMultimap.Builder<Role, Role> shareActions = ImmutableSetMultimap.builder();
        for (final AuthorizationKey<?> authorizationKey : authorizationKeys) {

            // Keyless keys are skipped here but still get a result below.
            if (!authorizationKey.getId().isPresent()) {
                continue;
            }

            final ImmutableList<AuthorizationItem<?>> path = items.get(Objects.requireNonNull(authorizationKey.getId().orNull()));

            // Only path entries whose id is an ItemId produce a role; other entries can never be
            // granted through share permissions.
            path
                    .stream()
                    .map(AuthorizationItem::getId)
                    .filter(ItemId.class::isInstance)
                    .map(ItemId.class::cast)
                    .forEach(itemId -> shareActions.put(authorizationKey.getPersonId().asPermissionRole(), roleForPermission(authorizationKey, itemId)));
        }

        // Returns only the requested pairs that are granted; getAuthorizationResult tests
        // membership in this result.
        final ImmutableSetMultimap<Role, Role> sharePermissions = _permissionRequestConnector.filterRoles(shareActions.build());

        // Every input key gets an entry, including keys without an id.
        return authorizationKeys
                .stream()
                .collect(ImmutableMap.toImmutableMap(Function.identity(), authKey -> getAuthorizationResult(items, sharePermissions, authKey)));
    }

    private static <I extends AbstractId<?>> AuthorizationResult getAuthorizationResult(
            final ImmutableListMultimap<AbstractId<?>, AuthorizationItem<?>> items,
            final ImmutableSetMultimap<Role, Role> sharePermissions,
            final AuthorizationKey<I> authKey) {

        // For a keyless key, orNull gives null and the Guava multimap returns an empty list, so
        // the result is RESOURCE_NOT_FOUND.
        final ImmutableList<AuthorizationItem<?>> path = items.get(authKey.getId().orNull());

        if (path.isEmpty()) {

            return AuthorizationResult.RESOURCE_NOT_FOUND;
        }

        // Deletion is checked before any permission, so a granted role on a deleted path still
        // yields not found.
        if (Iterables.tryFind(path, AuthorizationItem::isDeleted).isPresent()) {

            // An item is considered as "deleted" if any item of its path is deleted.
            return AuthorizationResult.RESOURCE_NOT_FOUND;
        }

        // One grant on any path entry is enough. For example, READ granted on a folder allows
        // reading every file beneath it.
        final boolean allowed = path
                .stream()
                .anyMatch(pathItem -> pathItem.accept(new AuthorizationItem.DefaultVisitor<Boolean>() {

                    @Override
                    public Boolean visitDefault(final AuthorizationItem<?> item) {

                        // Visitor cases not overridden here never grant access.
                        return Boolean.FALSE;
                    }

                    @Override
                    public Boolean visitItem(final Item item) {

                        return sharePermissions.get(authKey.getPersonId().asPermissionRole()).contains(roleForPermission(authKey, item.getId()));
                    }

                    @Override
                    public Boolean visitChat(final Item item) {

                        // On chat items only DOCUMENT_READ uses the share permission; a granted
                        // WRITE or MANAGE role on a chat does not count.
                        if (authKey.getAction() == StaticAction.DOCUMENT_READ) {

                            return visitItem(item);
                        }

                        if (authKey.getAction() == StaticAction.DOCUMENT_DELETE_BY_OWNER) {

                            // Checks the current-version owner of every FileItem on the whole
                            // path, not only the chat entry, and needs no share permission.
                            return path
                                    .stream()
                                    .filter(Predicates.instanceOf(FileItem.class))
                                    .anyMatch(d -> ((FileItem)d).getCurrentVersion().getOwner().equals(authKey.getPersonId()));
                        }

                        return Boolean.FALSE;
                    }
                }));

        return allowed ? AuthorizationResult.OK : AuthorizationResult.NOT_ALLOWED;
    }

    /**
     * Builds item roles the same way for the request and for the lookup, so the two sides match.
     */
    private static Role roleForPermission(final AuthorizationKey<?> authorizationKey,
            final ItemId itemId) {
        final String actionName = permissionActionName(authorizationKey);
        return Role.itemRole(actionName, itemId.getId());
    }

    private static String permissionActionName(final AuthorizationKey<?> authorizationKey) {
        // A switch expression over the enum with no default must cover every StaticAction constant
        // to compile, so a new action needs a case here.
        return switch (authorizationKey.getAction()) {
            case DOCUMENT_READ -> "READ";
            case DOCUMENT_WRITE -> "WRITE";
            case DOCUMENT_DELETE -> "DOCUMENT_DELETE";
            case DOCUMENT_DELETE_BY_OWNER -> "DOCUMENT_DELETE_BY_OWNER";
            case SHARE_MANAGE -> "MANAGE";
            case DOCUMENT_DOWNLOAD -> "DOCUMENT_DOWNLOAD";
        };
    }
}
