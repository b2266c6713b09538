/*
 * Fills a chat's history with one kept folder and fourteen folders added and deleted again, and
 * fixes the count at 15 changes. It then writes an all-stars cron into the ZooKeeper node the
 * compaction job reads and waits until fewer than 15 changes remain. Afterwards it blanks the node
 * and checks that the root still lists only "kept".
 */
package de.braretix.drive.batch.change.impl;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.braretix.drive.DriveServerTest;
import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.document.DocumentTreeModificationService;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.item.ItemWriteService;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.persistence.change.ChangeDAO;
import de.braretix.drive.persistence.item.ItemCreateModel;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The history compaction job, scheduled by the cron in ZooKeeper, merges the many changes of a chat into few, keeping its documents. */
class HistoryCompactorJobSchedulerServiceTest extends DriveServerTest {

  private static final PersonId OWNER = new PersonId(42);
  private static final String CRON_NODE = "/just/config/just/drive/historyCompactorCron";

  @Autowired
  private CuratorFramework _zookeeper;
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

  @Test
  void theCronFromZooKeeperCompactsTheHistoryOfChats() throws Exception {
    final ItemId chat = new ItemId(ItemType.CHAT, UUID.randomUUID());
    // Unlike the share in the merge test, the chat is created with a random tenant id.
    _items.createIfNotExists(new ItemCreateModel(chat, "chat", new TenantId(UUID.randomUUID())));
    final DocumentId root = _folders.getFolderVersionById(_changes.getOrCreateNewestChange(chat, OWNER).getId())
        .getDocumentId();
    _tree.addSubFolder(root, "kept", OWNER);
    for (int i = 0; i < 14; i++) {
      _tree.deleteDocument(_tree.addSubFolder(root, "deleted " + i, OWNER).getDocumentId(), OWNER);
    }
    // 15 is the starting count that the wait below must see fall.
    assertEquals(15, _changeDAO.getAllChangesForItem(chat).size());

    // orSetData overwrites a value left by an earlier run, and creatingParentsIfNeeded builds the
    // path in a fresh ZooKeeper; all six cron fields are "*".
    _zookeeper.create().orSetData().creatingParentsIfNeeded()
        .forPath(CRON_NODE, "* * * * * *".getBytes(StandardCharsets.UTF_8));
    try {
      await().atMost(Duration.ofSeconds(60)).until(() -> _changeDAO.getAllChangesForItem(chat).size() < 15);
    } finally {
      // In finally, so the all-stars cron is replaced by an empty value even when the wait times
      // out, since all tests share one context.
      _zookeeper.setData().forPath(CRON_NODE, new byte[0]);
    }
    // Compaction must leave the tree as it was: the root's last version lists only "kept".
    assertEquals(List.of("kept"), _folders.getFolderContents(_folders.getLastVersionOfDocument(root)).stream()
        .map(DocumentVersionBO::getName).collect(Collectors.toList()));
  }
}
