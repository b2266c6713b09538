/*
 * Runs the document tree services against a share that is created fresh before each test. Setup
 * registers a new SHARE item, asks the change service for the share's newest change, and takes the
 * root folder's document id from that change's version. One helper lists a folder's names from its
 * last version, and another adds a single text file. The first test takes folders through create,
 * name checks, rename, move, the cycle check, copy and delete. The second covers file naming,
 * versions and files from migration, locks, and an older folder version that keeps its old
 * contents.
 */
package de.braretix.drive.business.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.DriveServerTest;
import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.file.FileLockService;
import de.braretix.drive.business.file.FileService;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.item.ItemWriteService;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileInfo;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.PreviewId;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.persistence.item.ItemCreateModel;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The document tree of a share through the built services: folders, files, names, versions, locks. */
class DocumentTreeModificationServiceTest extends DriveServerTest {

    /**
     * Acting person for every write and lock in both tests.
     */
    private static final PersonId OWNER = new PersonId(42);

    @Autowired
    private DocumentTreeModificationService _tree;
    @Autowired
    private ChangeModificationService _changes;
    @Autowired
    private FolderService _folders;
    @Autowired
    private FileService _files;
    @Autowired
    private FileLockService _locks;
    @Autowired
    private ItemWriteService _items;

    /**
     * Both fields are replaced by createShare before each test, so one test never sees another's
     * documents.
     */
    private ItemId _share;
    private DocumentId _root;

    @BeforeEach
    void createShare() {
        _share = new ItemId(ItemType.SHARE, UUID.randomUUID());
        _items.createIfNotExists(new ItemCreateModel(_share, "share", new TenantId(UUID.randomUUID())));
        // The newest change's version id doubles as a folder version id; the folder service maps
        // it back to the root folder's document id.
        final DocumentVersionId rootVersion = _changes.getOrCreateNewestChange(_share, OWNER).getId();
        _root = _folders.getFolderVersionById(rootVersion).getDocumentId();
    }

    /**
     * Reads the contents of the folder's last version and sorts the names, so the assertions do
     * not depend on the order the service returns.
     */
    private List<String> names(final DocumentId folder) {
        return _folders.getFolderContents(_folders.getLastVersionOfDocument(folder)).stream()
                .map(DocumentVersionBO::getName).sorted().collect(Collectors.toList());
    }

    /**
     * Sends one FileInfo with a random ".txt" storage id, type text/plain and size 3, and returns
     * the first value of the result map, which only makes sense while a single file is sent.
     */
    private FileVersionBO addFile(final DocumentId folder, final String name) {
        return _tree.addFileInfos(folder,
                ImmutableList.of(new FileInfo(new StorageId(UUID.randomUUID() + ".txt"), name, "text/plain", 3)), OWNER)
                .values().iterator().next();
    }

    @Test
    void foldersAreCreatedRenamedMovedCopiedAndDeletedWithTheNameRules() {
        final FolderVersionBO a = _tree.addSubFolder(_root, "A", OWNER);
        final FolderVersionBO b = _tree.addSubFolder(_root, "B", OWNER);
        assertEquals(List.of("A", "B"), names(_root));

        // A blank name, a name containing "/" and a name already used in the same folder are each
        // rejected with their own exception.
        assertThrows(IllegalEmptyDocumentNameBusinessException.class, () -> _tree.addSubFolder(_root, " ", OWNER));
        assertThrows(IllegalCharDocumentNameBusinessException.class, () -> _tree.addSubFolder(_root, "a/b", OWNER));
        assertThrows(IllegalDuplicateDocumentNameBusinessException.class, () -> _tree.addSubFolder(_root, "A", OWNER));

        _tree.renameFolder(b.getDocumentId(), OWNER, "C");
        assertEquals(List.of("A", "C"), names(_root));

        // The first argument is the target: B, now named C, moves under A and leaves the root.
        _tree.moveToFolder(a.getDocumentId(), Set.of(b.getDocumentId()), OWNER);
        assertEquals(List.of("A"), names(_root));
        assertEquals(List.of("C"), names(a.getDocumentId()));
        // C is now a child of A, so moving A into C would make A its own ancestor.
        assertThrows(CycleFoundException.class,
                () -> _tree.moveToFolder(b.getDocumentId(), Set.of(a.getDocumentId()), OWNER));

        addFile(b.getDocumentId(), "x.txt");
        // The root holds only A at this point, so the copy of C, with its x.txt, keeps the name C
        // with no suffix.
        _tree.copyToFolder(_root, Set.of(b.getDocumentId()), OWNER);
        assertEquals(List.of("A", "C"), names(_root));

        // Deleting A leaves only the copy of C in the root.
        _tree.deleteDocument(a.getDocumentId(), OWNER);
        assertEquals(List.of("C"), names(_root));
    }

    @Test
    void filesGetUniqueNamesVersionsAndLocks() {
        final FileVersionBO first = addFile(_root, "x.txt");
        // A second "x.txt" in the same folder gets " (1)" inserted before the extension.
        final FileVersionBO second = addFile(_root, "x.txt");
        assertEquals("x (1).txt", second.getName());
        assertEquals("no name", addFile(_root, "").getName());
        // For this input "/" and ":" together turn into a single underscore.
        assertEquals("a_b.txt", addFile(_root, "a/:b.txt").getName());

        _tree.renameFile(first.getDocumentId(), OWNER, "y.txt");
        assertEquals(List.of("a_b.txt", "no name", "x (1).txt", "y.txt"), names(_root));

        // a new version keeps the document and raises the version number
        final DocumentVersionId v2 = DocumentVersionId.random();
        // Runnable::run is passed so that any task handed over runs on the calling thread, before
        // the asserts.
        _tree.addNewFileVersionFromMigration(migrationFile(first.getDocumentId(), v2, "y.txt"),
                new StorageId(UUID.randomUUID() + ".txt"), _root, Runnable::run);
        final FileVersionBO last = _files.getLastFileVersion(first.getDocumentId());
        assertEquals(v2, last.getId());
        // Two versions beyond the first: the rename to y.txt added one and this migrated version
        // added another.
        assertEquals(first.getVersion() + 2, last.getVersion());

        final DocumentId migrated = new DocumentId(UUID.randomUUID());
        _tree.addNewFileFromMigration(migrationFile(migrated, DocumentVersionId.random(), "y.txt"),
                new StorageId(UUID.randomUUID() + ".txt"), _root, Runnable::run);
        // A new file from migration named y.txt collides with the renamed first file, so it gets
        // the same " (1)" suffix.
        assertEquals("y (1).txt", _files.getLastFileVersion(migrated).getName());

        _locks.lockFile(first.getDocumentId(), OWNER);
        // getLocks returns a map keyed by document id; after release the file has no entry.
        assertEquals(OWNER, _locks.getLocks(Set.of(first.getDocumentId())).get(first.getDocumentId()).getOwner());
        _locks.release(first.getDocumentId());
        assertEquals(Set.of(), _locks.getLocks(Set.of(first.getDocumentId())).keySet());

        // Kept so that, after the delete and the rename below, the folder's state before them can
        // still be read.
        final DocumentVersionId beforeDelete = _folders.getLastVersionOfDocument(_root);
        _tree.deleteDocument(second.getDocumentId(), OWNER);
        // The delete removes "x (1).txt" only from the folder's newest version.
        assertEquals(List.of("a_b.txt", "no name", "y (1).txt", "y.txt"), names(_root));

        // a rename in the new version of the folder leaves the folder's older version as it was
        _tree.renameFile(first.getDocumentId(), OWNER, "z.txt");
        // The saved version still lists "x (1).txt" and "y.txt", not "z.txt".
        assertEquals(List.of("a_b.txt", "no name", "x (1).txt", "y (1).txt", "y.txt"),
                _folders.getFolderContents(beforeDelete).stream().map(DocumentVersionBO::getName).sorted().toList());
    }

    /**
     * Builds a migration record for the test's share, owned by OWNER, with the given document id,
     * version id and name; the remaining arguments are fixed values.
     */
    private DocumentMigrationService.MigrationFile migrationFile(final DocumentId documentId,
            final DocumentVersionId versionId, final String name) {
        return new DocumentMigrationService.MigrationFile(documentId, versionId, _share, 1, name, "path", DateTime.now(),
                OWNER, "text/plain", 3, new PreviewId("p"), "origin", null, Optional.absent());
    }
}
