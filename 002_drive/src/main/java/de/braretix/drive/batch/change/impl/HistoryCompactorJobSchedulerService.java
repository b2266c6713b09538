/*
 * Runs history compaction on a cron expression read from a ZooKeeper node through a Curator
 * NodeCache, and reschedules whenever that node changes. afterPropertiesSet creates the cache,
 * registers scheduleJob as its listener and schedules once. Each reschedule cancels the previous
 * cron future without interrupting a run in progress. startNow submits compactAllItems at once on
 * the same TaskScheduler unless a cron run or an earlier manual run still seems active. An empty
 * or missing node value, or an invalid expression, leaves no cron job active.
 */
package de.braretix.drive.batch.change.impl;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.drive.business.change.HistoryCompactorJobStarter;
import de.braretix.drive.business.change.HistoryCompactorService;
import de.braretix.drive.business.common.ZookeeperUtil;

import java.time.Instant;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;

@Service
public class HistoryCompactorJobSchedulerService implements InitializingBean, HistoryCompactorJobStarter {

  private static final Logger LOG = LoggerFactory.getLogger(HistoryCompactorJobSchedulerService.class);

  /**
   * ZooKeeper path whose string value is the cron expression; an empty or absent value disables
   * the schedule.
   */
  private static final String DRIVE_HISTORY_COMPACTOR_CRON = "/just/config/just/drive/historyCompactorCron";

  private final TaskScheduler _taskScheduler;
  private final HistoryCompactorService _historyCompactorService;
  private final CuratorFramework _curatorFramework;

  /**
   * Stays null when ZookeeperUtil returns no cache, and then nothing is ever scheduled.
   */
  @Nullable
  private NodeCache _cronExpressionCache;
  /**
   * Future of the current cron schedule, replaced on every successful reschedule and read by
   * startNow.
   */
  @Nullable
  private ScheduledFuture<?> _scheduledJob;
  @Nullable
  private ScheduledFuture<?> _manualJob;

  @Autowired
  public HistoryCompactorJobSchedulerService(final TaskScheduler taskScheduler,
    final HistoryCompactorService historyCompactorService, final CuratorFramework curatorFramework) {
    _taskScheduler = taskScheduler;
    _historyCompactorService = historyCompactorService;
    _curatorFramework = curatorFramework;
  }

  /**
   * Package-private so tests can override it and supply their own cache.
   */
  @VisibleForTesting
  @Nullable
  NodeCache getNodeCache() {
    return ZookeeperUtil.createNodeCache(_curatorFramework, DRIVE_HISTORY_COMPACTOR_CRON);
  }

  @Override
  public void afterPropertiesSet() {
    _cronExpressionCache = getNodeCache();

    if (_cronExpressionCache == null) {
      LOG.warn("ZookeeperUtil returned null instead of node cache instance. Job won't be scheduled.");
      return;
    }

    // The listener reruns scheduleJob on each node change; the direct call below applies the value
    // present now.
    _cronExpressionCache.getListenable().addListener((NodeCacheListener) this::scheduleJob);
    scheduleJob();
  }


  @Override
  public void startNow() {
    // A cron run counts as active when its delay has reached zero or below and it is not done,
    // e.g. a delay of -3 s on an unfinished future blocks the manual start.
    if ((_scheduledJob != null && _scheduledJob.getDelay(TimeUnit.SECONDS) <= 0L && !_scheduledJob.isDone())
      || (_manualJob != null && !_manualJob.isDone())) {
      LOG.info("Not starting job now. Another is already running.");
    } else {
      LOG.info("Starting job now.");
      // A start time of now makes the scheduler run the compaction as soon as a thread is free.
      _manualJob = _taskScheduler.schedule(_historyCompactorService::compactAllItems, Date.from(Instant.now()));
    }
  }

  private void scheduleJob() {
    if (_scheduledJob != null) {
      // cancel(false) lets a compaction already running finish; only later runs are dropped.
      _scheduledJob.cancel(false);
      LOG.info("Scheduled job was canceled due to a reschedule.");
    }

    String cronExpression = getCronExpression();

    if (cronExpression.isEmpty()) {
      LOG.info("Cron expression is empty. Assume that job shouldn't be scheduled.");
      return;
    }

    try {
      LOG.info("Schedule job to merge Drive changes. Cron expression is {}.", cronExpression);
      CronTrigger trigger = new CronTrigger(cronExpression);

      _scheduledJob = _taskScheduler.schedule(_historyCompactorService::compactAllItems, trigger);
    } catch (IllegalArgumentException e) {
      LOG.error("An illegal argument exception was raised. Make sure the supplied cron expression is valid.", e);
    }
  }

  private String getCronExpression() {
    // A missing value becomes "", which scheduleJob treats as disabled.
    return ZookeeperUtil.getStringFromNodeCache(DRIVE_HISTORY_COMPACTOR_CRON, _cronExpressionCache).orElse("");
  }
}
