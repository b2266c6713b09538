package de.braretix.drive.batch.versionupdate;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.braretix.drive.DriveServerTest;
import de.braretix.drive.common.versionupdate.model.DriveVersionBO;
import de.braretix.drive.common.versionupdate.model.DriveVersionUpdateProcessBO;
import de.braretix.drive.persistence.versionupdate.DriveVersionDAO;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The version update check at startup: the update processors run once for the version they are first required for;
 * a later version requires only those that have not run (and those that always run).
 */
class DriveVersionUpdateCheckTest extends DriveServerTest {

  /**
   * Processor type ids that must complete for the first version and must not be required again by
   * a later one.
   */
  private static final Set<String> ONCE = Set.of("REINDEX_SOLR", "REINDEX_METADATA", "PUBLISH_SHARE_PERMISSIONS");

  @Autowired
  private DriveVersionUpdateCheck _check;
  @Autowired
  private DriveVersionDAO _versions;

  @Test
  void eachUpdateProcessorRunsOncePerVersion() {
    // other tests may have left another version as the latest one
    _check.onApplicationEvent(null);
    final DriveVersionBO started = _versions.getLatestVersion();
    // Processor type ids as listed for this version, with duplicates kept so the next check can
    // see them.
    final List<String> processes = types(_versions.getProcessesForVersion(started.getId(), null));
    // A processor listed twice for one version makes the set smaller than the list.
    assertEquals(Set.copyOf(processes).size(), processes.size());
    // The processes run in the background, so the test waits up to 30 seconds until every type in
    // ONCE has a completed version.
    await().atMost(Duration.ofSeconds(30))
        .until(() -> _versions.getLatestCompletedProcessesVersions().keySet().stream()
            .map(type -> type.getId()).collect(Collectors.toSet()).containsAll(ONCE));

    // the same version again: nothing new to do
    _check.onApplicationEvent(null);
    assertEquals(started.getId(), _versions.getLatestVersion().getId());

    // as after a start of an older server: the running version is new again
    _versions.insertVersion("1.0.0", List.of());
    _check.onApplicationEvent(null);
    final DriveVersionBO next = _versions.getLatestVersion();
    assertEquals(started.getVersion(), next.getVersion());
    assertNotEquals(started.getId(), next.getId());
    final List<String> required = types(_versions.getProcessesForVersion(next.getId(), null));
    // Processors in ONCE completed for an earlier record of this version and are not required
    // again.
    assertTrue(Collections.disjoint(ONCE, required), required.toString());
    // This type is required again for the new version record, unlike those in ONCE.
    assertTrue(required.contains("REINDEX_DOCUMENT_METADATA"), required.toString());
  }

  /**
   * Processor type ids in the order the DAO returns them.
   */
  private static List<String> types(final List<DriveVersionUpdateProcessBO> processes) {
    return processes.stream().map(p -> p.getProcessorType().getId()).collect(Collectors.toList());
  }
}
