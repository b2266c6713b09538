package de.braretix.drive.batch.publiclinks;

import de.braretix.drive.persistence.publiclinks.PublicLinkDAO;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Service that removes expired links from the database in order to keep the
 * table of public links small.
 */
@Service
@ParametersAreNonnullByDefault
public class ExpiredPublicLinkCleaner {

	private final PublicLinkDAO _publicLinkDao;

	/**
	 * Creates an instance of this service.
	 * 
	 * @param publicLinkDao
	 *            Data access object for public links.
	 */
	@Autowired
	public ExpiredPublicLinkCleaner(final PublicLinkDAO publicLinkDao) {
		_publicLinkDao = publicLinkDao;
	}

	/**
	 * Deletes expired public links. The configured {@code Cron} expressions
	 * triggers the perform.
	 */
	@Scheduled(cron = "${just.drive.publiclinks.cleaner.cron:0 0 2 * * *}")
	public void deleteTempFiles() {
		// The default cron "0 0 2 * * *" fires daily at 02:00:00. That is the same default time as
		// the temporary file cleanup.
		_publicLinkDao.deleteExpiredLinks();
	}

}
