/*
 * Shared base for the DAO tests: a Spring Boot context built from PersistenceTestConfiguration
 * against a local PostgreSQL, with the Liquibase changelog applied and every DAO under test
 * injected. Because the class is @Transactional, Spring rolls back each test method's transaction,
 * so rows written by one test are gone before the next. The two helpers build the smallest tree
 * the DAOs accept: newChange creates a folder version and a change pointing at it, and newFile
 * puts a file version under a given change and folder. Subclasses chain them, passing a change's
 * getId() as both change id and folder version id.
 */
package de.braretix.drive.persistence;

import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.change.ChangeDAO;
import de.braretix.drive.persistence.document.DocumentDAO;
import de.braretix.drive.persistence.file.FileDAO;
import de.braretix.drive.persistence.file.FileVersionCreateModel;
import de.braretix.drive.persistence.file.FileVersionDAO;
import de.braretix.drive.persistence.file.VirusScanDAO;
import de.braretix.drive.persistence.folder.FolderDAO;
import de.braretix.drive.persistence.folder.FolderVersionCreateModel;
import de.braretix.drive.persistence.folder.FolderVersionDAO;
import de.braretix.drive.persistence.folder.SubFolderDAO;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

/**
 * Base of the DAO tests: the real PostgreSQL (the local one, or the one CI starts), the schema from the Liquibase
 * changelog; each test runs in a transaction that is rolled back. Builds document trees the way the business code does.
 */
@SpringBootTest(classes = PersistenceTestConfiguration.class, properties = {
	"spring.datasource.url=jdbc:postgresql://localhost:5432/drive",
	"spring.datasource.username=drive",
	"spring.datasource.password=drive",
	"spring.liquibase.change-log=classpath:db/changelog.yaml"
})
@Transactional
public abstract class PersistenceTest {

	// Truncated to milliseconds so instants written through the DAOs and read back compare equal
	// to this constant; static, so every test in one class shares the same value.
	protected static final Instant NOW = Instant.now().truncatedTo(ChronoUnit.MILLIS);
	// Fixed owner used for every version, change and lock the tests create.
	protected static final PersonId OWNER = new PersonId(4711);

	@Autowired
	protected ChangeDAO _changeDAO;
	@Autowired
	protected DocumentDAO _documentDAO;
	@Autowired
	protected FileDAO _fileDAO;
	@Autowired
	protected FileVersionDAO _fileVersionDAO;
	@Autowired
	protected FolderDAO _folderDAO;
	@Autowired
	protected FolderVersionDAO _folderVersionDAO;
	@Autowired
	protected SubFolderDAO _subFolderDAO;
	@Autowired
	protected VirusScanDAO _virusScanDAO;

	/**
	 * A change of the item: its root folder version, whose id is the change's id.
	 */
	protected FolderVersionCreateModel newChange(final ItemId item, final int version) {
		// Each call creates a fresh folder document; the folder version's id doubles as the id of
		// the change inserted below.
		final FolderVersionCreateModel root = _folderVersionDAO.folderVersionCreateModel().setIsRoot(false)
			.setDocumentId(_folderDAO.createNewFolder()).setOwner(OWNER).setChangeDate(NOW);
		// The folder version is inserted before the change row that refers to it.
		_folderVersionDAO.insertFolderVersions(List.of(root));
		_changeDAO.insertChanges(List.of(
			_changeDAO.changeCreateModel().setFolderVersion(root.getId()).setItemId(item).setVersion(version)));
		return root;
	}

	/**
	 * A new file in the folder, introduced by the change.
	 */
	protected FileVersionCreateModel newFile(final DocumentVersionId change, final DocumentVersionId folder,
			final String name) {
		// A random UUID string keeps storage ids distinct from rows already in the database.
		final StorageId storage = new StorageId(UUID.randomUUID().toString());
		// Registers the scan request first; FileDAOTest reads NOT_SCANNED back through the file
		// version created here.
		_virusScanDAO.addVirusScanRequestIfNotExists(storage);
		final FileVersionCreateModel file = _fileVersionDAO.fileVersionCreateModel()
			.setDocumentId(_fileDAO.createNewFile()).setChangeId(change).setName(name)
			.setOwner(OWNER).setChangeDate(NOW).setStorageId(storage).setMimeType("text/plain").setFileSize(42);
		_fileVersionDAO.insertFileVersions(List.of(file));
		// Links the file version under the given folder version, which may be the change's own
		// root or any subfolder version.
		_subFolderDAO.insertFolderVersionRelations(ImmutableSetMultimap.of(folder, file.getId()));
		// Makes this version the document's last one; lookups by document, such as getLastVersion,
		// rely on this step.
		_documentDAO.updateLastVersions(Set.of(file.getDocumentId()));
		return file;
	}
}
