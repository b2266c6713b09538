/*
 * Checks the file-side DAOs against the database: file versions with their item, tenant, video
 * teaser and storage ids, previews keyed by storage id, and virus scan results reported per
 * tenant. Further tests cover the virus scan status table alone, temporary uploads with their age
 * query, and file locks. Files are created through the base-class helpers, so each one already has
 * a virus scan request when its version is inserted.
 */
package de.braretix.drive.persistence.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.VideoTeaserId;
import de.braretix.drive.common.file.model.FilePreviewStatus;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.PreviewId;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.file.model.TempFileBO;
import de.braretix.drive.common.file.model.VirusScanBo;
import de.braretix.drive.common.file.model.VirusScanStatus;
import de.braretix.drive.common.file.model.VirusScanUpdateStatusBo;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.persistence.PersistenceTest;
import de.braretix.drive.persistence.folder.FolderVersionCreateModel;
import de.braretix.drive.persistence.item.ItemCreateModel;
import de.braretix.drive.persistence.item.ItemDAO;
import de.braretix.drive.rest.mapping.VirusScanResultIssueDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.ibatis.cursor.Cursor;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class FileDAOTest extends PersistenceTest {

	@Autowired
	private ItemDAO _itemDAO;
	@Autowired
	private FileVersionPreviewDAO _previewDAO;
	@Autowired
	private TempFileDAO _tempFileDAO;
	@Autowired
	private FileLockDAO _fileLockDAO;

	@Test
	void storesFileVersionsWithPreviewsAndScanIssues() throws Exception {
		// The item is stored with a tenant so the file version can report tenant and item id, and
		// so the scan issue query by tenant finds it.
		final TenantId tenant = TenantId.random();
		final ItemId share = new ItemId(ItemType.SHARE, UUID.randomUUID());
		_itemDAO.storeItems(Map.of(share, new ItemCreateModel(share, "Team", tenant)));
		final FolderVersionCreateModel change = newChange(share, 1);
		final FileVersionCreateModel first = newFile(change.getId(), change.getId(), "a.pdf");
		final FileVersionBO firstBO = _fileVersionDAO.getByIds(Set.of(first.getId())).get(first.getId());
		assertEquals("a.pdf", firstBO.getName());
		assertEquals(42, firstBO.getFileSize());
		// NOT_SCANNED comes from the scan request newFile registers for the storage id.
		assertEquals(VirusScanStatus.NOT_SCANNED, firstBO.getVirusScanStatus());
		assertEquals(tenant, firstBO.getTenantId());
		assertEquals(share, firstBO.getItemId());

		// The second version gets its own storage id and scan request, so previews and scan
		// results can differ per version.
		final StorageId secondStorage = new StorageId(UUID.randomUUID().toString());
		_virusScanDAO.addVirusScanRequestIfNotExists(secondStorage);
		// Built from the stored first version and put in the same change, so this change
		// introduces both versions.
		final FileVersionCreateModel second = _fileVersionDAO.fileVersionCreateModel().newVersionOf(firstBO)
			.setChangeId(change.getId()).setOwner(OWNER).setChangeDate(NOW).setStorageId(secondStorage);
		_fileVersionDAO.insertFileVersions(List.of(second));
		_documentDAO.updateLastVersions(Set.of(first.getDocumentId()));
		_fileVersionDAO.setVideoTeaser(second.getId(), new VideoTeaserId("teaser"));
		// A limit of -1 returns all versions, newest first: second, then first.
		assertEquals(List.of(second.getId(), first.getId()),
			_fileVersionDAO.getLatestVersions(first.getDocumentId(), -1).stream().map(FileVersionBO::getId).toList());
		// A limit of 1 returns only the newest version, which carries the teaser just set.
		assertEquals(new VideoTeaserId("teaser"),
			_fileVersionDAO.getLatestVersions(first.getDocumentId(), 1).get(0).getVideoTeaserId());
		// Both storage ids count as introduced, since both versions belong to the one change.
		assertEquals(Set.of(firstBO.getStorageId(), secondStorage),
			_fileVersionDAO.getStorageIdsIntroducedInChange(Set.of(change.getId())));

		final PreviewId oldPreview = PreviewId.random();
		final PreviewId preview = PreviewId.random();
		// Preview rows are keyed by storage id; the first version's preview is stored ready, the
		// second's starts queued without a preview id.
		_previewDAO.create(new FileVersionPreviewCreateModel(firstBO.getStorageId(), oldPreview, FilePreviewStatus.PRESENT));
		_previewDAO.create(new FileVersionPreviewCreateModel(secondStorage, null, FilePreviewStatus.QUEUED));
		// The update fills in the preview id and turns the queued row to PRESENT.
		_previewDAO.update(new FileVersionPreviewCreateModel(secondStorage, preview, FilePreviewStatus.PRESENT));
		assertEquals(FilePreviewStatus.PRESENT, _previewDAO.getPreviewInfos(Set.of(secondStorage)).get(secondStorage).getPreviewStatus());
		// The lookup goes from version to storage id to preview; only the first version is asked
		// for, so only oldPreview is returned.
		assertEquals(Map.of(first.getId(), oldPreview), _previewDAO.getPreviewIdByFileVersionId(Set.of(first.getId())));
		final List<PreviewId> outdated = new ArrayList<>();
		// The MyBatis Cursor is Closeable and is read and closed inside the test's open
		// transaction.
		try (Cursor<PreviewId> cursor = _previewDAO.streamOutdatedVersionPreviewIds()) {
			cursor.forEach(outdated::add);
		}
		// only the preview of the older version is outdated
		assertTrue(outdated.contains(oldPreview));
		assertFalse(outdated.contains(preview));

		// Only the second version's storage is marked infected, with a signature code and scan
		// date.
		_virusScanDAO.setVirusScanStatus(new VirusScanBo(secondStorage, VirusScanStatus.INFECTED, "EICAR", NOW));
		// One issue is expected for the tenant: the infected latest version, while the first
		// version stays unscanned.
		final List<VirusScanResultIssueDto> issues = _fileVersionDAO.findLatestFileVersionsWithVirusScanIssues(tenant);
		assertEquals(1, issues.size());
		assertEquals(second.getId(), issues.get(0).id());
		assertEquals("EICAR", issues.get(0).virusSignatureCode());
		// The upload time is reported in epoch seconds, so the milliseconds of NOW are dropped.
		assertEquals(NOW.getEpochSecond(), issues.get(0).uploadedAt());
	}

	@Test
	void tracksTheVirusScanStatusOfAStoredFile() {
		final StorageId storage = new StorageId(UUID.randomUUID().toString());
		_virusScanDAO.addVirusScanRequestIfNotExists(storage);
		// Registering the same storage id a second time is expected to succeed and leave it
		// NOT_SCANNED.
		_virusScanDAO.addVirusScanRequestIfNotExists(storage);
		assertEquals(VirusScanStatus.NOT_SCANNED, _virusScanDAO.findVirusScanStatus(storage).getVirusScanStatus());
		// Other rows may exist in the database, so a generous limit of 1000 is used and only
		// membership is checked.
		assertTrue(_virusScanDAO.findAllWithStatusNotScannedLatestFirst(1000).contains(storage));

		_virusScanDAO.setVirusScanStatus(new VirusScanBo(storage, VirusScanStatus.INFECTED, "EICAR", NOW));
		final VirusScanBo scanned = _virusScanDAO.findVirusScanStatus(storage);
		assertEquals(VirusScanStatus.INFECTED, scanned.getVirusScanStatus());
		assertEquals("EICAR", scanned.getVirusSignatureCode());
		assertEquals(NOW, scanned.getScanDate());
		// Once a result is set, the storage id drops out of the not-scanned list.
		assertFalse(_virusScanDAO.findAllWithStatusNotScannedLatestFirst(1000).contains(storage));

		// A manual override to MARKED_CLEAN records OWNER as the person who changed the status.
		_virusScanDAO.overrideVirusScanStatus(new VirusScanUpdateStatusBo(storage, VirusScanStatus.MARKED_CLEAN, OWNER));
		assertEquals(VirusScanStatus.MARKED_CLEAN, _virusScanDAO.findVirusScanStatus(storage).getVirusScanStatus());
		_virusScanDAO.deleteVirusScanStatus(Set.of(storage));
		// After deletion the lookup returns null instead of throwing.
		assertNull(_virusScanDAO.findVirusScanStatus(storage));
	}

	@Test
	void storesTempFiles() {
		final StorageId storage = new StorageId(UUID.randomUUID().toString());
		_virusScanDAO.addVirusScanRequestIfNotExists(storage);
		// The create model carries the id that is read back below through getId().
		final TempFileCreateModel model = _tempFileDAO.tempFileCreateModel().setName("upload.txt").setOwner(OWNER)
			.setStorageId(storage).setMimeType("text/plain").setFilesize(7).setUploadDate(NOW);
		_tempFileDAO.insertTempFiles(List.of(model));
		_tempFileDAO.setVideoTeaser(model.getId(), new VideoTeaserId("teaser"));

		final TempFileBO tempFile = _tempFileDAO.getByIds(Set.of(model.getId())).get(model.getId());
		assertEquals("upload.txt", tempFile.getName());
		assertEquals("text/plain", tempFile.getMimeType());
		assertEquals(7, tempFile.getFileSize());
		assertEquals(OWNER, tempFile.getOwner());
		assertEquals(NOW, tempFile.getUploadDate());
		assertEquals(new VideoTeaserId("teaser"), tempFile.getVideoTeaserId());
		// The temp file reports the status of the scan request registered for its storage id.
		assertEquals(VirusScanStatus.NOT_SCANNED, tempFile.getVirusScanStatus());
		// The cutoff is strict: uploaded at NOW, the file is older than NOW + 1s but not older
		// than NOW.
		assertTrue(_tempFileDAO.getOlderThan(1000, NOW.plusSeconds(1)).containsKey(model.getId()));
		assertFalse(_tempFileDAO.getOlderThan(1000, NOW).containsKey(model.getId()));

		_tempFileDAO.deleteTempFiles(Set.of(model.getId()));
		assertTrue(_tempFileDAO.getByIds(Set.of(model.getId())).isEmpty());
	}

	@Test
	void locksAndReleasesFiles() {
		// A bare file document without any version is enough to lock.
		final DocumentId file = _fileDAO.createNewFile();
		_fileLockDAO.lockFile(file, OWNER, NOW);
		assertEquals(OWNER, _fileLockDAO.getLocks(Set.of(file)).get(file).getOwner());
		assertEquals(NOW, _fileLockDAO.getLocks(Set.of(file)).get(file).getLockDate());
		// Releasing removes the lock, so the lookup returns an empty map rather than an entry.
		_fileLockDAO.release(file);
		assertTrue(_fileLockDAO.getLocks(Set.of(file)).isEmpty());
	}
}
