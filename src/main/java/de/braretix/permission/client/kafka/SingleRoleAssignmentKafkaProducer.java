/*
 * Publishes role replacements as keyed records on one Kafka topic. Adding writes JSON with both
 * role strings, and deleting writes a null value under the same key. Because the key joins both
 * roles, each role/replacement pair has its own key, and on a compacted topic only the latest
 * record per pair remains. Each send returns a WaitForOffsets, so callers can wait until the
 * permission service has read the record.
 */
package de.braretix.permission.client.kafka;

import com.google.common.collect.ImmutableMap;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.model.Role;

import java.time.Clock;
import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.json.JsonMapper;

/**
 * Sends role assignments to the compacted topic {@value #TOPIC}: key {@code <role>|<replacement>}, value
 * {@code {"role": "...", "replacement": "..."}}, or no value (a tombstone) when the assignment was deleted.
 */
@ParametersAreNonnullByDefault
public class SingleRoleAssignmentKafkaProducer implements SingleRoleAssignmentProducer {
    static final String TOPIC = "just.permission.roleassignment";
    private static final Logger LOG = LoggerFactory.getLogger(SingleRoleAssignmentKafkaProducer.class);

    private final KafkaCleaningProducer<String, String> _producer;
    private final PermissionOffsetChecker _offsetChecker;
    private final Clock _clock;

    public SingleRoleAssignmentKafkaProducer(final KafkaCleaningProducer<String, String> producer,
            final PermissionOffsetChecker offsetChecker, final Clock clock) {
        _producer = producer;
        _offsetChecker = offsetChecker;
        _clock = clock;
    }

    @Override
    public WaitForOffsets addRoleReplacement(final Role role, final Role replacement) {
        // ImmutableMap.of throws NullPointerException on a null value, so asString must return
        // non-null for both roles.
        return send(role, replacement, JsonMapper.shared().writeValueAsString(
                ImmutableMap.of("role", role.asString(), "replacement", replacement.asString())));
    }

    @Override
    public WaitForOffsets deleteRoleReplacement(final Role role, final Role replacement) {
        return send(role, replacement, null);
    }

    @Override
    public void republishForAllItemRoles(final String itemType, final Runnable publishAll) {
        LOG.info("Republishing the role assignments of all {} item roles to {}", itemType, TOPIC);
        publishAll.run();
        // Flushes after publishAll, so all records of the republish loop are sent before this
        // returns.
        _producer.flush();
    }

    private WaitForOffsets send(final Role role, final Role replacement, @Nullable final String value) {
        // Example: if the roles' strings are "A" and "B", the key is "A|B". Add and delete of the
        // same pair share this key, so on compaction a delete supersedes the earlier add.
        final String key = role.asString() + "|" + replacement.asString();
        return new WaitForOffsets(List.of(_producer.send(new ProducerRecord<>(TOPIC, key, value))), _offsetChecker,
                _clock);
    }
}
