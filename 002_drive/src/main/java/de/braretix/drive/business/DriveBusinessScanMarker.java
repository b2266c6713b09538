package de.braretix.drive.business;

/**
 * Marker interface for component scanning of the business package.
 */
public interface DriveBusinessScanMarker {
}
