/*
 * Exercises the change history of share items through the Spring-wired services of the shared test
 * base. Each test creates its own item from a random UUID, so tests never see each other's
 * changes. The first test calls updateChangeVersions twice, first with a publish date, expiry and
 * first version set, then with an empty update. The second builds a history with folder
 * operations, merges the oldest change into the newest and reads the result back through the read
 * service.
 */
package de.braretix.drive.business.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.braretix.drive.DriveServerTest;
import de.braretix.drive.business.document.DocumentTreeModificationService;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.change.model.ChangeVersionUpdateModel;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.person.model.PersonId;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The change history of an item: version updates from the just.change.version topic, and merging old changes. */
class ChangeModificationServiceTest extends DriveServerTest {

    /**
     * The same person is passed as creator to every create and tree call in both tests.
     */
    private static final PersonId OWNER = new PersonId(5);

    @Autowired
    private ChangeModificationService _changes;
    @Autowired
    private ChangeService _changeService;
    @Autowired
    private DocumentTreeModificationService _tree;
    @Autowired
    private FolderService _folders;

    /**
     * Single-item lookup through the batch method; Map.get yields null when the item has no change
     * yet, so callers create one first.
     */
    private ChangeBO newestChange(final ItemId item) {
        return _changeService.getNewestChangePerItem(Set.of(item)).get(item);
    }

    private List<String> rootNames(final ItemId item) {
        return _folders.getFolderContents(newestChange(item).getId()).stream()
                .map(DocumentVersionBO::getName).sorted().collect(Collectors.toList());
    }

    @Test
    void versionUpdatesSetTheDatesAndAPrivateChangeLosesItsPublication() {
        final ItemId item = new ItemId(ItemType.SHARE, UUID.randomUUID());
        // On a fresh item this creates the first change; its id becomes the key of the update map.
        final DocumentVersionId change = _changes.getOrCreateNewestChange(item, OWNER).getId();
        // Truncated to milliseconds so the value read back can equal it exactly under
        // assertEquals, which compares Instants down to nanoseconds.
        final Instant expires = Instant.now().plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.MILLIS);
        // Collects the after-commit callbacks instead of running them, so the test can count them.
        final List<Runnable> afterCommit = new ArrayList<>();

        _changes.updateChangeVersions(Map.of(change, ChangeVersionUpdateModel.builder(change)
                .setFirstPublishedDate(Instant.now()).setExpirationDate(expires).setFirstVersion("1").build()),
                afterCommit::add);
        // The expiry given in the update is expected to be stored unchanged.
        assertEquals(expires, _changeService.findChangeById(change).getExpirationDate());
        // One map entry yields exactly one callback. The sink never runs them, so what they do is
        // not checked here.
        assertEquals(1, afterCommit.size());

        // An update with no fields set is expected to drop publication and clear the expiry.
        // Runnable::run executes any callback at once.
        _changes.updateChangeVersions(Map.of(change, ChangeVersionUpdateModel.builder(change).build()), Runnable::run);
        assertFalse(_changeService.findChangeById(change).isPublic());
        assertNull(_changeService.findChangeById(change).getExpirationDate());
    }

    @Test
    void mergingKeepsTheTargetTreeAndDropsTheOlderChanges() {
        final ItemId item = new ItemId(ItemType.SHARE, UUID.randomUUID());
        // The change created for the empty item; its root folder is the starting tree.
        final ChangeBO first = _changes.getOrCreateNewestChange(item, OWNER);
        final DocumentId root = _folders.getFolderVersionById(first.getId()).getDocumentId();
        // Three tree operations follow: add A, add B, delete B. The version check below expects
        // them to raise the newest change by exactly one, so they land in a single change after
        // the first rather than in one change each.
        _tree.addSubFolder(root, "A", OWNER);
        final DocumentId b = _tree.addSubFolder(root, "B", OWNER).getDocumentId();
        _tree.deleteDocument(b, OWNER);
        final ChangeBO last = newestChange(item);
        assertEquals(first.getVersion() + 1, last.getVersion());

        // Merges the first change into the last. Afterwards the last change's tree, A alone
        // because B was deleted, is kept, the first change no longer exists and the last one is
        // still the newest.
        _tree.merge(first.getId(), last.getId());
        assertEquals(List.of("A"), rootNames(item));
        assertNull(_changeService.findChangeById(first.getId()));
        assertEquals(last.getId(), newestChange(item).getId());
        // A change of a different item is refused as a merge target with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> _tree.merge(last.getId(), _changes.getOrCreateNewestChange(
                        new ItemId(ItemType.SHARE, UUID.randomUUID()), OWNER).getId()));
    }
}
