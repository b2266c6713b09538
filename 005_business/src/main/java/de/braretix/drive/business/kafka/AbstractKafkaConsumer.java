/*
 * Base for topic consumers that poll Kafka on a RepeatingThread and process each non-empty batch
 * inside a database transaction. start subscribes and creates the thread; pollConsumer is its
 * task. Inside the transaction the subclass processes the batch, batched statements are flushed,
 * and offsets are committed last. If the database commit then fails, offsets are reset to the
 * batch start. Callbacks queued during process run only after both commits succeed. Poll and
 * processing failures each keep their own error counter, which drives an unsubscribe, exponential
 * sleep and resubscribe cycle. The static parse helpers turn JSON fields into Guava Optionals for
 * subclasses.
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
import de.braretix.drive.persistence.transaction.TransactionSupport;
import de.braretix.toolbox.concurrent.RepeatingThread;

import java.io.IOException;
import java.time.Duration;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public abstract class AbstractKafkaConsumer<K, V>
{
	protected static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
	private static final Duration POLL_TIMEOUT = Duration.ofMillis(100);

	/**
	 * When no commit has happened for this long, pollConsumer commits before polling, even if no
	 * records arrive.
	 */
	private static final org.joda.time.Duration IDLE_COMMIT_INTERVALL =
		org.joda.time.Duration.standardHours(1);

	/** maximal time to wait on error before subscribing again */
	private static final long MAX_WAIT_ON_ERROR_MILLIS = TimeUnit.MINUTES.toMillis(5);

	/**
	 * initial waiting time in milliseconds on errors, doubled for every further consecutive error
	 * until it reaches {@link #MAX_WAIT_ON_ERROR_MILLIS}
	 */
	private static final long WAIT_ON_ERROR_MILLIS_STEP = TimeUnit.SECONDS.toMillis(1);

	/**
	 * Accepts ISO-8601 date-times and keeps the offset found in the text instead of converting to
	 * the default zone.
	 */
	private static final DateTimeFormatter ISO_DATETIME_PARSER = ISODateTimeFormat.dateTimeParser()
		.withOffsetParsed();

	private final Logger _logger = LoggerFactory.getLogger(getClass());
	private final Consumer<K, V> _consumer;
	private final TransactionSupport _transactionSupport;
	/**
	 * Poll and processing failures back off independently; each counter is reset to 0 on the next
	 * success of its own kind.
	 */
	private final AtomicInteger _pollErrorCount = new AtomicInteger(0);
	private final AtomicInteger _processErrorCount = new AtomicInteger(0);
	/**
	 * Written by commit and read by the idle check in pollConsumer.
	 */
	private volatile DateTime _lastCommit = DateTime.now();
	private final String _topic;
	/** the thread polling the consumer */
	private RepeatingThread _thread;
	private final String _name;

	public AbstractKafkaConsumer(
		@Nullable Consumer<K, V> consumer, TransactionSupport transactionSupport, String topic)
	{
		_topic = topic;
		_consumer = consumer;
		_transactionSupport = transactionSupport;
		_name = "KafkaConsumer-" + topic;
	}

	private void subscribe()
	{
		_consumer.subscribe(ImmutableList.of(_topic));
	}

	protected void onException(Throwable e)
	{
		getLog().error("error during polling:", e);
	}

	@PostConstruct
	public void start()
	{
		if (_thread != null)
		{
			throw new IllegalStateException("thread is already started");
		}
		// A null consumer disables this instance instead of failing startup, so destroy then has
		// no thread to cancel.
		if (_consumer == null)
		{
			getLog().warn("not starting thread {} because consumer is not configured", _name);
			return;
		}
		subscribe();
		// The consumer is closed through onFinish when the thread finishes, not in destroy.
		_thread = new RepeatingThread(_name, this::pollConsumer).onException(this::onException)
			.onFinish(_consumer::close);
	}

	@PreDestroy
	public void destroy()
	{
		if (_thread != null)
		{
			getLog().info("shutting down thread {}", _name);
			_thread.cancel();
		}
	}

	@VisibleForTesting
	public final void pollConsumer()
	{
		if (_lastCommit.plus(IDLE_COMMIT_INTERVALL).isBeforeNow())
		{
			getLog().debug("Idle commit for {}", _topic);
			commit();
		}

		final ConsumerRecords<K, V> records = poll();
		if (records.isEmpty())
		{
			return;
		}
		Queue<Runnable> afterCommit = new LinkedList<>();
		// A one-element array because the transaction lambda must set this flag and cannot assign
		// a captured local.
		boolean[] kafkaCommitted = new boolean[] { false };
		boolean databaseCommitted = false;
		try
		{
			try
			{
				// The offset commit is the last step inside the transaction, so if process or the
				// flush throws, the offsets are not committed by this pass.
				_transactionSupport.doInTransaction((Runnable) () -> {
					process(records,
						r -> afterCommit.add(Preconditions.checkNotNull(r)));
					_transactionSupport.flushBatchStatements();
					commit();
					kafkaCommitted[0] = true;
				});
				databaseCommitted = true;
			}
			finally
			{
				// Kafka committed but the database did not, so the offsets are moved back to make
				// this batch be read again.
				if (!databaseCommitted && kafkaCommitted[0])
				{
					revertCommit(records);
				}
			}
			_processErrorCount.set(0);
		}
		catch (RuntimeException e)
		{
			handleException("Could not process events", e, _processErrorCount);
		}
		// Both flags are false after any failure, so callbacks queued for a failed batch are
		// discarded.
		if (databaseCommitted && kafkaCommitted[0])
		{
			runQueue(afterCommit);
		}
	}

	private void revertCommit(ConsumerRecords<K, V> records)
	{
		final ImmutableMap.Builder<TopicPartition, OffsetAndMetadata> offsetsBuilder =
			ImmutableMap.builder();
		// Takes the first record's offset in each partition: if partition 0 delivered offsets 40
		// to 45, offset 40 is committed and reading resumes at 40.
		records.partitions().forEach(
			tp -> records.records(tp).stream().findFirst().ifPresent(
				r -> offsetsBuilder.put(tp, new OffsetAndMetadata(r.offset()))));
		final ImmutableMap<TopicPartition, OffsetAndMetadata> offsets = offsetsBuilder.build();
		try
		{
			// reset each partition to the first record of this batch
			_consumer.commitSync(offsets);
		}
		catch (RuntimeException e)
		{
			// A failed revert is only logged; the original exception still reaches the catch in
			// pollConsumer.
			getLog().error("unable to revert offsets" + offsets, e);
		}
	}

	@Nonnull
	private ConsumerRecords<K, V> poll()
	{
		try
		{
			final ConsumerRecords<K, V> polled = _consumer.poll(POLL_TIMEOUT);
			_pollErrorCount.set(0);
			return polled;
		}
		catch (RuntimeException e)
		{
			handleException("Could not poll kafka", e, _pollErrorCount);
		}
		// On a poll failure an empty batch is returned, so pollConsumer returns without
		// processing.
		return ConsumerRecords.empty();
	}

	private void handleException(
		String msg, Throwable throwable, AtomicInteger errorCounter)
	{
		getLog().error(msg, throwable);
		// Unsubscribes for the duration of the sleep and subscribes again afterwards.
		_consumer.unsubscribe();
		try
		{
			Thread.sleep(sleepTime(errorCounter.incrementAndGet()));
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag; the consumer still resubscribes.
			Thread.currentThread().interrupt();
		}
		subscribe();
	}

	private static long sleepTime(int errorCount)
	{
		// Doubles from 1000 ms per consecutive error: count 1 gives 1000, count 3 gives 4000,
		// count 9 gives 256000, and count 10 would give 512000, so it returns the 300000 ms cap.
		// Returning early at the cap keeps the doubling from overflowing for high counts.
		long current = WAIT_ON_ERROR_MILLIS_STEP;
		for (int i = 1; i < errorCount; i++)
		{
			current += current;
			if (current > MAX_WAIT_ON_ERROR_MILLIS)
			{
				return MAX_WAIT_ON_ERROR_MILLIS;
			}
		}

		return current;
	}

	private void runQueue(Queue<Runnable> queue)
	{
		// Each callback runs in its own try, so one failing callback is logged and the rest still
		// run.
		queue
			.stream()
			.filter(Objects::nonNull)
			.forEach(
				callback -> {
					try
					{
						callback.run();
					}
					catch (RuntimeException e)
					{
						getLog().error("Could not process after commit callback", e);

					}
				});
	}

	private void commit()
	{
		// The timestamp is set before commitSync, so a failed commit still restarts the idle
		// interval.
		_lastCommit = DateTime.now();
		_consumer.commitSync();
	}

	/**
	 * Convenience method for Json parsing
	 *
	 * @param jsonString
	 * @return The {@link JsonNode} representation of the jsonString. If parsing fails, null is
	 *    returned.
	 */
	@CheckForNull
	protected JsonNode parseJson(String jsonString)
	{
		try
		{
			// Only IOException is caught; the failure is logged with the raw input and null is
			// returned.
			return OBJECT_MAPPER.readTree(jsonString);
		}
		catch (final IOException e)
		{
			getLog().error("Could not parse JSON: " + jsonString, e);
			return null;
		}
	}

	@CheckForNull
	protected static JsonNode getNode(@Nullable JsonNode json, @Nullable String key)
	{
		if (json == null)
		{
			return null;
		}
		// A null key returns the given node itself rather than a child.
		return key != null ? json.get(key) : json;
	}

	protected static boolean parseBoolean(
		@Nullable JsonNode json, @Nullable String key, boolean defaultValue)
	{
		JsonNode node = getNode(json, key);
		// A missing key gives defaultValue; otherwise Jackson's asBoolean conversion falls back to
		// the same default.
		return node != null ? node.asBoolean(defaultValue) : defaultValue;
	}

	@Nonnull
	protected static Optional<String> parseString(@Nullable JsonNode json, @Nullable String key)
	{
		JsonNode node = getNode(json, key);
		return node != null ? Optional.fromNullable(node.asText()) : Optional.absent();
	}

	@Nonnull
	protected static Optional<DateTime> parseDate(@Nullable JsonNode json, @Nullable String key)
	{
		// An absent field stays absent; a present string that is not ISO-8601 makes parseDateTime
		// throw.
		return parseString(json, key).transform(ISO_DATETIME_PARSER::parseDateTime);
	}

	@Nonnull
	protected static Optional<ItemId> parseItemId(@Nullable JsonNode json, @Nullable String key)
	{
		// Absent both when the field is missing and when ItemId.valueOf returns null for its text.
		return Optional.fromNullable(ItemId.valueOf(parseString(json, key).orNull()));
	}

	@Nonnull
	protected Logger getLog()
	{
		return _logger;
	}

	/**
	 * Implement the handling of the new records.
	 *
	 * <ul>
	 * <li>This method is run inside of a transaction</li>
	 * <li>The kafka commit happens shortly after calling this method. *Do not* modify {@code records}</li>
	 * <li>
	 * Anything passed to {@code afterCommitCallbackConsumer} is run after
	 * the transaction and the kafka commit succeeded. If either fails,
	 * the callbacks are not run.
	 * </li>
	 * </ul>
	 *
	 * @param records
	 * @param afterCommitCallbackConsumer
	 */
	protected abstract void process(
		ConsumerRecords<K, V> records, java.util.function.Consumer<Runnable> afterCommitCallbackConsumer);

}
