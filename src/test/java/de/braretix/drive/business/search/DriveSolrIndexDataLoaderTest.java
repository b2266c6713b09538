/*
 * Creates a share, finds its root folder through the share's newest change, adds a subfolder "F"
 * under it and a 5-byte PDF file in that subfolder. It then asks the loader for the metadata of
 * the file and the folder, and turns each result into a Solr input document. The assertions read
 * the atomic "set" values of the title, search type, tags, file size and parent-folder fields.
 */
package de.braretix.drive.business.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableList;

import de.braretix.drive.DriveServerTest;
import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.document.DocumentTreeModificationService;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.item.ItemWriteService;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.file.model.FileInfo;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.persistence.item.ItemCreateModel;
import de.braretix.search.shared.model.SearchableId;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.solr.common.SolrInputDocument;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The search index documents of a share's files and folders, as the search service loads them. */
class DriveSolrIndexDataLoaderTest extends DriveServerTest {

    /**
     * One fixed person makes every change to the tree, so all documents in the test share the same
     * owner.
     */
    private static final PersonId OWNER = new PersonId(9);

    @Autowired
    private DriveSolrIndexDataLoader _loader;
    @Autowired
    private DocumentTreeModificationService _tree;
    @Autowired
    private ChangeModificationService _changes;
    @Autowired
    private FolderService _folders;
    @Autowired
    private ItemWriteService _items;

    /**
     * Turns a document id into the key type the loader's result map uses, going through the id's
     * search-id string, so `docs.get(id(...))` finds the entry.
     */
    private static SearchableId id(final DocumentId documentId) {
        return SearchableId.Companion.fromCanonicalId(documentId.toSearchId());
    }

    /** The value of an atomic "set" update of the field. */
    private static Object set(final SolrInputDocument doc, final String field) {
        // The cast throws ClassCastException if the field holds a plain value and not an update
        // map, and the call throws NullPointerException if the field is absent, so a test fails
        // loudly on an unexpected document shape.
        return ((Map<?, ?>) doc.getFieldValue(field)).get("set");
    }

    @Test
    void filesAndFoldersAreIndexedWithTheirNamesTypesAndParents() {
        // A random UUID gives each run a new share, so `createIfNotExists` always creates one
        // here.
        final ItemId share = new ItemId(ItemType.SHARE, UUID.randomUUID());
        _items.createIfNotExists(new ItemCreateModel(share, "share", new TenantId(UUID.randomUUID())));
        // The newest change's id is used as a folder version id, and that folder version's
        // document is the share's root folder.
        final DocumentId root = _folders.getFolderVersionById(_changes.getOrCreateNewestChange(share, OWNER).getId())
                .getDocumentId();
        final DocumentId folder = _tree.addSubFolder(root, "F", OWNER).getDocumentId();
        // `addFileInfos` returns a map with one entry for the one FileInfo passed, and its only
        // value supplies the file's document id.
        final DocumentId file = _tree.addFileInfos(folder,
                ImmutableList.of(new FileInfo(new StorageId(UUID.randomUUID() + ".pdf"), "f.pdf", "application/pdf", 5)),
                OWNER).values().iterator().next().getDocumentId();

        // The loader gets a null second argument. Each loaded value is converted to a
        // SolrInputDocument, and the results are collected into a map keyed by SearchableId.
        final Map<SearchableId, SolrInputDocument> docs = _loader.loadMetaData(List.of(id(file), id(folder)), null)
                .entrySet().stream().collect(java.util.stream.Collectors.toMap(Map.Entry::getKey,
                        e -> e.getValue().toSolrInputDocument()));
        final SolrInputDocument fileDoc = docs.get(id(file));
        // Comparing the string of one list checks four values at once: title "f.pdf", type
        // DRIVE_FILE, an empty tags list, and the size as the one-element list [5].
        assertEquals("[f.pdf, DRIVE_FILE, [], [5]]", List.of(set(fileDoc, "title"), set(fileDoc, "search_type"),
                set(fileDoc, "tags"), set(fileDoc, "FILE_SIZE")).toString());
        // Comparing as sets ignores order. The file lists both its direct parent and the root
        // above it as parent folders.
        assertEquals(Set.of(root.toSearchId(), folder.toSearchId()),
                Set.copyOf((List<?>) set(fileDoc, "drive_parent_folder_id")));
        // String.valueOf makes the check independent of the runtime type of the stored search type
        // value.
        assertEquals("DRIVE_FOLDER", String.valueOf(set(docs.get(id(folder)), "search_type")));
    }
}
