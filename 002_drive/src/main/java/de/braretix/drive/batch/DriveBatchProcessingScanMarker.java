/*
 * Declares an empty interface in the batch package; it has no members.
 */
package de.braretix.drive.batch;

public interface DriveBatchProcessingScanMarker {

}
