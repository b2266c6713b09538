/*
 * Exercises share creation, editing, deletion and access requests through SharesService, with
 * persons created on the fly. Every person is saved under one random tenant, and an authorization
 * context is built for the owner from the person and that tenant. `members` reads a share's
 * role-to-privilege map, without a context, after each step. The tests cover four things: member
 * changes made through `editShare`, pending access requests that end when granted or rejected, the
 * share's deleted flag, and refusal of a too-long name, a tenant as member and an item of another
 * type.
 */
package de.braretix.drive.business.shares;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.DriveServerTest;
import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.authorization.AuthorizationContextProvider;
import de.braretix.drive.business.exception.InvalidShareNameTooLongException;
import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.business.item.ItemReadService;
import de.braretix.drive.business.person.PersonModificationService;
import de.braretix.drive.common.accessrequest.model.AccessRequestBO;
import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.permission.client.model.Role;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;


/** Shares with members and access requests, against the base's loopback permission service, which grants every role check. */
class SharesServiceTest extends DriveServerTest {

    /**
     * One random tenant for the test class. Every person is saved under it and every context is
     * built with it.
     */
    private static final TenantId TENANT = new TenantId(UUID.randomUUID());

    @Autowired
    private SharesService _shares;
    @Autowired
    private AuthorizationContextProvider _contexts;
    @Autowired
    private PersonModificationService _persons;
    @Autowired
    private ItemReadService _items;

    private PersonId person(final String name) {
        // `nextLong` excludes its upper bound, so ids fall in [1_000_000, Long.MAX_VALUE) and
        // persons from different tests and runs are unlikely to collide.
        final PersonId id = new PersonId(ThreadLocalRandom.current().nextLong(1_000_000, Long.MAX_VALUE));
        // The name doubles as the e-mail local part and as the person's names. The tenant's
        // permission role string is passed as the last argument.
        _persons.savePerson(id, name + "@example.org", name, name, "", "", "", true, false, false,
                TENANT.asPermissionRole().asString());
        return id;
    }

    private AuthorizationContext context(final PersonId person) {
        return _contexts.forPersonWithTenant(person, TENANT);
    }

    private Map<Role, SharePrivilege> members(final ItemId share) {
        // Uses the `getShareDetails` overload without a context and returns only the share's
        // permission map.
        return _shares.getShareDetails(share).getPermissions();
    }

    @Test
    void shareWithMembersIsCreatedEditedAndDeleted() {
        final PersonId owner = person("owner");
        final PersonId member = person("member");
        final AuthorizationContext ctx = context(owner);

        // The name passed has surrounding spaces. The next assertion expects "Team", so the name
        // is stored trimmed.
        final ItemId share = _shares.createShare(ctx, owner, " Team ",
                Map.of(member.asPermissionRole(), SharePrivilege.READER));
        assertThat(_shares.getShareDetails(share, ctx).getName()).isEqualTo("Team");
        // Only the member was passed, yet the creating owner also appears, as MANAGER.
        assertThat(members(share)).containsOnly(Map.entry(owner.asPermissionRole(), SharePrivilege.MANAGER),
                Map.entry(member.asPermissionRole(), SharePrivilege.READER));
        assertThat(_shares.getRootFolderId(share)).isNotNull();

        // As these calls use it, `editShare` takes the name, then roles to add, then privilege
        // changes for existing members, then roles to remove. Here the member moves from READER to
        // WRITER.
        _shares.editShare(ctx, share, owner, "Team 2", Map.of(), Map.of(member.asPermissionRole(),
                SharePrivilege.WRITER), Set.of());
        assertThat(_shares.getShareDetails(share).getName()).isEqualTo("Team 2");
        assertThat(members(share)).containsEntry(member.asPermissionRole(), SharePrivilege.WRITER);

        // Removing the member's role leaves the owner as the share's only member.
        _shares.editShare(ctx, share, owner, "Team 2", Map.of(), Map.of(), Set.of(member.asPermissionRole()));
        assertThat(members(share)).containsOnlyKeys(owner.asPermissionRole());

        _shares.deleteShare(share);
        // The deleted share is still returned by `getItems`, with `isDeleted` set, so deletion
        // marks the item.
        assertThat(_items.getItems(ImmutableSet.of(share)).get(share).isDeleted()).isTrue();
    }

    @Test
    void accessRequestsStayPendingUntilGrantedOrRejected() {
        final PersonId owner = person("owner");
        final PersonId granted = person("granted");
        final PersonId rejected = person("rejected");
        final AuthorizationContext ctx = context(owner);
        // A share created with no members besides its owner.
        final ItemId share = _shares.createShare(ctx, owner, "Requests", Map.of());
        final DocumentId root = _shares.getRootFolderId(share);

        // Access is requested on the share's root folder document, and the requests are then
        // listed per share.
        _shares.requestAccess(granted, TENANT, root);
        _shares.requestAccess(rejected, TENANT, root);
        assertThat(_shares.getPendingAccessRequestsForShare(share, ctx)).extracting(AccessRequestBO::getPersonId)
                .containsOnly(granted, rejected);

        // Adding the requesting person as READER through the add-map also clears that person's
        // pending request.
        _shares.editShare(ctx, share, owner, "Requests", Map.of(granted.asPermissionRole(), SharePrivilege.READER),
                Map.of(), Set.of());
        assertThat(_shares.getPendingAccessRequestsForShare(share, ctx)).extracting(AccessRequestBO::getPersonId)
                .containsOnly(rejected);

        // Rejection is by permission role, and it leaves no pending request.
        _shares.rejectAccessRequests(Set.of(rejected.asPermissionRole()), share, ctx);
        assertThat(_shares.getPendingAccessRequestsForShare(share, ctx)).isEmpty();
    }

    @Test
    void invalidSharesAndMembersAreRefused() {
        final PersonId owner = person("owner");
        final AuthorizationContext ctx = context(owner);

        // A 256-character name is refused as too long.
        assertThatThrownBy(() -> _shares.createShare(ctx, owner, "x".repeat(256), Map.of()))
                .isInstanceOf(InvalidShareNameTooLongException.class);
        // Naming the whole tenant as a member is refused with PermissionDeniedException.
        assertThatThrownBy(() -> _shares.createShare(ctx, owner, "Tenant", Map.of(TENANT.asPermissionRole(),
                SharePrivilege.READER))).isInstanceOf(PermissionDeniedException.class);
        // Asking for details of an item of another type is refused with the same exception.
        assertThatThrownBy(() -> _shares.getShareDetails(new ItemId(ItemType.CONVERSATION, 1L), ctx))
                .isInstanceOf(PermissionDeniedException.class);
    }
}
