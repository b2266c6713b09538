/*
 * Consumes JSON conversion status messages from Kafka and records the reported state on the
 * matching file preview. Each message is parsed into a ConversionStatus, its id is looked up as a
 * preview id through FilePreviewService, and the task status is mapped by enum name onto
 * FilePreviewStatus before updateStatus is called. Messages for previews no longer present are
 * logged and dropped.
 */
package de.braretix.drive.business.kafka;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.file.FilePreviewService;
import de.braretix.drive.business.judo.judoclient.model.ConversionStatus;
import de.braretix.drive.common.file.model.FilePreviewInfoBO;
import de.braretix.drive.common.file.model.FilePreviewStatus;
import de.braretix.drive.common.file.model.PreviewId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

@Service
public class ConversionStatusConsumer {

    private static final Logger LOG = LoggerFactory.getLogger(ConversionStatusConsumer.class);

    private final FilePreviewService _filePreviewService;
    private final JsonMapper _jsonMapper;

    @Autowired
    public ConversionStatusConsumer(final FilePreviewService filePreviewService, final JsonMapper jsonMapper) {
        _filePreviewService = filePreviewService;
        _jsonMapper = jsonMapper;
    }

    /**
     * Uses the string-keyed, string-valued factory from KafkaConfiguration, whose
     * DefaultErrorHandler receives any exception thrown here.
     */
    @KafkaListener(topics = "just.documents.conversion.status",
            containerFactory = "conversionStatusListenerContainerFactory", id = "conversionStatusConsumer")
    public void listen(@Header("kafka_receivedMessageKey") final String key, @Payload final String payload) {
        final ConversionStatus conversionStatus = parseConversionStatus(payload);

        final PreviewId previewId = new PreviewId(conversionStatus.getId());
        final FilePreviewInfoBO filePreviewInfoBO = _filePreviewService
                .getPreviewInfosByPreviewId(ImmutableSet.of(previewId)).get(previewId);

        if (filePreviewInfoBO == null) {
            LOG.warn("Received update for preview ({}) that is no longer in the database.", previewId);
            return;
        }

        _filePreviewService.updateStatus(filePreviewInfoBO,
                FilePreviewStatus.valueOf(conversionStatus.getTaskStatus().toString()));
    }

    private ConversionStatus parseConversionStatus(final String payload) {
        try {
            return _jsonMapper.readValue(payload, ConversionStatus.class);
        } catch (JacksonException e) {
            // Rethrown unchecked so the failure reaches the listener container; payloads missing
            // id or taskStatus also fail here.
            throw new IllegalArgumentException("Failed to deserialize ConversionStatus payload", e);
        }
    }
}
