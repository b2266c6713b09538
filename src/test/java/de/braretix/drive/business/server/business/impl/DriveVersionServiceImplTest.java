/*
 * Simulates successive server starts, each with a new DriveVersionServiceImpl for a given server
 * version that shares the persistent DAO. Each start registers one anonymous processor, runs the
 * update check and destroys the service. The processor's type is unique to the test instance and
 * its version is read from a mutable field. `_runs` counts calls to `process`. The test expects
 * one run on the first start, no run on restarts with the same processor version even after the
 * server version changes, and one more run after the processor version is raised.
 */
package de.braretix.drive.business.server.business.impl;

import static org.assertj.core.api.Assertions.assertThat;

import de.braretix.drive.DriveServerTest;
import de.braretix.drive.business.server.business.DriveVersionUpdateProcessor;
import de.braretix.drive.business.server.business.UpdateBehaviour;
import de.braretix.drive.common.versionupdate.model.UpdateProcessorType;
import de.braretix.drive.persistence.versionupdate.DriveVersionDAO;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Version-update processors run once per processor version, when a new server version starts. */
class DriveVersionServiceImplTest extends DriveServerTest {

    @Autowired
    private DriveVersionDAO _dao;

    /**
     * The random suffix keeps version records from other runs in the shared DAO from affecting
     * this processor type.
     */
    private final UpdateProcessorType _type = new UpdateProcessorType("TEST_" + UUID.randomUUID());
    /**
     * Counts every call to `process` across all simulated starts of one test.
     */
    private final AtomicInteger _runs = new AtomicInteger();
    /**
     * Read on every `getProcessorVersion` call, so changing it between starts models a new
     * processor release. It starts at 0.
     */
    private int _processorVersion;

    private void start(final String serverVersion) {
        final DriveVersionServiceImpl service =
                new DriveVersionServiceImpl(_dao, serverVersion, Executors.newSingleThreadScheduledExecutor());
        service.register(new DriveVersionUpdateProcessor() {
            @Override
            public UpdateProcessorType getProcessorType() {
                return _type;
            }

            @Override
            public int getProcessorVersion() {
                return _processorVersion;
            }

            @Override
            public UpdateBehaviour getUpdateBehaviour() {
                // The behaviour is built from the processor itself, so it sees the processor
                // version current at that start.
                return UpdateBehaviour.onceForVersion(this, "1.0");
            }

            @Override
            public void process() {
                _runs.incrementAndGet();
            }
        });
        // The assertions straight after `start` rely on the check having run the processor, or
        // skipped it, before `start` returns.
        service.checkDriveVersionUpdate();
        service.onDestroy();
    }

    @Test
    void processorRunsOncePerProcessorVersion() {
        // The random build suffix keeps the server version strings unique to this run.
        final String build = "-" + UUID.randomUUID();
        start("900.0.0" + build);
        assertThat(_runs).hasValue(1);
        start("900.0.0" + build);
        // Neither a restart with the same version nor a higher server version runs the processor
        // again while its processor version stays 0.
        start("900.0.1" + build);
        assertThat(_runs).hasValue(1);
        // Raising the processor version from 0 to 1 makes the processor due again on the next
        // start.
        _processorVersion = 1;
        start("900.0.2" + build);
        assertThat(_runs).hasValue(2);
    }
}
