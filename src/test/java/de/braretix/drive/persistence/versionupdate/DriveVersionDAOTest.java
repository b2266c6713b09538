/*
 * Checks that a drive version is stored together with its update processes. One process is still
 * REQUIRED at processor version 2, and one is already COMPLETE. The test reads back the latest
 * version, the processes filtered by status, and the latest completed process per processor type.
 * It then completes the required process and sees it appear among the completed ones. Processor
 * type names get random suffixes so rows from other runs never share a key.
 */
package de.braretix.drive.persistence.versionupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.braretix.drive.common.versionupdate.model.DriveVersionBO;
import de.braretix.drive.common.versionupdate.model.DriveVersionId;
import de.braretix.drive.common.versionupdate.model.DriveVersionUpdateProcessBO;
import de.braretix.drive.common.versionupdate.model.DriveVersionUpdateProcessStatus;
import de.braretix.drive.common.versionupdate.model.UpdateProcessorType;
import de.braretix.drive.persistence.PersistenceTest;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class DriveVersionDAOTest extends PersistenceTest {

	@Autowired
	private DriveVersionDAO _driveVersionDAO;

	@Test
	void recordsVersionsAndTheirUpdateProcesses() {
		final UpdateProcessorType migration = new UpdateProcessorType("migration-" + UUID.randomUUID());
		final UpdateProcessorType reindex = new UpdateProcessorType("reindex-" + UUID.randomUUID());
		final DriveVersionId version = _driveVersionDAO.insertVersion("27.1.0", List.of(
			new DriveVersionUpdateProcessBO(migration, DriveVersionUpdateProcessStatus.REQUIRED, 2),
			new DriveVersionUpdateProcessBO(reindex, DriveVersionUpdateProcessStatus.COMPLETE, 1)));

		final DriveVersionBO latest = _driveVersionDAO.getLatestVersion();
		assertEquals(version, latest.getId());
		assertEquals("27.1.0", latest.getVersion());
		// A null status applies no filter, so both processes come back.
		assertEquals(2, _driveVersionDAO.getProcessesForVersion(version, null).size());
		final DriveVersionUpdateProcessBO required =
			_driveVersionDAO.getProcessesForVersion(version, DriveVersionUpdateProcessStatus.REQUIRED).get(0);
		assertEquals(migration, required.getProcessorType());
		assertEquals(2, required.getProcessorVersion());
		// At first only the COMPLETE reindex process has an entry in the completed map, which is
		// keyed by processor type.
		assertEquals(version, _driveVersionDAO.getLatestCompletedProcessesVersions().get(reindex).getDriveVersionId());

		// The process id comes from the read-back process, because the insert only returns the
		// version id.
		_driveVersionDAO.updateProcessStatus(required.getProcessId(), DriveVersionUpdateProcessStatus.COMPLETE);
		assertEquals(DriveVersionUpdateProcessStatus.COMPLETE,
			_driveVersionDAO.getLatestCompletedProcessesVersions().get(migration).getStatus());
	}
}
