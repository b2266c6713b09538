package de.braretix.drive.content.kafka;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import de.braretix.kafka.client.RepeatingThread;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.errors.InterruptException;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * An abstract kafka consumer based on kafka-client-library.
 * Derived classes must implement process and getLog method.
 */
public abstract class AbstractKafkaConsumer<K, V> {

    private static final Duration POLL_TIMEOUT = Duration.ofMillis(100);

    private static final Duration IDLE_COMMIT_INTERVAL = Duration.ofMinutes(1);

    private static final long MAX_WAIT_ON_ERROR_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private static final long WAIT_ON_ERROR_MILLIS_STEP = TimeUnit.SECONDS.toMillis(1);

    private final Consumer<K, V> _consumer;

    /**
     * Separate counters let poll failures and processing failures back off independently. Each
     * counter resets only on its own success.
     */
    private final AtomicInteger _pollErrorCount = new AtomicInteger(0);
    private final AtomicInteger _processErrorCount = new AtomicInteger(0);

    private volatile Instant _lastCommit = Instant.now();

    private RepeatingThread _thread;

    private final String _name;
    private final String _topic;

    /**
     * constructor
     *
     * @param consumer consumer service
     * @param topic name of the topic this consumer reads from
     * @param threadIdentifier an identifier used to separate consumers for the same topic
     */
    public AbstractKafkaConsumer(final @Nullable Consumer<K, V> consumer, final String topic, final int threadIdentifier) {
        _topic = topic;
        _consumer = consumer;
        _name = "KafkaConsumer-" + topic + "-" + threadIdentifier;
    }

    /**
     * start the background thread.
     */
    @PostConstruct
    public void start() {
        if (_thread != null) {
            throw new IllegalStateException("thread is already started");
        }
        // Without a consumer no thread is created, and destroy then does nothing.
        if (_consumer == null) {
            getLog().warn("not starting thread {} because consumer is not configured", _name);
            return;
        }
        getLog().info("starting thread {}", _name);
        subscribe();
        _thread = new RepeatingThread(_name, this::pollConsumer)
            .onException(this::onException)
            .onFinish(_consumer::wakeup)
            .setPriority(getPriority());
    }

    /**
     * get the priority of the thread to start
     *
     * @return thread priority defaults to the priority of the calling thread
     */
    protected int getPriority() {
        return Thread.currentThread().getPriority();
    }

    /**
     * subscribe to configured topic
     */
    private void subscribe() {
        _consumer.subscribe(ImmutableList.of(_topic));
    }

    /**
     * exception handler for repeating thread. Overwrite this for custom handling
     *
     * @param e the exception to handle
     */
    protected void onException(final Throwable e) {
        getLog().error("error during polling:", e);
    }

    /**
     * clean up the thread
     */
    @PreDestroy
    public void destroy() {
        if (_thread != null) {
            getLog().info("shutting down thread {}", _name);
            _thread.cancel();
        }
    }

    @VisibleForTesting
    public final void pollConsumer() {
        // Commits at least once a minute even when nothing is processed. This commit is outside
        // the try below, so a failure here propagates out of pollConsumer.
        if (_lastCommit.plus(IDLE_COMMIT_INTERVAL).isBefore(Instant.now())) {
            getLog().debug("Idle commit for {}", _topic);
            commit();
        }

        final ConsumerRecords<K, V> records = poll();
        // Empty batches never commit and never reset the processing error counter. This includes
        // the empty batch returned after a poll error.
        if (records.isEmpty()) {
            return;
        }
        try {
            process(records);
            // Offsets are committed only after process succeeds, so a failed batch stays
            // uncommitted. A commitSync failure here counts as a processing error.
            commit();
            _processErrorCount.set(0);
        } catch (final StopProcessingException e) {
            handleException("Could not process events " + e.getMessage(), e,
                _processErrorCount);
        } catch (final RuntimeException e) {
            handleException("Could not process events", e,
                _processErrorCount);
        }
    }

    /**
     * poll the consumer. Log exceptions, if any occur
     *
     * @return consumer records or empty records, if any error occurs
     */
    private ConsumerRecords<K, V> poll() {
        try {
            final ConsumerRecords<K, V> records = _consumer.poll(POLL_TIMEOUT);
            _pollErrorCount.set(0);
            return records;
        } catch (final InterruptException interrupt) {
            getLog().warn("Received interrupt exception. This is expected when stopping " +
                "the service.");
        } catch (final RuntimeException e) {
            handleException("Could not poll kafka", e, _pollErrorCount);
        }
        return ConsumerRecords.empty();
    }

    private void handleException(
        final String msg,
        final Throwable throwable,
        final AtomicInteger errorCounter) {
        getLog().error(msg, throwable);
        // unsubscribe when we catch an exception
        _consumer.unsubscribe();
        // The counter is incremented before sleeping, so even the first error of a run waits one
        // second.
        try {
            Thread.sleep(sleepTime(errorCounter.incrementAndGet()));
        } catch (final InterruptedException e) {
            // keep the interrupt status of the thread
            Thread.currentThread().interrupt();
        }
        // Resubscribes even when the sleep was interrupted.
        subscribe();
    }

    /**
     * Doubles from one second for each further error: count 1 sleeps 1 s, 2 sleeps 2 s, 9 sleeps
     * 256 s, and 10 or more are capped at 300 s. Returning at the cap keeps large counts from
     * overflowing.
     */
    private static long sleepTime(final int errorCount) {
        long current = WAIT_ON_ERROR_MILLIS_STEP;
        for (int i = 1; i < errorCount; i++) {
            current += current;
            if (current > MAX_WAIT_ON_ERROR_MILLIS) {
                return MAX_WAIT_ON_ERROR_MILLIS;
            }
        }
        return current;
    }

    /**
     * commit current position in kafka topic
     */
    protected void commit() {
        // Set before commitSync, so even a failed commit delays the next idle commit by a full
        // interval.
        _lastCommit = Instant.now();
        _consumer.commitSync();
    }

    /**
     * get the used logger
     *
     * @return the log
     */
    protected abstract Logger getLog();

    /**
     * Perform actual processing of polled records.
     *
     * @param records to process
     * @throws StopProcessingException if any exceptions occurred
     */
    protected abstract void process(
        ConsumerRecords<K, V> records) throws StopProcessingException;

    /**
     * Exception indicating, that processing (polled) records raised an exception.
     * <p>
     * This exception is used to bubble processing errors to the poll layer.
     * </p>
     */
    public static class StopProcessingException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        /**
         * exception constructor
         *
         * @param msg to pass as message
         * @param e cause of the exception
         */
        public StopProcessingException(final String msg, final Throwable e) {
            super(msg, e);
        }
    }

}
