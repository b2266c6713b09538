/*
 * Builds files in a fresh share root through the document tree service, runs the preview queue job
 * and the preview cleanup job directly, and reads the preview rows by storage id. The first test
 * removes the preview rows of a text file and a PNG, then expects the queue job to leave the text
 * file QUEUED with a preview id and the PNG PRESENT. The second test expects the cleanup to keep
 * the row of a storage id that a file in a tree uses and to mark the row of an unattached storage
 * id DELETED.
 */
package de.braretix.drive.batch.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.common.collect.ImmutableList;

import de.braretix.drive.DriveServerTest;
import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.document.DocumentTreeModificationService;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.item.ItemWriteService;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.file.model.FileInfo;
import de.braretix.drive.common.file.model.FilePreviewInfoBO;
import de.braretix.drive.common.file.model.FilePreviewStatus;
import de.braretix.drive.common.file.model.PreviewId;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.file.FileVersionPreviewCreateModel;
import de.braretix.drive.persistence.file.FileVersionPreviewDAO;
import de.braretix.drive.persistence.item.ItemCreateModel;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The preview jobs: queued file versions are sent to conversion, previews of outdated versions are deleted. */
class FilePreviewJobsTest extends DriveServerTest {

  /**
   * The fixed person who opens each share's change and adds every file.
   */
  private static final PersonId OWNER = new PersonId(42);

  @Autowired
  private FilePreviewQueueServiceImpl _previewQueue;
  @Autowired
  private FileVersionPreviewScheduledCleanup _previewCleanup;
  @Autowired
  private FileVersionPreviewDAO _previews;
  @Autowired
  private ItemWriteService _items;
  @Autowired
  private ChangeModificationService _changes;
  @Autowired
  private DocumentTreeModificationService _tree;
  @Autowired
  private FolderService _folders;

  /**
   * Creates a share item with a random id, opens its newest change as OWNER and returns the
   * document id of that change's folder version. Each call therefore gives a new, separate root,
   * so files from one test never show up in another.
   */
  private DocumentId newShareRoot() {
    final ItemId share = new ItemId(ItemType.SHARE, UUID.randomUUID());
    _items.createIfNotExists(new ItemCreateModel(share, "share", null));
    return _folders.getFolderVersionById(_changes.getOrCreateNewestChange(share, OWNER).getId()).getDocumentId();
  }

  @Test
  void filesWithoutPreviewAreSentToConversion() {
    final DocumentId root = newShareRoot();
    final StorageId text = new StorageId(UUID.randomUUID() + ".txt");
    final StorageId image = new StorageId(UUID.randomUUID() + ".png");
    // Both files are 3 bytes in size and differ only in name and MIME type, so their different
    // outcomes below come from the type.
    _tree.addFileInfos(root, ImmutableList.of(new FileInfo(text, "a.txt", "text/plain", 3),
        new FileInfo(image, "b.png", "image/png", 3)), OWNER);
    // as if the preview requests on upload had been lost
    _previews.deletePreviews(Set.of(text, image));

    // Expected result: the text file's row returns as QUEUED with a preview id set, while the
    // PNG's row returns as PRESENT.
    _previewQueue.createPreviews();

    final Map<StorageId, FilePreviewInfoBO> previews = _previews.getPreviewInfos(Set.of(text, image));
    assertEquals(FilePreviewStatus.QUEUED, previews.get(text).getPreviewStatus());
    assertNotNull(previews.get(text).getPreviewId());
    assertEquals(FilePreviewStatus.PRESENT, previews.get(image).getPreviewStatus());
  }

  @Test
  void previewsOfFilesNoLongerCurrentAreDeleted() {
    final StorageId current = new StorageId(UUID.randomUUID() + ".txt");
    // current is attached to a file in a new share; outdated is never added to any tree.
    _tree.addFileInfos(newShareRoot(), ImmutableList.of(new FileInfo(current, "a.txt", "text/plain", 3)), OWNER);
    final StorageId outdated = new StorageId(UUID.randomUUID() + ".txt");
    // current's row is written with update and outdated's with create, and both end up PRESENT
    // with a random preview id. The two rows therefore differ only in whether a file in a tree
    // uses the storage id.
    _previews.update(new FileVersionPreviewCreateModel(current, PreviewId.random(), FilePreviewStatus.PRESENT));
    _previews.create(new FileVersionPreviewCreateModel(outdated, PreviewId.random(), FilePreviewStatus.PRESENT));

    _previewCleanup.cleanup();

    final Map<StorageId, FilePreviewInfoBO> previews = _previews.getPreviewInfos(Set.of(current, outdated));
    assertEquals(FilePreviewStatus.PRESENT, previews.get(current).getPreviewStatus());
    // The outdated row stays in place with status DELETED, so getPreviewInfos still returns it and
    // get does not yield null.
    assertEquals(FilePreviewStatus.DELETED, previews.get(outdated).getPreviewStatus());
  }
}
