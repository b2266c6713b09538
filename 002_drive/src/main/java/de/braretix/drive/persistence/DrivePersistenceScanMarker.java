package de.braretix.drive.persistence;

/**
 * marker interface used to trigger component scanning
 */
public interface DrivePersistenceScanMarker {
}
