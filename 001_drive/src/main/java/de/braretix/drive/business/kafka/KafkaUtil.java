package de.braretix.drive.business.kafka;

import com.google.common.base.Charsets;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.common.utils.Utils;

/** Utility functions for Kafka. */
@ParametersAreNonnullByDefault
public final class KafkaUtil {

    public static final String KAFKA_STRING_PRODUCER = "KAFKA_STRING_PRODUCER";

    private KafkaUtil() {}

    /** Partitions and keys according to the algorithm used in kafka.
     *
     * @param value
     *          the value, which will be hashed according to the kafka
     *          partitioning algorithm
     * @param numerOfPartitions
     *          the number of partitions
     * @return the partition index */
    @Nonnull
    public static Integer partition(final String value,
	    final int numerOfPartitions) {
	// Hashes the UTF-8 bytes with murmur2, as Kafka's default partitioner does for a key
	// serialized as a UTF-8 string.
	return partition(Utils.murmur2(value.getBytes(Charsets.UTF_8)),
		numerOfPartitions);
    }

    /** Partition a value, which already has been converted into a hash.
     *
     * @param hash
     *          the hash of some element which should be stored inside the kafka
     *          topic
     * @param numerOfPartitions
     *          the number of partitions for the topic
     * @return the partition index */
    @Nonnull
    public static Integer partition(final int hash,
	    final int numerOfPartitions) {
	// Masking the sign bit keeps every hash non-negative, where Math.abs(Integer.MIN_VALUE) stays
	// negative. Example: -1 gives 2147483647, and % 3 gives 1. Zero partitions throws
	// ArithmeticException.
	int positiveHashCode = hash & 0x7fffffff;
	return positiveHashCode % numerOfPartitions;
    }
}
