/*
 * Works against ZooKeeper through the server's Curator client. The first test runs work under an
 * item lock, checks from inside that work which lock nodes have participants, and tries to take
 * the same lock with a second mutex. The second test writes and then deletes a toggle node and
 * waits for the provider to follow each change.
 */
package de.braretix.drive.business;

import static org.assertj.core.api.Assertions.assertThat;

import de.braretix.drive.DriveServerTest;
import de.braretix.drive.business.common.FeatureToggleProvider;
import de.braretix.drive.business.document.ItemLockService;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.awaitility.Awaitility;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The server's ZooKeeper client: item locks and feature toggles. */
class ZookeeperTest extends DriveServerTest {

    /**
     * The parent path with one child per item lock. A lock counts as held when that child has
     * child nodes of its own, which are the participant nodes InterProcessMutex creates.
     */
    private static final String LOCKS = "/just/drive/itemLock";

    @Autowired
    private CuratorFramework _curator;

    /**
     * Returns the full paths of lock nodes that have at least one participant. The list is empty
     * when the parent node does not exist yet.
     */
    private List<String> heldLocks() throws Exception {
        final List<String> held = new ArrayList<>();
        if (_curator.checkExists().forPath(LOCKS) != null) {
            for (final String lock : _curator.getChildren().forPath(LOCKS)) {
                if (!_curator.getChildren().forPath(LOCKS + "/" + lock).isEmpty()) {
                    held.add(LOCKS + "/" + lock);
                }
            }
        }
        return held;
    }

    @Test
    void itemLockIsHeldInZookeeperWhileTheWorkRunsAndReleasedAfter(@Autowired final ItemLockService locks)
            throws Exception {
        final ItemId share = new ItemId(ItemType.SHARE, UUID.randomUUID());
        // The lambda's boolean, whether a second mutex could take the lock, comes back as
        // othersCouldLock.
        final boolean othersCouldLock = locks.acquireAndExecute(share, () -> {
            try {
                final List<String> held = heldLocks();
                // Exactly one lock is held, the share's, so no other test may hold an item lock at
                // the same time.
                assertThat(held).hasSize(1);
                // join makes the work wait for the attempt. With a timeout of 200 ms, acquire
                // returns false instead of waiting for the holder to finish.
                return CompletableFuture.supplyAsync(() -> {
                    try {
                        return new InterProcessMutex(_curator, held.get(0)).acquire(200, TimeUnit.MILLISECONDS);
                    } catch (final Exception e) {
                        throw new IllegalStateException(e);
                    }
                }).join();
            } catch (final Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // false shows that the lock stayed exclusive while the work ran.
        assertThat(othersCouldLock).isFalse();
        // Once acquireAndExecute returns, no lock node has participants. A leftover empty node for
        // the item is fine because heldLocks skips it.
        assertThat(heldLocks()).isEmpty();
    }

    @Test
    void publicLinksToggleIsReadFromItsNode(@Autowired final FeatureToggleProvider toggles) throws Exception {
        // The test expects this node to be absent at the start.
        final String node = "/just/config/just/drive/publicLinksEnabled";
        assertThat(toggles.isPublicLinksEnabled()).isFalse(); // absent node: the code's fallback
        _curator.create().orSetData().creatingParentsIfNeeded().forPath(node, "true".getBytes(StandardCharsets.UTF_8));
        // The provider picks up node changes asynchronously, so the test polls for up to 30
        // seconds instead of asserting right away.
        Awaitility.await().atMost(Duration.ofSeconds(30)).until(toggles::isPublicLinksEnabled);
        // Deleting the node should bring back the same false value as when the node was absent.
        _curator.delete().forPath(node);
        Awaitility.await().atMost(Duration.ofSeconds(30)).until(() -> !toggles.isPublicLinksEnabled());
    }
}
