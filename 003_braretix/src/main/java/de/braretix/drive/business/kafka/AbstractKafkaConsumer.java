/*
 * Base class for a single-topic Kafka consumer that runs its own polling thread and ties offset
 * commits to a database transaction. Once Spring has set its properties, it subscribes and builds
 * a RepeatingThread whose body is pollConsumer. Each pollConsumer call polls one batch and lets
 * the subclass's process handle it inside a transaction. The Kafka offsets are committed before
 * that transaction ends, and the subclass's after-commit callbacks run only once both commits have
 * succeeded. Poll and processing failures unsubscribe, wait with a doubling backoff and
 * resubscribe. Static JSON helpers let subclasses read fields from record values.
 */
package de.braretix.drive.business.kafka;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.persistence.transaction.TransactionSupport;
import de.braretix.kafka.client.RepeatingThread;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.InterruptException;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * <p>Class to work on Kafka topics.</p>
 */
public abstract class AbstractKafkaConsumer<K, V> implements InitializingBean {

    protected static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Upper bound for how long one poll blocks waiting for records before it returns an empty
     * batch.
     */
    private static final Duration POLL_TIMEOUT = Duration.ofMillis(100);

    /**
     * When no commit has happened for this long, pollConsumer commits the current position even if
     * no new records arrive.
     */
    private static final Duration IDLE_COMMIT_INTERVALL = Duration.ofHours(1);

    /**
     * Backoff starts at the one-second step, doubles with each consecutive failure and never
     * exceeds five minutes; see sleepTime.
     */
    private static final long MAX_WAIT_ON_ERROR_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private static final long WAIT_ON_ERROR_MILLIS_STEP = TimeUnit.SECONDS.toMillis(1);

    private static final DateTimeFormatter ISO_DATETIME_PARSER = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    private final Logger _logger;

    private final TransactionSupport _transactionSupport;

    /**
     * Consecutive-failure counts for polling and for processing are kept apart, so each drives its
     * own backoff; each is reset to zero after its step succeeds.
     */
    private final AtomicInteger _pollErrorCount = new AtomicInteger(0);

    private final AtomicInteger _processErrorCount = new AtomicInteger(0);

    /**
     * Null when Kafka is not configured, in which case afterPropertiesSet starts no thread;
     * pollConsumer and the methods it calls need this to be non-null.
     */
    private final @Nullable Consumer<K, V> _consumer;

    /**
     * Volatile so that a write from one thread is visible to others; every commit updates it and
     * the idle-commit check reads it.
     */
    private volatile Instant _lastCommit = Instant.now();

    private final String _topic;

    private @Nullable RepeatingThread _thread;

    private final String _name;

    public AbstractKafkaConsumer(
        final @Nullable Consumer<K, V> consumer,
        final TransactionSupport transactionSupport,
        final String topic
    ) {
        // getClass() is evaluated at runtime, so the logger is named after the concrete subclass.
        _logger = LoggerFactory.getLogger(getClass());
        _topic = topic;
        _consumer = consumer;
        _transactionSupport = transactionSupport;
        // For example, topic "orders" gives "KafkaConsumer-orders", which is used as the thread
        // name and in log messages.
        _name = "KafkaConsumer-" + topic;
    }

    @Override
    public void afterPropertiesSet() {
        // Guards against a second start, which would subscribe again and create a second polling
        // thread.
        if (_thread != null) {
            throw new IllegalStateException("thread is already started");
        }

        if (_consumer == null) {
            getLog().warn("not starting thread {} because consumer is not configured", _name);
            return;
        }
        // Subscribing before the thread is built means the first poll already has a subscription.
        subscribe();

        _thread = new RepeatingThread(
            _name,
            this::pollConsumer
        )
            .onException(this::onException)
            .onFinish(_consumer::wakeup);
    }

    private void subscribe() {
        _consumer.subscribe(ImmutableList.of(_topic));
    }

    protected void onException(final Throwable e) {
        getLog().error("error during polling:", e);
    }

    @PreDestroy
    public void destroy() {
        if (_thread != null) {
            getLog().info("shutting down thread {}", _name);
            _thread.cancel();
        }
    }

    @VisibleForTesting
    public final void pollConsumer() {
        // Idle commit: for example, a last commit at 10:00 plus one hour is before a current time
        // of 11:05, so the position is committed again.
        if (_lastCommit.plus(IDLE_COMMIT_INTERVALL).isBefore(Instant.now())) {
            getLog().debug("Idle commit for {}", _topic);
            commit();
        }

        var records = poll();
        if (records.isEmpty()) {
            return;
        }
        var afterCommit = new LinkedList<Runnable>();
        // A one-element array is used because the lambda can only capture effectively final
        // locals; it records that commitSync inside the transaction returned.
        var kafkaCommitted = new boolean[] { false };
        var databaseCommitted = false;
        try {
            try {
                // Inside the transaction the order is subclass processing, then
                // flushBatchStatements, then the Kafka commit, so an exception in either of the
                // first two leaves the offsets uncommitted.
                _transactionSupport.doInTransaction(() -> {
                    process(records, r -> afterCommit.add(Preconditions.checkNotNull(r)));
                    _transactionSupport.flushBatchStatements();
                    commit();
                    kafkaCommitted[0] = true;
                });
                databaseCommitted = true;
            }
            finally {
                // The offsets were committed but the transaction did not complete (for example,
                // its commit threw), so the offsets are moved back to the start of this batch so
                // that it is read again.
                if (!databaseCommitted && kafkaCommitted[0]) {
                    revertCommit(records);
                }
            }
            _processErrorCount.set(0);
        }
        catch (RuntimeException e) {
            // The batch's after-commit callbacks are discarded; the consumer then unsubscribes,
            // waits out the backoff and resubscribes.
            handleException("Could not process events", e, _processErrorCount);
        }

        // Callbacks run outside the transaction and only after both commits, so their effects
        // never come before committed data.
        if (databaseCommitted && kafkaCommitted[0]) {
            runQueue(afterCommit);
        }
    }

    /**
     * Commits, for each partition in the batch, the offset of that partition's first record,
     * making it the next record read. For example, a batch holding offsets 40 to 59 of one
     * partition commits 40. A failure here is only logged.
     */
    private void revertCommit(final ConsumerRecords<K, V> records) {
        var offsetsBuilder = ImmutableMap.<TopicPartition, OffsetAndMetadata>builder();
        records.partitions()
            .forEach(tp ->
                records
                    .records(tp)
                    .stream()
                    .findFirst()
                    .ifPresent(r ->
                        offsetsBuilder.put(tp, new OffsetAndMetadata(r.offset()))
                    )
            );
        var offsets = offsetsBuilder.build();
        try {
            _consumer.commitSync(offsets);
        }
        catch (RuntimeException e) {
            getLog().error("unable to revert offsets" + offsets, e);
        }
    }

    private ConsumerRecords<K, V> poll() {
        try {
            var records = _consumer.poll(POLL_TIMEOUT);

            _pollErrorCount.set(0);

            return records;
        }
        catch (InterruptException interrupt) {
            // Shutdown interrupts arrive here; the method returns an empty batch without a backoff
            // or a resubscribe.
            getLog().warn("Received interrupt exception. This is expected when stopping the service.");
            return ConsumerRecords.empty();
        }
        catch (RuntimeException e) {
            handleException("Could not poll kafka", e, _pollErrorCount);
            return ConsumerRecords.empty();
        }
    }

    /**
     * Shared by polling and processing. Unsubscribing drops the assignment, so after the pause the
     * consumer rejoins and resumes from the committed offsets rather than from its in-memory
     * position.
     */
    private void handleException(
        final String msg,
        final Throwable throwable,
        final AtomicInteger errorCounter
    ) {
        getLog().error(msg, throwable);

        _consumer.unsubscribe();
        try {
            Thread.sleep(sleepTime(errorCounter.incrementAndGet()));
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag so the owning thread can see it; the consumer still
            // resubscribes.
            Thread.currentThread().interrupt();
        }
        subscribe();
    }

    /**
     * Doubles the one-second step once per failure after the first: a count of 1 gives 1 s, 3
     * gives 4 s and 9 gives 256 s. From a count of 10 the doubling reaches 512 s, which is above
     * the limit, so the method returns 300 s.
     */
    private static long sleepTime(final int errorCount) {
        var current = WAIT_ON_ERROR_MILLIS_STEP;
        for (var i = 1; i < errorCount; i++) {
            current = current + current;
            if (current > MAX_WAIT_ON_ERROR_MILLIS) {
                return MAX_WAIT_ON_ERROR_MILLIS;
            }
        }
        return current;
    }

    /**
     * Each callback runs in its own try block, so one failing callback is logged and the remaining
     * ones still run.
     */
    private void runQueue(final Queue<Runnable> queue) {
        queue
            .stream()
            .filter(Objects::nonNull)
            .forEach(callback -> {
                try {
                    callback.run();
                }
                catch (RuntimeException e) {
                    getLog().error("Could not process after commit callback", e);
                }
            });
    }

    /**
     * commitSync without arguments commits the positions after the records returned by the last
     * poll. _lastCommit is set first, even if the commit then throws.
     */
    private void commit() {
        _lastCommit = Instant.now();
        _consumer.commitSync();
    }

    /**
     * Called with a non-empty batch inside the database transaction. The subclass registers
     * non-null callbacks through afterCommit, and these run only after both the database and the
     * Kafka commits succeed.
     */
    protected abstract void process(
        final ConsumerRecords<K, V> records,
        final java.util.function.Consumer<Runnable> afterCommit
    );

    /**
     * Parses string to Json node. Returns null if an error occurs.
     * @param jsonString The json string.
     * @return The json node if string is correct, null otherwise.
     */
    protected @Nullable JsonNode parseJson(final String jsonString) {
        try {
            return OBJECT_MAPPER.readTree(jsonString);
        }
        catch (IOException e) {
            // The whole input string is written to the error log.
            getLog().error("Could not parse JSON: " + jsonString, e);
            return null;
        }
    }

    /**
     * Returns key node. If the key is null the json node is returned as it is.
     * @param json The json node.
     * @param key The key.
     * @return key node if exists, {@code null} otherwise.
     */
    protected static @Nullable JsonNode getNode(final @Nullable JsonNode json, final @Nullable String key) {
        if (json == null) {
            return null;
        }
        // A null key returns the given node itself; otherwise Jackson's get returns null for a
        // missing field.
        return key != null ? json.get(key) : json;
    }

    /**
     * Returns asBoolean() of the json node if it exists.
     * @param json The json node.
     * @param key The key.
     * @param defaultValue The default value used when either key or node is null.
     * @return Value if node exists, {@code defaultValue} otherwise
     */
    protected static boolean parseBoolean(
        final @Nullable JsonNode json,
        final @Nullable String key,
        final boolean defaultValue
    ) {
        var node = getNode(json, key);
        // asBoolean converts text and numbers where Jackson can, and falls back to defaultValue
        // otherwise.
        return node != null ? node.asBoolean(defaultValue) : defaultValue;
    }

    /**
     * Returns string value of the json node if it exists.
     * @param json The json node.
     * @param key The key.
     * @return Value if node exists, {@code Optional.absent()} otherwise
     */
    protected static Optional<String> parseString(
        final @Nullable JsonNode json,
        final @Nullable String key
    ) {
        var node = getNode(json, key);
        return node != null ? Optional.fromNullable(node.asText()) : Optional.absent();
    }

    /**
     * Returns date value of the json node if it exists.
     * @param json The json node.
     * @param key The key.
     * @return Value if node exists, {@code Optional.absent()} otherwise
     */
    protected static Optional<Instant> parseDate(
        final @Nullable JsonNode json,
        final @Nullable String key
    ) {
        // The text must carry an offset such as +02:00. A text that cannot be parsed throws
        // DateTimeParseException instead of giving an absent value.
        var string = parseString(json, key);
        return string
            .transform(ISO_DATETIME_PARSER::parse)
            .transform(Instant::from);
    }

    /**
     * Returns item id of the json node if it exists.
     * @param json The json node.
     * @param key The key.
     * @return Value if node exists, {@code Optional.empty()} otherwise
     */
    protected static java.util.Optional<ItemId> parseItemId(
        final @Nullable JsonNode json,
        final @Nullable String key
    ) {
        // A missing field passes null to ItemId.valueOf; the result is empty only if valueOf
        // returns null.
        return java.util.Optional.ofNullable(
            ItemId.valueOf(
                parseString(json, key).orNull()
            )
        );
    }

    /**
     * parse tenant id.
     */
    protected static java.util.Optional<TenantId> parseTenantId(final @Nullable JsonNode json) {
        // Reads the fixed top-level field "tenantId"; a missing field passes null to
        // TenantId.parse.
        return TenantId.parse(parseString(json, "tenantId").orNull());
    }

    protected Logger getLog() {
        return _logger;
    }

}
