/*
 * Runs the change-merge job on a cron schedule read from a ZooKeeper node, and reschedules it
 * whenever that node changes. afterPropertiesSet builds the node cache, registers scheduleJob as
 * its listener and schedules once. startNow triggers one extra immediate run on the same
 * TaskScheduler.
 */
package de.braretix.drive.batch.change.impl;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.drive.business.change.ChangeMergeJobStarter;
import de.braretix.drive.business.change.ChangeMergeService;
import de.braretix.drive.business.common.ZookeeperUtil;

import java.time.Instant;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;

/**
 * Service which schedules the job merging drive changes.
 */
@Service
@ParametersAreNonnullByDefault
public class ChangeMergeJobSchedulerService implements InitializingBean, ChangeMergeJobStarter {
	private static final Logger LOG = LoggerFactory.getLogger(ChangeMergeJobSchedulerService.class);
	/**
	 * ZooKeeper path of the node holding the cron expression; a missing or empty value leaves the
	 * job unscheduled.
	 */
	private static final String JUST_DRIVE_MERGE_CHANGES_JOB_CRON = "/just/drive/mergeChangesCron";

	@Nonnull
	private final TaskScheduler _taskScheduler;

	@Nonnull
	private final ChangeMergeService _changeMergeService;

	@Nonnull
	private final CuratorFramework _curatorFramework;

	/**
	 * Stays null when ZookeeperUtil returns no cache, and then nothing is ever scheduled.
	 */
	@Nullable
	private NodeCache _cronExpressionCache;

	/**
	 * Handle of the current cron schedule; scheduleJob cancels it before replacing it.
	 */
	@Nullable
	private ScheduledFuture<?> _scheduledJob;

	/**
	 * Last run started by startNow, checked so immediate runs do not overlap.
	 */
	@Nullable
	private ScheduledFuture<?> _immediateJob;

	/**
	 * Initializes the instance.
	 * 
	 * @param taskScheduler
	 *            The task scheduler.
	 * @param changeMergeService
	 *            The change merge service.
	 * @param curatorFramework
	 *            The curator framework for zookeeper-access.
	 */
	@Autowired
	public ChangeMergeJobSchedulerService(final @Nonnull TaskScheduler taskScheduler,
			final @Nonnull ChangeMergeService changeMergeService, final @Nonnull CuratorFramework curatorFramework) {
		_taskScheduler = taskScheduler;
		_changeMergeService = changeMergeService;
		_curatorFramework = curatorFramework;
	}

	@CheckForNull
	@VisibleForTesting
	NodeCache getNodeCache() {
		// Package-visible so tests can supply their own cache.
		return ZookeeperUtil.createNodeCache(_curatorFramework, JUST_DRIVE_MERGE_CHANGES_JOB_CRON);
	}

	@Override
	public void afterPropertiesSet() {
		_cronExpressionCache = getNodeCache();
		if (_cronExpressionCache == null) {
			LOG.warn("ZookeeperUtil returned null instead of node cache instance. Job won't be scheduled.");
			return;
		}
		// Each node change rereads the expression and replaces the schedule.
		_cronExpressionCache.getListenable().addListener((NodeCacheListener) this::scheduleJob);
		scheduleJob();
	}

	@Override
	public void startNow() {
		if ((_immediateJob == null || _immediateJob.isDone())
				&& (_scheduledJob == null || _scheduledJob.getDelay(TimeUnit.SECONDS) > 0L || _scheduledJob.isDone())) {
			LOG.info("Starting job now.");
			_immediateJob = _taskScheduler
					.schedule(_changeMergeService::performMergeForAllItems, Date.from(Instant.now()));
		} else
			LOG.info("Not starting job now. Another is already running.");
	}

	private void scheduleJob() {
		if (_scheduledJob != null) {
			// Passing false lets a run in progress finish. Only later runs are dropped, so the old
			// and new triggers never both fire.
			_scheduledJob.cancel(false);
			LOG.info("Scheduled job was canceled due to a reschedule.");
		}
		String cronExpression = getCronExpression();
		if (cronExpression.isEmpty()) {
			LOG.info("Cron expression is empty. Assume that job shouldn't be scheduled.");
			// The old schedule is already cancelled, so clearing the node stops the job.
			return;
		}
		try {
			LOG.info("Schedule job to merge Drive changes. Cron expression is {}.", cronExpression);
			final CronTrigger trigger = new CronTrigger(cronExpression);
			_scheduledJob = _taskScheduler.schedule(_changeMergeService::performMergeForAllItems, trigger);
		} catch (IllegalArgumentException e) {
			// An invalid expression leaves no schedule until the node changes again.
			LOG.error("An illegal argument exception was raised. Make sure the supplied cron expression is valid.", e);
		}
	}

	@Nonnull
	private String getCronExpression() {
		// An absent value becomes an empty string.
		return ZookeeperUtil.getStringFromNodeCache(JUST_DRIVE_MERGE_CHANGES_JOB_CRON, _cronExpressionCache).orElse("");
	}
}
