package de.braretix.drive.business.kafka;

import de.braretix.drive.common.file.model.VirusScanStatus;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * Result on {@code just.virus.scan.results} (keyed by the storage id of the scanned file).
 */
public record VirusScanResultKafkaDto(VirusScanStatus virusScanStatus, @Nullable String virusSignatureCode,
        @Nullable Instant scanDate) {
}
