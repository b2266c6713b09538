package de.braretix.drive.content.monitoring;

import de.braretix.drive.filepersistence.file.FileStorageDAO;

import org.springframework.boot.health.contributor.AbstractHealthIndicator;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.Status;
import org.springframework.stereotype.Service;

/**
 * Health indicator checking health of the storage server against Spring actuator
 */
@Service
public class StorageServerHealthIndicator extends AbstractHealthIndicator {

    private final FileStorageDAO _fileStorageDAO;

    /**
     * Constructor to set dependencies
     *
     * @param fileStorageDAO to check health for
     */
    public StorageServerHealthIndicator(final FileStorageDAO fileStorageDAO) {
        _fileStorageDAO = fileStorageDAO;
    }

    @Override
    protected void doHealthCheck(final Health.Builder builder) {
        // Only isAvailable decides between UP and DOWN, and no details are added. An exception
        // thrown here is reported as DOWN by AbstractHealthIndicator.
        final var status = _fileStorageDAO.isAvailable() ? Status.UP : Status.DOWN;
        builder.status(status);
    }

}
