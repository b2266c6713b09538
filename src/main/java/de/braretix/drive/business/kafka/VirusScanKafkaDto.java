package de.braretix.drive.business.kafka;

/**
 * Request on {@code just.virus.scan}: the stored file to scan and the URL the scanner reads it from.
 */
public record VirusScanKafkaDto(String storageId, String fileUrl) {
}
