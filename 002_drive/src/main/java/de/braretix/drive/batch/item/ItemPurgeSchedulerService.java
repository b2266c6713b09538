/*
 * Schedules a daily purge of deleted items when the bean starts; the bean exists only when both
 * properties are present and not "false". Each run purges four groups of item types, each with its
 * own retention from JustConfig, and a negative duration skips its group. purgeDeletedItemsNow
 * runs the same purge on the caller's thread.
 */
package de.braretix.drive.batch.item;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.common.JustConfig;
import de.braretix.drive.business.item.ItemPurgeService;
import de.braretix.drive.business.item.ItemReadService;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;

import java.time.Duration;
import java.util.Date;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.scheduling.support.SimpleTriggerContext;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(value = {"just.drive.itempurge.enabled", "just.drive.batchprocessing.enabled"})
public class ItemPurgeSchedulerService implements InitializingBean {

  private static final Logger LOG = LoggerFactory.getLogger(ItemPurgeSchedulerService.class);

  // Spring's six-field cron: second 0, minute 0, hour 6, every day, in the server's default time
  // zone.
  private static final CronTrigger CRON_TRIGGER = new CronTrigger("0 0 6 * * *"); // every day at 6AM

  private final ItemReadService _itemReadService;
  private final ItemPurgeService _itemPurgeService;
  private final TaskScheduler _taskScheduler;
  private final JustConfig _deletionConfig;

  @Autowired
  public ItemPurgeSchedulerService(final ItemReadService itemReadService, final ItemPurgeService itemPurgeService,
      final TaskScheduler taskScheduler, final JustConfig deletionConfig) {
    _itemReadService = itemReadService;
    _itemPurgeService = itemPurgeService;
    _taskScheduler = taskScheduler;
    _deletionConfig = deletionConfig;
  }

  @Override
  public void afterPropertiesSet() {
    // Computed only for the log line; an empty SimpleTriggerContext has no previous run, so this
    // is the next 06:00 from now.
    Date nextExecution = CRON_TRIGGER.nextExecutionTime(new SimpleTriggerContext());

    LOG.info("Schedule job to purge deleted items from database. Next execution at {}.", nextExecution);

    // The returned future is discarded, so this schedule cannot be canceled from this class.
    _taskScheduler.schedule(this::purgeDeletedItems, CRON_TRIGGER);
  }

  public void purgeDeletedItemsNow() {
    purgeDeletedItems();
  }

  private void purgeDeletedItems() {
    purgeTypes(_deletionConfig.getChat().getCleanupAfter(), ImmutableSet.of(ItemType.CHAT, ItemType.CHAT_ASSET));
    purgeTypes(_deletionConfig.getWiki().getCleanupAfter(), ImmutableSet.of(ItemType.WIKI_WIKI, ItemType.WIKI_ARTICLE));
    // News and Drive use getDeletionDelay while Chat and Wiki use getCleanupAfter.
    purgeTypes(_deletionConfig.getNews().getDeletionDelay(), ImmutableSet.of(ItemType.COMMENT, ItemType.POST));
    purgeTypes(_deletionConfig.getDrive().getDeletionDelay(), ImmutableSet.of(ItemType.SHARE, ItemType.TENANT));
  }

  private void purgeTypes(final Duration deletionDelay, final Set<ItemType> itemTypes) {
    // Only negative durations disable a group; zero passes and is handed to the read service.
    if (deletionDelay.isNegative()) {
      LOG.info("will not delete items of type {}", itemTypes);
      return;
    }
    // toDays truncates, e.g. 36 hours is logged as 1 day.
    LOG.info("Purge items of types {} that are deleted for more than {} days.", itemTypes, deletionDelay.toDays());
    Set<ItemId> deletedItems = _itemReadService.getDeletedItemsForTypes(deletionDelay, itemTypes);
    Set<ItemId> purgedItems = _itemPurgeService.purge(deletedItems);

    // Logs the size of the set the purge service returns, which may differ from the number of
    // items found.
    LOG.info("Purged {} items.", purgedItems.size());
  }
}
