package de.braretix.drive.filepersistence;

/**
 * Marker interface for base package scanning of the file persistence module.
 */
public interface DriveFilePersistenceScanMarker {
}
