package de.braretix.drive.batch.file;

import de.braretix.drive.business.file.TempFileService;
import de.braretix.toolbox.clock.Clock;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Service that deletes old temporary files in order to release disk space.
 */
@Service
@ParametersAreNonnullByDefault
public class TempFileCleaner {

	private final int _maxAge;
	private final TempFileService _tempFileService;
	private final Clock _clock;

	/**
	 * Creates an instance of this service.
	 * 
	 * @param maxAge
	 *            Maximum age in seconds.
	 * @param tempFileService
	 *            Service managing the temporary files.
	 * @param clock
	 *            The clock.
	 */
	@Autowired
	public TempFileCleaner(
			final @Value("${just.drive.tmp.cleaner.maxAge:86400}") int maxAge,
			final TempFileService tempFileService, final Clock clock) {
		_maxAge = maxAge;
		_tempFileService = tempFileService;
		_clock = clock;
	}

	/**
	 * Deletes the old, temporary files. The configured {@code Cron} expressions
	 * triggers the perform.
	 */
	@Scheduled(cron = "${just.drive.tmp.cleaner.cron:0 0 2 * * *}")
	public void deleteTempFiles() {
		// The cutoff is now minus maxAge seconds. With the default 86400 (24 hours) and the
		// default run at 02:00, files older than 02:00 of the previous day are deleted.
		_tempFileService.deleteTempfilesOlderThan(_clock.now().minusSeconds(_maxAge));
	}
}
