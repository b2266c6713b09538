package de.braretix.permission.client.kafka;

import com.google.common.util.concurrent.Futures;

import de.braretix.permission.client.PermissionOffsetChecker;

import java.time.Clock;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;

/**
 * Records sent to the permission service's topics. {@link #waitForOffsets()} blocks until the permission service
 * has read them, so that its answers include them.
 */
@ParametersAreNonnullByDefault
public final class WaitForOffsets {
    static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final List<Future<RecordMetadata>> _sent;
    private final PermissionOffsetChecker _offsetChecker;
    private final Clock _clock;

    WaitForOffsets(final List<Future<RecordMetadata>> sent, final PermissionOffsetChecker offsetChecker,
            final Clock clock) {
        _sent = sent;
        _offsetChecker = offsetChecker;
        _clock = clock;
    }

    /**
     * Joins the given waiters into one.
     */
    public WaitForOffsets(final Stream<WaitForOffsets> waiters) {
        final List<WaitForOffsets> all = waiters.collect(Collectors.toList());
        _sent = all.stream().flatMap(waiter -> waiter._sent.stream()).collect(Collectors.toList());
        _offsetChecker = all.isEmpty() ? (offsets, deadline) -> true : all.get(0)._offsetChecker;
        _clock = all.isEmpty() ? Clock.systemUTC() : all.get(0)._clock;
    }

    /**
     * Waits (at most {@link #TIMEOUT}) until the permission service has read the records, i.e. the highest offset
     * per topic partition ("topic-partition" as key).
     *
     * @return whether it has read them in time
     */
    public boolean waitForOffsets() {
        final Map<String, Long> offsets = new HashMap<>();
        for (final Future<RecordMetadata> sent : _sent) {
            final RecordMetadata metadata = Futures.getUnchecked(sent);
            offsets.merge(new TopicPartition(metadata.topic(), metadata.partition()).toString(), metadata.offset(),
                    Math::max);
        }
        return _offsetChecker.waitForOffsets(offsets, _clock.instant().plus(TIMEOUT));
    }
}
