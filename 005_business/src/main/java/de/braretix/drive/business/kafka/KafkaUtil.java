package de.braretix.drive.business.kafka;

import com.google.common.base.Charsets;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.common.utils.Utils;

@ParametersAreNonnullByDefault
public final class KafkaUtil
{
	public static final String KAFKA_STRING_PRODUCER = "KAFKA_STRING_PRODUCER";

	private KafkaUtil()
	{
		// utility class
	}

	/**
	 * Calculate the partition for a given partition key from its murmur2 hash.
	 *
	 * @param value
	 * @param numerOfPartitions
	 * @return
	 */
	@Nonnull
	public static Integer partition(String value, int numerOfPartitions)
	{
		final int hash = Utils.murmur2(value.getBytes(Charsets.UTF_8));
		return partition(hash, numerOfPartitions);
	}

	@Nonnull
	public static Integer partition(int hash, int numerOfPartitions)
	{
		// The sign bit is masked so the result lies in [0, numerOfPartitions). Hash -7 becomes
		// 2147483641, which gives 1 with 4 partitions. Zero partitions throws ArithmeticException.
		final int positiveHashCode = hash & Integer.MAX_VALUE;
		return positiveHashCode % numerOfPartitions;
	}

}
