/*
 * Publishes permission items as records keyed by item id on one Kafka topic, through
 * KafkaCleaningProducer. A present item becomes JSON naming its parent, and a deleted item becomes
 * a null value. Each send returns a WaitForOffsets holding the send future, the offset checker and
 * the clock, so a caller can block until the permission service has read that record. republish
 * runs a caller-supplied loop of publishes and then flushes.
 */
package de.braretix.permission.client.kafka;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.permission.client.PermissionOffsetChecker;

import java.time.Clock;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.json.JsonMapper;

/**
 * Sends items to the compacted topic {@value #TOPIC}: key the item id, value {@code {"parentId": "..."}} (null
 * when the item has no parent), or no value (a tombstone) when the item was deleted.
 */
@ParametersAreNonnullByDefault
public class PermissionItemKafkaProducer implements PermissionItemProducer {
    static final String TOPIC = "just.permission.item";
    private static final Logger LOG = LoggerFactory.getLogger(PermissionItemKafkaProducer.class);

    private final KafkaCleaningProducer<String, String> _producer;
    private final PermissionOffsetChecker _offsetChecker;
    private final Clock _clock;

    public PermissionItemKafkaProducer(final KafkaCleaningProducer<String, String> producer,
            final PermissionOffsetChecker offsetChecker, final Clock clock) {
        _producer = producer;
        _offsetChecker = offsetChecker;
        _clock = clock;
    }

    @Override
    public WaitForOffsets publishItem(final String itemId, final Optional<String> parentId) {
        // singletonMap accepts a null value, so an item without a parent is written as
        // {"parentId":null} instead of the field being dropped.
        return send(itemId,
                JsonMapper.shared().writeValueAsString(Collections.singletonMap("parentId", parentId.orElse(null))));
    }

    @Override
    public WaitForOffsets publishDeletedItem(final String itemId) {
        return send(itemId, null);
    }

    @Override
    public void republish(final String itemType, final Runnable publishAll) {
        LOG.info("Republishing all {} items to {}", itemType, TOPIC);
        publishAll.run();
        // Flushes after publishAll, so every record the loop queued has been sent when republish
        // returns.
        _producer.flush();
    }

    private WaitForOffsets send(final String itemId, @Nullable final String value) {
        return new WaitForOffsets(List.of(_producer.send(new ProducerRecord<>(TOPIC, itemId, value))), _offsetChecker,
                _clock);
    }
}
