/*
 * Spring health check for file storage: it reports UP when FileStorageDAO.isAvailable returns true
 * and DOWN otherwise. Being a Service bean, it is picked up by the health endpoint;
 * AbstractHealthIndicator turns an exception from the check into DOWN.
 */
package de.braretix.drive.rest.monitoring;

import de.braretix.drive.filepersistence.file.FileStorageDAO;

import org.springframework.boot.health.contributor.AbstractHealthIndicator;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.Status;
import org.springframework.stereotype.Service;

@Service
public class StorageServerHealthIndicator extends AbstractHealthIndicator {

  private final FileStorageDAO _fileStorageDAO;

  public StorageServerHealthIndicator(final FileStorageDAO fileStorageDAO) {
    _fileStorageDAO = fileStorageDAO;
  }

  @Override
  protected void doHealthCheck(final Health.Builder builder) {
    final Status status = _fileStorageDAO.isAvailable() ? Status.UP : Status.DOWN;
    builder.status(status);
  }

}
