/*
 * Adds per-person grants to the base class's shared PERMISSION_GRANTS map for the lifetime of this
 * class. It then builds a share with one file as person 3 and asks authorization contexts in the
 * share's tenant what persons 1 to 4 may do. may answers with a boolean, while check throws
 * PermissionDeniedException on refusal and returns normally otherwise. After the file is deleted,
 * even the manager's check on it throws UnknownResourceBusinessException instead.
 */
package de.braretix.drive.business.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.ImmutableList;

import de.braretix.drive.DriveServerTest;
import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.document.DocumentTreeModificationService;
import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.business.exception.UnknownResourceBusinessException;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.item.ItemWriteService;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.file.model.FileInfo;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.persistence.item.ItemCreateModel;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Permission decisions of the authorization context, with the base's permission service answering per person. */
class AuthorizationContextTest extends DriveServerTest {

    /** person id -> the actions its share privilege grants (1 reader, 2 writer, 3 manager, 4 nothing). */
    private static final Map<String, List<String>> GRANTS = Map.of(
            "PROFILE,1", List.of("READ", "READ_PRIVATE", "DOCUMENT_DOWNLOAD"),
            "PROFILE,2", List.of("READ", "READ_PRIVATE", "DOCUMENT_DOWNLOAD", "WRITE", "DOCUMENT_DELETE"),
            "PROFILE,3", List.of("READ", "READ_PRIVATE", "DOCUMENT_DOWNLOAD", "WRITE", "DOCUMENT_DELETE", "MANAGE"),
            "PROFILE,4", List.of());

    /**
     * Builds the authorization context for a person in a given tenant.
     */
    @Autowired
    private AuthorizationContextProvider _contexts;
    @Autowired
    private DocumentTreeModificationService _tree;
    @Autowired
    private ChangeModificationService _changes;
    @Autowired
    private FolderService _folders;
    @Autowired
    private ItemWriteService _items;

    @BeforeAll
    static void grantPerPerson() {
        PERMISSION_GRANTS.putAll(GRANTS);
    }

    /**
     * Removes only the four keys added above, so entries that other classes put in the shared map
     * stay untouched.
     */
    @AfterAll
    static void grantEverythingAgain() {
        GRANTS.keySet().forEach(PERMISSION_GRANTS::remove);
    }

    /**
     * Each call asks the provider for a new context, so no state carries over between checks.
     */
    private PersonAuthorizationContext person(final long id, final TenantId tenant) {
        return _contexts.forPersonWithTenant(new PersonId(id), tenant);
    }

    @Test
    void readersWritersAndManagersGetTheirActionsOthersAreDeniedAndDeletedFilesAreNotFound() {
        final TenantId tenant = new TenantId(UUID.randomUUID());
        final ItemId share = new ItemId(ItemType.SHARE, UUID.randomUUID());
        _items.createIfNotExists(new ItemCreateModel(share, "share", tenant));
        // Person 3, who holds the manager grant, opens the share's first change and adds the file.
        final PersonId owner = new PersonId(3);
        final DocumentId root = _folders.getFolderVersionById(_changes.getOrCreateNewestChange(share, owner).getId())
                .getDocumentId();
        final DocumentId file = _tree.addFileInfos(root,
                ImmutableList.of(new FileInfo(new StorageId(UUID.randomUUID() + ".txt"), "f.txt", "text/plain", 1)), owner)
                .values().iterator().next().getDocumentId();

        // The reader may read the file but may neither write nor delete it, since its grant list
        // has no WRITE or DOCUMENT_DELETE.
        assertEquals(List.of(true, false, false), List.of(person(1, tenant).may(file, StaticAction.DOCUMENT_READ),
                person(1, tenant).may(file, StaticAction.DOCUMENT_WRITE),
                person(1, tenant).may(file, StaticAction.DOCUMENT_DELETE)));
        // The writer may read and write, but the third check, SHARE_MANAGE on the root, fails
        // because its grant list lacks MANAGE.
        assertEquals(List.of(true, true, false), List.of(person(2, tenant).may(file, StaticAction.DOCUMENT_READ),
                person(2, tenant).may(file, StaticAction.DOCUMENT_WRITE),
                person(2, tenant).may(root, StaticAction.SHARE_MANAGE)));
        // Passes without an exception for the manager; a throw here would fail the test.
        person(3, tenant).check(root, StaticAction.SHARE_MANAGE);
        assertThrows(PermissionDeniedException.class, () -> person(4, tenant).check(file, StaticAction.DOCUMENT_READ));
        // The reader fails the tenant manager and platform writer checks.
        assertThrows(PermissionDeniedException.class, () -> person(1, tenant).checkTenantManager());
        assertThrows(PermissionDeniedException.class, () -> person(1, tenant).checkPlatformWriter());
        // Person 1 passes the drive read check, while person 4, whose grant list is empty, is
        // refused.
        person(1, tenant).checkDriveRead();
        assertThrows(PermissionDeniedException.class, () -> person(4, tenant).checkDriveRead());

        // After the deletion, the file counts as unknown for everyone, so the manager gets an
        // unknown-resource error rather than a permission error.
        _tree.deleteDocument(file, owner);
        assertThrows(UnknownResourceBusinessException.class,
                () -> person(3, tenant).check(file, StaticAction.DOCUMENT_READ));
    }
}
