/*
 * Builds a document with two file versions in two changes of one share and checks the
 * document-level reads on them. It covers the last version and its number, the documents per item,
 * the item and document of a version, and which versions a change introduces or first published.
 * It then checks metadata updates, per-version and per-document download counts, and deleting the
 * files through DocumentSupportDAO.
 */
package de.braretix.drive.persistence.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.braretix.drive.common.document.model.DocumentBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.persistence.PersistenceTest;
import de.braretix.drive.persistence.file.DocumentSupportDAO;
import de.braretix.drive.persistence.file.FileVersionCreateModel;
import de.braretix.drive.persistence.folder.FolderVersionCreateModel;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class DocumentDAOTest extends PersistenceTest {

	@Autowired
	private DocumentVersionDAO _documentVersionDAO;

	@Autowired
	private DocumentVersionCountDAO _documentVersionCountDAO;

	@Autowired
	private DocumentSupportDAO _documentSupportDAO;

	@Test
	void keepsVersionsMetadataAndDownloadCountsOfADocument() {
		final ItemId share = new ItemId(ItemType.SHARE, UUID.randomUUID());
		// Version 1 of the share; its id serves both as change id and as the folder the file is
		// put in.
		final FolderVersionCreateModel firstChange = newChange(share, 1);
		final FileVersionCreateModel first = newFile(firstChange.getId(), firstChange.getId(), "a.txt");
		final DocumentId document = first.getDocumentId();
		final FolderVersionCreateModel secondChange = newChange(share, 2);
		final FileVersionBO firstBO = _fileVersionDAO.getByIds(Set.of(first.getId())).get(first.getId());
		// Second version of the same document, built from the stored first one and assigned to the
		// second change; no folder relation is inserted for it.
		final FileVersionCreateModel second = _fileVersionDAO.fileVersionCreateModel().newVersionOf(firstBO)
			.setChangeId(secondChange.getId()).setOwner(OWNER).setChangeDate(NOW);
		_fileVersionDAO.insertFileVersions(List.of(second));
		// Recomputes the last version after the insert; the next assertions expect the second
		// version and version number 2.
		_documentDAO.updateLastVersions(Set.of(document));

		assertEquals(second.getId(), _documentDAO.getLastVersion(document));
		assertEquals(Map.of(document, 2), _documentDAO.getLastVersionNumbers(Set.of(document)));
		// Three documents belong to the share: the root folder of each change and the file.
		assertEquals(Set.of(firstChange.getDocumentId(), secondChange.getDocumentId(), document),
			_documentDAO.getDocumentIdsPerItems(Set.of(share)).get(share));
		assertEquals(Map.of(document, share), _documentVersionDAO.getItemIdsOfDocument(Set.of(document)));
		assertEquals(Map.of(first.getId(), document), _documentVersionDAO.getDocumentIdsOfVersions(Set.of(first.getId())));
		// The second change introduces its own root folder version and the second file version.
		assertEquals(Set.of(secondChange.getId(), second.getId()),
			_documentVersionDAO.getNewDocumentsForChange(Set.of(secondChange.getId())).get(secondChange.getId()));

		// Only the second version is marked, so asking for both returns a single entry and the
		// first version is absent from the map.
		_documentVersionDAO.setFirstPublishedChange(Map.of(second.getId(), secondChange.getId()));
		assertEquals(Map.of(second.getId(), secondChange.getId()),
			_documentVersionDAO.getFirstPublishedChangesForDocumentVersions(Set.of(first.getId(), second.getId())));

		// a document without metadata has empty tags and description (the search index splits the tags)
		assertEquals("", _documentDAO.getDocumentsById(Set.of(document)).get(document).getTags());
		assertEquals("", _documentDAO.getDocumentsById(Set.of(document)).get(document).getDescription());
		// The three-argument form sets description and tags; the two-argument call below replaces
		// only the tags and leaves "the first file" as description.
		_documentDAO.updateMetadata(document, "the first file", "a,b");
		_documentDAO.updateMetadata(document, "c");
		final DocumentBO metadata = _documentDAO.getDocumentsById(Set.of(document)).get(document);
		assertEquals("the first file", metadata.getDescription());
		assertEquals("c", metadata.getTags());

		// The first version is counted once and the second twice, giving 1 and 2 per version.
		_documentVersionCountDAO.increment(Set.of(first.getId(), second.getId()));
		_documentVersionCountDAO.increment(Set.of(second.getId()));
		assertEquals(Map.of(first.getId(), 1, second.getId(), 2),
			_documentVersionCountDAO.getCount(Set.of(first.getId(), second.getId())));
		// The per-document count sums its versions: 1 + 2 = 3.
		assertEquals(Map.of(document, 3), _documentVersionCountDAO.getCountForDocument(Set.of(document)));

		// Deleting the document's files reports both versions, and afterwards neither the document
		// nor its versions can be found.
		assertEquals(2, _documentSupportDAO.deleteFiles(Set.of(document)).get(document).size());
		assertTrue(_documentDAO.getDocumentsById(Set.of(document)).isEmpty());
		assertTrue(_fileVersionDAO.getByIds(Set.of(first.getId(), second.getId())).isEmpty());
	}
}
