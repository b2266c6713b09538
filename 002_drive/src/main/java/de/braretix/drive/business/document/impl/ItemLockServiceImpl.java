/*
 * Runs a supplied action while holding Curator-managed ZooKeeper mutexes for a set of items, so
 * that callers in different processes do not act on the same item at once. Item IDs are hashed
 * into a fixed number of lock stripes, each a path under ZOOKEEPER_PATH_PREFIX. The document and
 * version overloads resolve their item ID through DocumentVersionDAO, then go through the set
 * overload. All locks share one deadline, and every lock taken is released after the action
 * returns or throws.
 */
package de.braretix.drive.business.document.impl;

import static com.google.common.collect.ImmutableSetMultimap.toImmutableSetMultimap;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.drive.business.document.ItemLockService;
import de.braretix.drive.business.document.ItemLockedException;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.persistence.document.DocumentVersionDAO;

import io.micrometer.observation.annotation.Observed;

import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Observed
public class ItemLockServiceImpl implements ItemLockService {
  private static final Logger LOG = LoggerFactory.getLogger(ItemLockServiceImpl.class);

  private static final String ZOOKEEPER_PATH_PREFIX = "/just/drive/itemLock/";

  private final int _timeOutSeconds;
  private final int _numberOfLocks;

  private final CuratorFramework _zookeeperClient;
  private final DocumentVersionDAO _documentVersionDAO;

  @Autowired
  public ItemLockServiceImpl(
      final DocumentVersionDAO documentVersionDAO,
      final CuratorFramework zookeeperClient,
      @Value("${just.drive.itemLock.timeout:10}") final int timeOutSeconds,
      @Value("${just.drive.itemLock.lockcount:101}") final int lockcount) {
    _documentVersionDAO = documentVersionDAO;
    _zookeeperClient = zookeeperClient;
    // Both settings are clamped to at least 1, so a zero or negative timeout still allows one
    // second and floorMod in lockId never divides by zero.
    _timeOutSeconds = Math.max(timeOutSeconds, 1);
    _numberOfLocks = Math.max(lockcount, 1);
  }

  @Override
  public <R> R acquireAndExecute(final @Nullable ItemId itemId, final Supplier<R> f) {
    return acquireAndExecute(Collections.singleton(itemId), f);
  }

  @Override
  public <R> R acquireAndExecute(final Set<ItemId> itemIds, final Supplier<R> f) {
    // One deadline covers the whole set; each acquisition gets only the time that is left.
    final long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(_timeOutSeconds);

    // Items sharing a stripe collapse to one key, so each mutex is acquired once; null IDs are
    // kept as empty Optionals for the log messages.
    final ImmutableSetMultimap<Integer, Optional<ItemId>> lockIds =
        itemIds.stream()
            .collect(toImmutableSetMultimap(this::lockId, Optional::ofNullable));

    final Deque<Runnable> releases = new LinkedList<>();
    try {
      // locks are always taken in ascending order
      for (final var lockId : (Iterable<Integer>) lockIds.keySet().stream().sorted()::iterator) {
        long timeOutMillis = end - System.currentTimeMillis();
        // If the deadline passes before all stripes are held, the call ends with
        // ItemLockedException.
        if (timeOutMillis < 1) {
          throw new ItemLockedException();
        }
        final InterProcessMutex mutex = new InterProcessMutex(_zookeeperClient, ZOOKEEPER_PATH_PREFIX + lockId);
        final boolean lockAcquired;
        try {
          lockAcquired = mutex.acquire(timeOutMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
          LOG.warn(String.format("Caught Exception while acquiring lock %s for item %s, " +
              "ignoring the lock, but expect errors!", lockId, lockIds.get(lockId)), e);
          return f.get();
        }

        if (!lockAcquired) {
          throw new ItemLockedException();
        }
        // addFirst makes the finally block release locks in reverse order of acquisition. A
        // failing release is logged, and the remaining releases still run.
        releases.addFirst(() -> {
          try {
            mutex.release();
          } catch (Exception e) {
            LOG.warn(String.format("Caught Exception during release of lock %s for items %s, " +
                "expect further errors!", lockId, lockIds.get(lockId)), e);
          }
        });
      }
      return f.get();
    } finally {
      releases.forEach(Runnable::run);
    }
  }

  @VisibleForTesting
  int lockId(final @Nullable ItemId itemId) {
    if (itemId == null) {
      return 0;
    }
    return Math.floorMod(itemId.hashCode(), _numberOfLocks);
  }

  @Override
  public <R> R acquireAndExecute(final DocumentId documentId, final Supplier<R> f) {
    // If the DAO has no item for the document, get yields null and the action runs under stripe 0.
    final var itemId = _documentVersionDAO.getItemIdsOfDocument(ImmutableSet.of(documentId)).get(documentId);
    return acquireAndExecute(itemId, f);
  }

  @Override
  public <R> R acquireAndExecute(final DocumentVersionId documentVersionId, final Supplier<R> f) {
    final var itemId =
        _documentVersionDAO
            .getItemIdsOfDocumentVersions(ImmutableSet.of(documentVersionId))
            .get(documentVersionId);
    return acquireAndExecute(itemId, f);
  }
}
