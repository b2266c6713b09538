/*
 * Builds a share whose history holds one added file and three folders added and then deleted. It
 * back-dates all changes but the newest by 8 days, starts the merge job and polls until the change
 * count drops. It then checks that exactly two changes remain, the merged old history and the
 * untouched newest one, and that the file is still in the root folder. The result is polled rather
 * than checked at once because the job is only started, not awaited.
 */
package de.braretix.drive.batch.change.impl;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableList;

import de.braretix.drive.DriveServerTest;
import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.document.DocumentTreeModificationService;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.item.ItemWriteService;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.file.model.FileInfo;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.change.ChangeDAO;
import de.braretix.drive.persistence.folder.FolderVersionDAO;
import de.braretix.drive.persistence.item.ItemCreateModel;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The change merge job merges the changes of an item older than 7 days into one, keeping the newer ones and the files. */
class ChangeMergeJobSchedulerServiceTest extends DriveServerTest {

  private static final PersonId OWNER = new PersonId(42);

  @Autowired
  private ChangeMergeJobSchedulerService _job;
  @Autowired
  private ItemWriteService _items;
  @Autowired
  private ChangeModificationService _changes;
  @Autowired
  private DocumentTreeModificationService _tree;
  @Autowired
  private FolderService _folders;
  @Autowired
  private ChangeDAO _changeDAO;
  @Autowired
  private FolderVersionDAO _folderVersions;

  @Test
  void changesOlderThanAWeekAreMergedAndNewerOnesKept() {
    final ItemId share = new ItemId(ItemType.SHARE, UUID.randomUUID());
    _items.createIfNotExists(new ItemCreateModel(share, "share", null));
    // The share's first change gives a folder version whose document is the root folder that all
    // later edits go under.
    final DocumentId root = _folders.getFolderVersionById(_changes.getOrCreateNewestChange(share, OWNER).getId())
        .getDocumentId();
    // A 3-byte file under a random storage name; the last assertion checks that it survives the
    // merge.
    _tree.addFileInfos(root, ImmutableList.of(new FileInfo(new StorageId(UUID.randomUUID() + ".txt"), "a.txt",
        "text/plain", 3)), OWNER);
    // Each pass adds a folder and deletes it again, adding history without changing the final
    // tree, which should still hold only the file.
    for (int i = 0; i < 3; i++) {
      _tree.deleteDocument(_tree.addSubFolder(root, "deleted " + i, OWNER).getDocumentId(), OWNER);
    }
    // Sorted by VERSION_COMPARATOR so the last element is the newest change and the others are the
    // ones to back-date.
    final List<ChangeBO> changes = _changeDAO.getAllChangesForItem(share).stream().sorted(ChangeBO.VERSION_COMPARATOR)
        .collect(Collectors.toList());
    final ChangeBO newest = changes.get(changes.size() - 1);
    // all but the newest change were made 8 days ago
    changes.subList(0, changes.size() - 1).forEach(change -> _folderVersions.updateChangeDateAndOwner(
        change.getDocumentVersionId(), Instant.now().minus(Duration.ofDays(8)), OWNER));

    // Runs the job now instead of waiting for its schedule.
    _job.startNow();

    // Waits up to 60 s until fewer changes exist than before, i.e. until a merge has happened.
    await().atMost(Duration.ofSeconds(60)).until(() -> _changeDAO.getAllChangesForItem(share).size() < changes.size());
    // The old changes collapse into one that keeps the id of the second-newest change (the newest
    // back-dated one), followed by the newest change, which was never back-dated.
    assertEquals(List.of(changes.get(changes.size() - 2).getDocumentVersionId(), newest.getDocumentVersionId()),
        _changeDAO.getAllChangesForItem(share).stream().sorted(ChangeBO.VERSION_COMPARATOR)
            .map(ChangeBO::getDocumentVersionId).collect(Collectors.toList()));
    assertEquals(List.of("a.txt"), _folders.getFolderContents(_folders.getLastVersionOfDocument(root))
        .stream().map(DocumentVersionBO::getName).collect(Collectors.toList()));
  }
}
