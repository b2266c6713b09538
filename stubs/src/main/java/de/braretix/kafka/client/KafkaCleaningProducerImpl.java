// Stand-in for the maker's Kafka client library (de.braretix.kafka.client).
package de.braretix.kafka.client;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.function.Function;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.metrics.KafkaMetric;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * Sends through the given producer. The consumer factory served the library's topic cleaning (tombstoning
 * compacted topics), which the program never calls; it is accepted and not used.
 */
public class KafkaCleaningProducerImpl<K, V> implements KafkaCleaningProducer<K, V> {

    private final Producer<K, V> _producer;

    public KafkaCleaningProducerImpl(final Producer<K, V> producer,
            final Function<TopicPartition, Consumer<K, V>> consumerFactory) {
        _producer = producer;
    }

    /** A string consumer reading the given partition, built from the given consumer settings. */
    public static Consumer<String, String> createStringConsumer(final TopicPartition topicPartition,
            final Properties consumerConfig) {
        final KafkaConsumer<String, String> consumer =
                new KafkaConsumer<>(consumerConfig, new StringDeserializer(), new StringDeserializer());
        consumer.assign(List.of(topicPartition));
        return consumer;
    }

    @Override
    public Future<RecordMetadata> send(final ProducerRecord<K, V> record) {
        return _producer.send(record);
    }

    @Override
    public Future<RecordMetadata> send(final ProducerRecord<K, V> record, final Callback callback) {
        return _producer.send(record, callback);
    }

    @Override
    public void flush() {
        _producer.flush();
    }

    @Override
    public List<PartitionInfo> partitionsFor(final String topic) {
        return _producer.partitionsFor(topic);
    }

    @Override
    public Map<MetricName, ? extends Metric> metrics() {
        return _producer.metrics();
    }

    @Override
    public Uuid clientInstanceId(final Duration timeout) {
        return _producer.clientInstanceId(timeout);
    }

    @Override
    public void registerMetricForSubscription(final KafkaMetric metric) {
        _producer.registerMetricForSubscription(metric);
    }

    @Override
    public void unregisterMetricFromSubscription(final KafkaMetric metric) {
        _producer.unregisterMetricFromSubscription(metric);
    }

    @Override
    public void initTransactions() {
        _producer.initTransactions();
    }

    @Override
    public void beginTransaction() {
        _producer.beginTransaction();
    }

    @Override
    public void sendOffsetsToTransaction(final Map<TopicPartition, OffsetAndMetadata> offsets,
            final ConsumerGroupMetadata groupMetadata) {
        _producer.sendOffsetsToTransaction(offsets, groupMetadata);
    }

    @Override
    public void commitTransaction() {
        _producer.commitTransaction();
    }

    @Override
    public void abortTransaction() {
        _producer.abortTransaction();
    }

    @Override
    public void close() {
        _producer.close();
    }

    @Override
    public void close(final Duration timeout) {
        _producer.close(timeout);
    }
}
