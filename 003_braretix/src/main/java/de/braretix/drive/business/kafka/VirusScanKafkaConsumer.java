/*
 * Receives virus scan results through a Spring Kafka listener on the just.virus.scan.results topic
 * and passes each one to VirusScannerService. The record key arrives as a StorageId, and the JSON
 * value is read into VirusScanResultKafkaDto. The key and the DTO's status, signature code and
 * scan date are then combined into a VirusScanBo.
 */
package de.braretix.drive.business.kafka;

import de.braretix.drive.business.file.VirusScannerService;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.file.model.VirusScanBo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.support.KafkaHeaders;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

/**
 * virus scan service to handle virus scan results from kafka.
 */
@Service
public class VirusScanKafkaConsumer {

    /**
     * Public so the listener annotation and other classes can refer to the same topic name.
     */
    public static final String JUST_VIRUS_SCAN_RESULTS_TOPIC = "just.virus.scan.results";

    /**
     * A Jackson 3 JsonMapper is immutable once built, so one instance is shared by all calls.
     */
    private static final JsonMapper OBJECT_MAPPER = JsonMapper.builder().build();

    private static final Logger LOG = LoggerFactory.getLogger(VirusScanKafkaConsumer.class);

    private final VirusScannerService _virusScannerService;

    @Autowired
    VirusScanKafkaConsumer(final VirusScannerService virusScannerService) {
        _virusScannerService = virusScannerService;
    }

    /**
     * virus scan results listener.
     */
    @KafkaListener(
        id = "just.virus.scan.resultConsumer",
        topics = JUST_VIRUS_SCAN_RESULTS_TOPIC,
        containerFactory = "virusScanResultListenerContainerFactory"
    )
    public void listen(
        @Header(KafkaHeaders.RECEIVED_KEY) final StorageId storageId,
        @Payload final String json
    ) {
        try {
            // Jackson exceptions from the parse are caught below; exceptions thrown by
            // handleVirusScanResult are not caught here.
            var virusScanResult = OBJECT_MAPPER.readValue(json, VirusScanResultKafkaDto.class);
            _virusScannerService.handleVirusScanResult(new VirusScanBo(
                storageId,
                virusScanResult.virusScanStatus(),
                virusScanResult.virusSignatureCode(),
                virusScanResult.scanDate()
            ));
        }
        catch (JacksonException e) {
            // A malformed payload is logged and the method returns normally, so no exception
            // reaches the listener container for that record.
            LOG.error("error while reading payload JSON string", e);
        }
    }
}
