/*
 * Runs a scheduled Spring job that has the public link DAO delete expired public links.
 */
package de.braretix.drive.batch.publiclinks;

import de.braretix.drive.persistence.publiclinks.PublicLinkDAO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class ExpiredPublicLinkCleaner {
  private final PublicLinkDAO _publicLinkDao;

  @Autowired
  public ExpiredPublicLinkCleaner(final PublicLinkDAO publicLinkDao) {
    _publicLinkDao = publicLinkDao;
  }

  /**
   * Spring cron fields start with second, minute, hour, so the default runs daily at 02:00:00
   * unless the property overrides it.
   */
  @Scheduled(cron = "${just.drive.publiclinks.cleaner.cron:0 0 2 * * *}")
  public void deleteTempFiles() {
    _publicLinkDao.deleteExpiredLinks();
  }
}
