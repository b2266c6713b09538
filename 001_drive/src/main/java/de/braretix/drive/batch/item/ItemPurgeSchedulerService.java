/*
 * Purges items that have been deleted for longer than a delay taken from ZooKeeper-backed
 * configuration, daily at 06:00 through the task scheduler and on demand through
 * purgeDeletedItemsNow. The bean exists only when both listed properties are set to a value other
 * than false.
 */
package de.braretix.drive.batch.item;

import de.braretix.drive.business.common.ConfigPropertiesFromZookeeper;
import de.braretix.drive.business.item.ItemReadService;
import de.braretix.drive.business.item.ItemWriteService;
import de.braretix.drive.common.item.model.ItemId;

import java.time.Duration;
import java.util.Date;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.scheduling.support.SimpleTriggerContext;
import org.springframework.stereotype.Service;

/**
 * Purge deleted items from database after x days.
 */
@Service
@ConditionalOnProperty({"just.drive.itempurge.enabled", "just.drive.batchprocessing.enabled"})
@ParametersAreNonnullByDefault
public class ItemPurgeSchedulerService implements InitializingBean {

    private static final Logger LOG = LoggerFactory.getLogger(ItemPurgeSchedulerService.class);

    // Six-field Spring cron starting with seconds: second 0, minute 0, hour 6, every day.
    private static final CronTrigger CRON_TRIGGER = new CronTrigger("0 0 6 * * *");

    private final ItemReadService _itemReadService;
    private final ItemWriteService _itemWriteService;
    private final TaskScheduler _taskScheduler;
    // Supplies the deletion delay; it is read on every run, so a changed value applies from the
    // next purge.
    private final ConfigPropertiesFromZookeeper _fileDeletionConfig;

    @Autowired
    public ItemPurgeSchedulerService(final ItemReadService itemReadService, final ItemWriteService itemWriteService,
                                     final TaskScheduler taskScheduler, final ConfigPropertiesFromZookeeper fileDeletionConfig) {
        _itemReadService = itemReadService;
        _itemWriteService = itemWriteService;
        _taskScheduler = taskScheduler;
        _fileDeletionConfig = fileDeletionConfig;
    }

    @Override
    public void afterPropertiesSet() {
        // An empty trigger context has no previous run, so this yields the first upcoming 06:00;
        // the value is used only for the log line.
        final Date nextExecution = CRON_TRIGGER.nextExecutionTime(new SimpleTriggerContext());
        LOG.info("Schedule job to purge deleted items from database. Next execution at {}.", nextExecution);
        _taskScheduler.schedule(this::purgeDeletedItems, CRON_TRIGGER);
    }

    // Runs the purge synchronously on the caller's thread, independent of the schedule.
    public void purgeDeletedItemsNow() {
        purgeDeletedItems();
    }

    private void purgeDeletedItems() {
        final Duration deletionDelay = _fileDeletionConfig.getDeletionDelay();
        // toDays truncates, so a delay of 36 hours is logged as 1 day.
        LOG.info("Purge items that are deleted for more than {} days.", deletionDelay.toDays());
        final Set<ItemId> deletedItems = _itemReadService.getDeletedItems(deletionDelay);
        final Set<ItemId> purgedItems = _itemWriteService.purge(deletedItems);
        // Logs the size of the set returned by purge, which is the count reported by the write
        // service rather than the number of candidates found.
        LOG.info("Purged {} items.", purgedItems.size());
    }
}
