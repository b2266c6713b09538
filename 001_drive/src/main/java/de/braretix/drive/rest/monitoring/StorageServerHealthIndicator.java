/*
 * Reports file storage availability to Spring Boot's health endpoint: each check asks
 * FileStorageDAO.isAvailable and maps true to UP and false to DOWN.
 */
package de.braretix.drive.rest.monitoring;

import de.braretix.drive.filepersistence.file.FileStorageDAO;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.boot.actuate.health.AbstractHealthIndicator;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Status;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class StorageServerHealthIndicator
    extends AbstractHealthIndicator
{
    private final FileStorageDAO _fileStorageDAO;


    public StorageServerHealthIndicator(
        final FileStorageDAO fileStorageDAO)
    {
        // No custom message is passed, so when doHealthCheck throws, AbstractHealthIndicator logs
        // its default text and reports DOWN.
        super();
        _fileStorageDAO = fileStorageDAO;
    }


    @Override
    protected void doHealthCheck(final Health.Builder builder)
    {
        final Status status = _fileStorageDAO.isAvailable() ? Status.UP : Status.DOWN;
        builder.status(status);
    }
}
