/*
 * Builds a two-level tree in one change, root folder, subfolder "sub" and a file inside it, and
 * reads it back through the folder DAOs and DocumentSupportDAO. The reads cover the folder version
 * itself, the path from root to file, recursive folder contents, the latest document versions
 * under the root and all versions of a change. It ends by updating the subfolder's owner and date
 * and by deleting the file and then the folder.
 */
package de.braretix.drive.persistence.folder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.PersistenceTest;
import de.braretix.drive.persistence.file.DocumentSupportDAO;
import de.braretix.drive.persistence.file.FileVersionCreateModel;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class FolderDAOTest extends PersistenceTest {

	@Autowired
	private DocumentSupportDAO _documentSupportDAO;

	@Test
	void buildsAndReadsAFolderTree() {
		final ItemId share = new ItemId(ItemType.SHARE, UUID.randomUUID());
		// The change's root folder version is the top of the tree and also the change id for every
		// version below.
		final FolderVersionCreateModel root = newChange(share, 1);
		final FolderVersionCreateModel sub = _folderVersionDAO.folderVersionCreateModel()
			.setDocumentId(_folderDAO.createNewFolder()).setChangeId(root.getId()).setName("sub").setOwner(OWNER)
			.setChangeDate(NOW);
		_folderVersionDAO.insertFolderVersions(List.of(sub));
		// Links the subfolder version under the root; this relation is what the path and content
		// queries follow.
		_subFolderDAO.insertFolderVersionRelations(ImmutableSetMultimap.of(root.getId(), sub.getId()));
		// Both folder documents get their last version set before the file is added below.
		_documentDAO.updateLastVersions(Set.of(root.getDocumentId(), sub.getDocumentId()));
		// The file belongs to the root's change but sits in the subfolder.
		final FileVersionCreateModel file = newFile(root.getId(), sub.getId(), "a.txt");

		final FolderVersionBO subBO = _folderVersionDAO.getFolderVersionById(sub.getId());
		assertEquals("sub", subBO.getName());
		assertEquals(share, subBO.getItemId());
		assertEquals(root.getId(), subBO.getChangeId());
		assertTrue(_folderVersionDAO.getFolderVersionById(root.getId()).isRoot());
		// The path runs from the root down to the file itself: root, sub, file.
		assertEquals(List.of(root.getId(), sub.getId(), file.getId()),
			_documentSupportDAO.getPath(Set.of(file.getId())).get(file.getId()));
		// Recursive contents of the root exclude the root and include the file two levels down.
		assertEquals(Set.of(sub.getId(), file.getId()),
			_documentSupportDAO.getFolderContentsRecursive(Set.of(root.getId())).get(root.getId()));
		assertEquals(Map.of(sub.getDocumentId(), sub.getId(), file.getDocumentId(), file.getId()),
			_subFolderDAO.getAllDocumentsWithLatestVersionInFolder(root.getId()));
		// All versions of the change include its own root folder version, so three ids are
		// expected.
		assertEquals(Set.of(root.getId(), sub.getId(), file.getId()),
			_documentSupportDAO.getDocumentVersionsByChangeIds(Set.of(root.getId())).get(root.getId()).stream()
				.map(DocumentVersionBO::getId).collect(Collectors.toSet()));

		final PersonId editor = new PersonId(815);
		// Moves the change date 60 seconds past NOW and hands the version to another person.
		_folderVersionDAO.updateChangeDateAndOwner(sub.getId(), NOW.plusSeconds(60), editor);
		assertEquals(editor, _folderVersionDAO.getFolderVersionById(sub.getId()).getOwner());
		assertEquals(NOW.plusSeconds(60), _folderVersionDAO.getFolderVersionById(sub.getId()).getChangeDate());

		// The file is deleted first, then the folder that held it.
		_documentSupportDAO.deleteFiles(Set.of(file.getDocumentId()));
		_documentSupportDAO.deleteFolders(Set.of(sub.getDocumentId()));
		assertTrue(_folderVersionDAO.getFolderVersionsByIds(Set.of(sub.getId())).isEmpty());
		// With the subfolder gone, the root has no subfolder relations left.
		assertTrue(_subFolderDAO.getSubFoldersByIds(Set.of(root.getId())).isEmpty());
	}
}
