/*
 * Consumes string records from the "tracking" topic through the AbstractKafkaConsumer base, which
 * gets a string consumer configuration and transaction support. Each record is parsed as JSON, and
 * its "target" node is logged with the record timestamp when target.type is "DRIVE". Records with
 * a null value, unparseable JSON, or a missing target or type are skipped without logging. Nothing
 * is written back, and the after-commit callback is not used.
 */
package de.braretix.drive.business.document.impl;

import com.fasterxml.jackson.databind.JsonNode;

import de.braretix.drive.business.kafka.AbstractKafkaConsumer;
import de.braretix.drive.business.kafka.KafkaConfigurationProvider;
import de.braretix.drive.persistence.transaction.TransactionSupport;

import java.util.function.Consumer;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class HolmesTrackingConsumer
		extends AbstractKafkaConsumer<String, String> {

	private static final String TRACKING = "tracking";

	static final String TOPIC_NAME = TRACKING;

	/**
	 * The logger is named after the topic rather than the class, so tracking output can be routed
	 * separately in the logging configuration.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(TRACKING);

	@Autowired
	public HolmesTrackingConsumer(
			final KafkaConfigurationProvider configurationProvider,
			final TransactionSupport transactionSupport) {
		super(
				configurationProvider
						.stringConsumer("just.drive.HolmesTrackingConsumer"),
				transactionSupport, TOPIC_NAME);
	}

	@Override
	protected Logger getLog() {
		return LOGGER;
	}

	@Override
	protected void process(final ConsumerRecords<String, String> records,
			final Consumer<Runnable> afterCommitCallbackConsumer) {
		records.forEach(this::processRecord);
	}

	private void processRecord(final ConsumerRecord<String, String> record) {
		final String recordValue = record.value();
		if (recordValue == null) {
			return;
		}
		// parseJson comes from the base class; a null result is treated as unparseable and the
		// record is dropped.
		final JsonNode parsedRecord = parseJson(recordValue);
		if (parsedRecord == null) {
			return;
		}
		final JsonNode targetNode = parsedRecord.get("target");
		if (targetNode == null) {
			return;
		}
		final JsonNode typeNode = targetNode.get("type");
		if (typeNode == null) {
			return;
		}
		// asText turns a non-text node into its text form, and the comparison with "DRIVE" is
		// case-sensitive, so "drive" is ignored.
		final String type = typeNode.asText();
		if (!"DRIVE".equals(type)) {
			return;
		}
		// The timestamp is Kafka's epoch-millisecond value, followed by the target node serialized
		// as JSON.
		LOGGER.info(record.timestamp() + ": " + targetNode.toString());
	}
}
