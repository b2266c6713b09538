/*
 * Runs one consumer loop per topic: afterPropertiesSet subscribes and hands pollConsumer to a
 * repeating thread, which polls a batch, lets the subclass process it inside a database
 * transaction and commits Kafka offsets before that transaction ends. If the database commit then
 * fails, offsets are rewound to each partition's first polled record, and the error path
 * unsubscribes and resubscribes so those records can be fetched again. Callbacks queued by process
 * run only after both commits succeed. Poll and process failures keep separate counters that drive
 * a doubling back-off, and static JSON helpers let subclasses read record payloads.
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

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.PreDestroy;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.InterruptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/** Abstract class for Kafka consumer.
 *
 * @param <K>
 *          key
 * @param <V>
 *          value */
@ParametersAreNonnullByDefault
public abstract class AbstractKafkaConsumer<K, V>
	implements InitializingBean {

    /**
     * Shared by every subclass through parseJson.
     */
    protected static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Each poll blocks for at most about 100 ms waiting for records.
     */
    private static final Duration POLL_TIMEOUT = Duration.ofMillis(100);

    /**
     * pollConsumer commits offsets once this much time has passed since the last commit, even when
     * no records arrive.
     */
    private static final Duration IDLE_COMMIT_INTERVALL = Duration.ofHours(1);

    /**
     * Upper bound for the error back-off computed in sleepTime.
     */
    private static final long MAX_WAIT_ON_ERROR_MILLIS = TimeUnit.MINUTES
	    .toMillis(5);

    /**
     * First back-off delay, doubled for each further consecutive error.
     */
    private static final long WAIT_ON_ERROR_MILLIS_STEP = TimeUnit.SECONDS
	    .toMillis(1);

    private static final DateTimeFormatter ISO_DATETIME_PARSER = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    private final Logger _logger = LoggerFactory.getLogger(getClass());

    private final Consumer<K, V> _consumer;

    private final TransactionSupport _transactionSupport;

    /**
     * Kept apart from the process counter, so a successful poll does not reset the back-off for
     * repeated processing failures.
     */
    private final AtomicInteger _pollErrorCount = new AtomicInteger(0);

    private final AtomicInteger _processErrorCount = new AtomicInteger(0);

    /**
     * Starts at construction time, so the first idle commit comes about an hour after the bean is
     * created.
     */
    private volatile Instant _lastCommit = Instant.now();

    private final String _topic;

    /**
     * Stays null when no consumer is configured, which turns destroy into a no-op.
     */
    private RepeatingThread _thread;

    private final String _name;

    /** Initializes the consumer.
     *
     * @param consumer
     *          optional consumer
     * @param transactionSupport
     *          used for database operations
     * @param topicName
     *          the topic */
    public AbstractKafkaConsumer(@Nullable final Consumer<K, V> consumer,
	    final TransactionSupport transactionSupport,
	    final String topicName) {
	_topic = topicName;
	_consumer = consumer;
	_transactionSupport = transactionSupport;
	_name = "KafkaConsumer-" + topicName;
    }

    @Override
    public void afterPropertiesSet() {
	// A second call would start another thread on the same consumer.
	if (_thread != null) {
	    throw new IllegalStateException("thread is already started");
	}
	// The consumer is optional; without one nothing is subscribed and no thread runs.
	if (_consumer == null) {
	    getLog().warn("not starting thread {} because consumer is not" +
		    " configured", _name);
	    return;
	}
	subscribe();
	// When the thread finishes, wakeup is called, which in Kafka makes a blocked poll on the
	// consumer throw so it can return.
	_thread = new RepeatingThread(_name, this::pollConsumer)
		.onException(this::onException)
		.onFinish(_consumer::wakeup);
    }

    private void subscribe() {
	_consumer.subscribe(ImmutableList.of(_topic));
    }

    protected void onException(final Throwable e) {
	getLog().error("error during polling:", e);
    }

    /** Cancels the thread running {@link #pollConsumer()}. */
    @PreDestroy
    public void destroy() {
	if (_thread != null) {
	    getLog().info("shutting down thread {}", _name);
	    _thread.cancel();
	}
    }

    /** Tries to process events from Kafka and commits the offsets. */
    @VisibleForTesting
    public final void pollConsumer() {
	// Idle commit check, made before polling on every iteration.
	if (_lastCommit.plus(IDLE_COMMIT_INTERVALL).isBefore(Instant.now())) {
	    getLog().debug("Idle commit for {}", _topic);
	    commit();
	}

	final ConsumerRecords<K, V> records = poll();
	// Empty batches skip the transaction, the commit and the callbacks.
	if (records.isEmpty()) {
	    return;
	}

	Queue<Runnable> afterCommit = new LinkedList<>();
	// A one-element array so the transaction lambda can set the flag.
	boolean[] kafkaCommitted = { false };
	boolean databaseCommitted = false;
	try {
	    try {
		// Order matters: process, flush batched statements, then commit Kafka, all inside the
		// transaction, so the Kafka commit happens before the database commit.
		_transactionSupport.doInTransaction(() -> {
		    process(records,
			    r -> afterCommit.add(Preconditions.checkNotNull(r)));
		    _transactionSupport.flushBatchStatements();
		    commit();
		    kafkaCommitted[0] = true;
		});
		// Reached only if doInTransaction returned normally, meaning the database commit went
		// through.
		databaseCommitted = true;
	    } finally {
		// if the database transaction was not committed but kafka
		// was already, we need to revert this
		if (!databaseCommitted && kafkaCommitted[0])
		    revertCommit(records);
	    }
	    // Reached only without an exception, so one success resets the process back-off.
	    _processErrorCount.set(0);
	} catch (RuntimeException e) {
	    handleException("Could not process events", e, _processErrorCount);
	}
	// After a failure the queued callbacks are dropped, not retried.
	if (databaseCommitted && kafkaCommitted[0]) {
	    runQueue(afterCommit);
	}
    }

    /**
     * For each partition the offset of its first polled record is committed again; for example, a
     * batch holding offsets 10 to 14 on one partition commits 10 there.
     */
    private void revertCommit(final ConsumerRecords<K, V> records) {
	ImmutableMap.Builder<TopicPartition, OffsetAndMetadata> offsetsBuilder =
		ImmutableMap.builder();
	records.partitions().forEach(tp -> {
	    records.records(tp).stream().findFirst()
		    .ifPresent(r -> offsetsBuilder.put(tp,
			    new OffsetAndMetadata(r.offset())));
	});
	ImmutableMap<TopicPartition, OffsetAndMetadata> offsets =
		offsetsBuilder.build();
	try {
	    // A failed revert is only logged, leaving the offsets just committed by commit in place.
	    _consumer.commitSync(offsets);
	} catch (RuntimeException e) {
	    getLog().error("unable to revert offsets" + offsets, e);
	}
    }

    @Nonnull
    private ConsumerRecords<K, V> poll() {
	try {
	    ConsumerRecords<K, V> records = _consumer.poll(POLL_TIMEOUT);
	    _pollErrorCount.set(0);
	    return records;
	} catch (InterruptException interrupt) {
	    // expected when the service is stopped, so it is only logged
	    // using the WARN level
	    getLog().warn("Received interrupt exception. " +
		    "This is expected when stopping the service.");
	    // An empty result makes pollConsumer return without doing any work.
	    return ConsumerRecords.empty();
	} catch (RuntimeException e) {
	    handleException("Could not poll kafka", e, _pollErrorCount);
	    return ConsumerRecords.empty();
	}
    }

    /**
     * Unsubscribes, sleeps for the back-off delay and resubscribes; if the sleep is interrupted,
     * the flag is restored and the resubscribe still happens.
     */
    private void handleException(final String msg,
	    final Throwable throwable,
	    final AtomicInteger errorCounter) {
	getLog().error(msg, throwable);
	_consumer.unsubscribe();
	try {
	    Thread.sleep(sleepTime(errorCounter.incrementAndGet()));
	} catch (InterruptedException e) {
	    Thread.currentThread().interrupt();
	}
	subscribe();
    }

    private static long sleepTime(final int errorCount) {
	long current = WAIT_ON_ERROR_MILLIS_STEP;
	// Traced: count 1 gives 1000 ms, 2 gives 2000, 3 gives 4000, 9 gives 256000, and 10 would give
	// 512000, so 300000 is returned.
	for (int i = 1; i < errorCount; i++) {
	    current += current;
	    if (current > MAX_WAIT_ON_ERROR_MILLIS) {
		return MAX_WAIT_ON_ERROR_MILLIS;
	    }
	}
	return current;
    }

    private void runQueue(final Queue<Runnable> afterCommit) {
	// Each callback is isolated, so one failing callback does not stop the rest.
	afterCommit.stream().filter(Objects::nonNull)
		.forEach(callback -> {
		    try {
			callback.run();
		    } catch (RuntimeException e) {
			getLog().error("Could not process after commit" +
				" callback", e);
		    }
		});
    }

    private void commit() {
	// Set before commitSync, so a failing commit still postpones the next idle commit by an hour.
	_lastCommit = Instant.now();
	_consumer.commitSync();
    }

    /** Parses a JSON string.
     *
     * @param jsonString
     *          the string which should be parsed (JSON)
     * @return the parsed JSON node */
    @CheckForNull
    protected JsonNode parseJson(final String jsonString) {
	try {
	    // Malformed input is logged together with the full string, and null is returned.
	    return OBJECT_MAPPER.readTree(jsonString);
	} catch (IOException e) {
	    getLog().error("Could not parse JSON: " + jsonString, e);
	    return null;
	}
    }

    @CheckForNull
    protected static JsonNode getNode(
	    @Nullable final JsonNode json,
	    @Nullable final String key) {
	if (json == null) {
	    return null;
	} else {
	    // A null key yields the node itself, which lets the helpers below read a value node
	    // directly.
	    return key != null ? json.get(key) : json;
	}
    }

    protected static boolean parseBoolean(
	    @Nullable final JsonNode json,
	    @Nullable final String key,
	    final boolean defaultValue) {
	JsonNode node = getNode(json, key);
	// A missing key yields the default, and so does a node that asBoolean cannot read as a
	// boolean.
	return node != null ? node.asBoolean(defaultValue) : defaultValue;
    }

    @Nonnull
    protected static Optional<String> parseString(
	    @Nullable final JsonNode json,
	    @Nullable final String key) {
	JsonNode node = getNode(json, key);
	return node != null
		? Optional.fromNullable(node.asText())
		: Optional.absent();
    }

    @Nonnull
    protected static Optional<Instant> parseDate(
	    @Nullable final JsonNode json,
	    @Nullable final String key) {
	// The text must be an ISO date-time with offset; otherwise the DateTimeParseException reaches
	// the caller.
	return parseString(json, key)
		.transform(ISO_DATETIME_PARSER::parse)
		.transform(Instant::from);
    }

    @Nonnull
    protected static java.util.Optional<ItemId> parseItemId(
	    @Nullable final JsonNode json,
	    @Nullable final String key) {
	// The string is passed to ItemId.valueOf as null when the key is absent.
	return java.util.Optional.ofNullable(
		ItemId.valueOf(parseString(json, key).orNull()));
    }

    /** Parses a tenant id from a given json node.
     *
     * @param json
     *          the json
     * @param key
     *          the key of the entry containing the tenant id
     * @return the TenantId */
    @Nonnull
    protected static java.util.Optional<TenantId> parseTenantId(
	    @Nullable final JsonNode json,
	    final String key) {
	return TenantId.parse(parseString(json, key).orNull());
    }

    @Nonnull
    protected Logger getLog() {
	// The logger is named after the runtime subclass, not this abstract class.
	return _logger;
    }

    /** process the given consumer records.
     *
     * @param records
     *          the records
     * @param afterCommit
     *          allows to specifying callbacks which should be executed, after
     *          the data has been committed to the database and kafka */
    protected abstract void process(ConsumerRecords<K, V> records,
	    java.util.function.Consumer<Runnable> afterCommit);
}
