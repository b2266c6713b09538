/*
 * Spring configuration that component-scans the persistence and file persistence packages, using
 * each marker class's package as a scan root.
 */
package de.braretix.drive.business.context;

import de.braretix.drive.filepersistence.DriveFilePersistenceScanMarker;
import de.braretix.drive.persistence.DrivePersistenceScanMarker;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(
    basePackageClasses = {
        DrivePersistenceScanMarker.class,
        DriveFilePersistenceScanMarker.class
    }
)
public class DrivePersistenceScanConfiguration {
}
