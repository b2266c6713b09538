/*
 * Creates two shares, marks one of them as deleted, and runs the purge job twice with a different
 * deletion delay each time, reading both items back after each run. The delay sits in the server's
 * shared configuration, so the original value is saved first and put back in the finally block
 * even when an assertion fails.
 */
package de.braretix.drive.batch.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.braretix.drive.DriveServerTest;
import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.common.JustConfig;
import de.braretix.drive.business.item.ItemReadService;
import de.braretix.drive.business.item.ItemWriteService;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.persistence.item.ItemCreateModel;

import java.time.Duration;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The item purge job removes the shares deleted for longer than the deletion delay, with their documents. */
class ItemPurgeSchedulerServiceTest extends DriveServerTest {

  @Autowired
  private ItemPurgeSchedulerService _purge;
  @Autowired
  private JustConfig _config;
  @Autowired
  private ItemWriteService _items;
  @Autowired
  private ItemReadService _itemReads;
  @Autowired
  private ChangeModificationService _changes;

  @Test
  void sharesDeletedLongerThanTheDelayArePurged() throws InterruptedException {
    final ItemId deleted = share();
    final ItemId kept = share();
    _items.markShareAsDeleted(Set.of(deleted));
    // Saved so that later test classes on the same server see the delay they expect.
    final Duration delay = _config.getDrive().getDeletionDelay();
    try {
      // With a one-day delay the share that was just deleted is too recent, so both items are
      // still there.
      purgeWithDelay(Duration.ofDays(1));
      assertEquals(Set.of(deleted, kept), _itemReads.getItems(Set.of(deleted, kept)).keySet());

      // Lets a little time pass so that the deletion mark is strictly older than the moment of the
      // second run, which with a zero delay is where the cutoff lies.
      Thread.sleep(10);
      purgeWithDelay(Duration.ZERO);
      assertEquals(Set.of(kept), _itemReads.getItems(Set.of(deleted, kept)).keySet());
    } finally {
      _config.getDrive().setDeletionDelay(delay);
    }
  }

  private void purgeWithDelay(final Duration delay) {
    _config.getDrive().setDeletionDelay(delay);
    _purge.purgeDeletedItemsNow();
  }

  /**
   * Each share gets a random tenant and a newest change by person 42, so it has a root document
   * that the purge removes along with it.
   */
  private ItemId share() {
    final ItemId share = new ItemId(ItemType.SHARE, UUID.randomUUID());
    _items.createIfNotExists(new ItemCreateModel(share, "share", new TenantId(UUID.randomUUID())));
    _changes.getOrCreateNewestChange(share, new PersonId(42));
    return share;
  }
}
