package de.braretix.permission.client.kafka;

import static org.assertj.core.api.Assertions.assertThat;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.kafka.client.KafkaCleaningProducerImpl;
import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.model.CoreApp;
import de.braretix.permission.client.model.Role;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

/**
 * Runs the permission item and role assignment producers against an embedded single-broker Kafka.
 * It checks the records they write and the offsets they hand to the offset checker. A fixed clock
 * makes the wait deadline exact, and a lambda stands in for the checker by recording its
 * arguments. After the producer closes, each topic is read back from offset 0 and compared record
 * by record as "offset key value".
 */
class PermissionKafkaProducersTest {
    /**
     * A fixed instant so the deadline passed to the checker can be compared exactly.
     */
    private static final Instant NOW = Instant.parse("2024-01-01T00:00:00Z");
    private static final UUID TENANT = UUID.fromString("6f1c1a9e-1d2b-4c3d-8e4f-5a6b7c8d9e0f");
    private static EmbeddedKafkaKraftBroker _broker;

    @BeforeAll
    static void startBroker() {
        // One broker and one partition per topic, so every offset key below ends in "-0".
        _broker = new EmbeddedKafkaKraftBroker(1, 1, PermissionItemKafkaProducer.TOPIC,
                SingleRoleAssignmentKafkaProducer.TOPIC);
        _broker.afterPropertiesSet();
    }

    @AfterAll
    static void stopBroker() {
        _broker.destroy();
    }

    @Test
    void producersSendItemsAndRoleAssignmentsAndWaitForTheirOffsets() {
        final List<Object> checked = new ArrayList<>();
        // The checker returns addAll's result, which is true because two elements are added, so
        // waitForOffsets sees success.
        final PermissionOffsetChecker checker = (offsets, deadline) -> checked.addAll(List.of(offsets, deadline));
        final Clock clock = Clock.fixed(NOW, ZoneOffset.UTC);
        try (KafkaCleaningProducer<String, String> producer = new KafkaCleaningProducerImpl<>(new KafkaProducer<>(
                Map.of(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, _broker.getBrokersAsString()), new StringSerializer(),
                new StringSerializer()), topicPartition -> null)) {
            final PermissionItemKafkaProducer items = new PermissionItemKafkaProducer(producer, checker, clock);
            final SingleRoleAssignmentKafkaProducer roles = new SingleRoleAssignmentKafkaProducer(producer, checker, clock);

            items.publishItem("SHARE,1", Optional.of(CoreApp.DRIVE.toAppId(TENANT)));
            // republish runs the given callback; here it writes a tombstone for SHARE,2.
            items.republish("SHARE", () -> items.publishDeletedItem("SHARE,2"));
            // The waiter is given only the three results in this stream. The item topic's entry is
            // still 2, the offset of SHARE,3, the third record on that topic. The role topic's
            // entry is 1, from the deletion.
            final WaitForOffsets waiter = new WaitForOffsets(Stream.of(
                    roles.addRoleReplacement(Role.read("SHARE,1"), Role.profileRole(7)),
                    roles.deleteRoleReplacement(Role.manage("SHARE,1"), Role.profileRole(7)),
                    items.publishItem("SHARE,3", Optional.empty())));

            assertThat(waiter.waitForOffsets()).isTrue();
            assertThat(checked).containsExactly(
                    Map.of("just.permission.item-0", 2L, "just.permission.roleassignment-0", 1L),
                    NOW.plus(WaitForOffsets.TIMEOUT));
            checked.clear();
            // An empty stream succeeds without calling the checker at all.
            assertThat(new WaitForOffsets(Stream.empty()).waitForOffsets()).isTrue();
            assertThat(checked).isEmpty();
        }

        assertThat(records(PermissionItemKafkaProducer.TOPIC, 3)).containsExactly(
                "0 SHARE,1 {\"parentId\":\"DRIVE," + TENANT + "\"}",
                "1 SHARE,2 null",
                "2 SHARE,3 {\"parentId\":null}");
        assertThat(records(SingleRoleAssignmentKafkaProducer.TOPIC, 2)).containsExactly(
                "0 READ@SHARE,1|PROFILE,7 {\"role\":\"READ@SHARE,1\",\"replacement\":\"PROFILE,7\"}",
                "1 MANAGE@SHARE,1|PROFILE,7 null");
    }

    private static List<String> records(final String topic, final int count) {
        // Each topic gets its own consumer group with auto-commit off, so reads start fresh from
        // the earliest offset.
        final Map<String, Object> props = KafkaTestUtils.consumerProps(_broker, "test-" + topic, false);
        try (Consumer<String, String> consumer =
                new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
            _broker.consumeFromAnEmbeddedTopic(consumer, topic);
            // getRecords waits up to ten seconds for the expected count; a shorter list makes the
            // exact-match assertion fail.
            return StreamSupport.stream(KafkaTestUtils.getRecords(consumer, Duration.ofSeconds(10), count).spliterator(), false)
                    .map(record -> record.offset() + " " + record.key() + " " + record.value())
                    .toList();
        }
    }
}
