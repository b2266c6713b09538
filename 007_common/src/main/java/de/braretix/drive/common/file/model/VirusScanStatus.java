package de.braretix.drive.common.file.model;

/**
 * ERROR, CLEAN and INFECTED describe a finished scan attempt; the other three describe none
 * finished yet.
 */
public enum VirusScanStatus {
    /**
     * the item has not been scanned yet
     */
    NOT_SCANNED,
    /**
     * the item is waiting to be scanned
     */
    QUEUED,
    /**
     * the item is being scanned
     */
    PROCESSING,
    /**
     * the scan for this item failed
     */
    ERROR,
    /**
     * the scan was successful, no virus detected
     */
    CLEAN,
    /**
     * the scan was successful, a virus was detected
     */
    INFECTED;

}
