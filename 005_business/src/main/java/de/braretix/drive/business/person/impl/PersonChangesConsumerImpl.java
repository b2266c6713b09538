/*
 * Reads JSON person records from a Kafka topic and passes each one to savePerson. The public
 * constructor gets a string consumer with a fixed group id from the configuration provider. That
 * consumer is null when Kafka is not configured, and it is handed to the base class together with
 * the topic and transaction support. Records whose value does not parse to a JSON object are
 * skipped.
 */
package de.braretix.drive.business.person.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.annotations.VisibleForTesting;

import de.braretix.drive.business.kafka.AbstractKafkaConsumer;
import de.braretix.drive.business.kafka.KafkaConfigurationProvider;
import de.braretix.drive.business.person.PersonModificationService;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.transaction.TransactionSupport;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Consumes person updates from Kafka and
 * persists them with
 * {@link PersonModificationService#savePerson}.
 */
@Service
@ParametersAreNonnullByDefault
public class PersonChangesConsumerImpl
    extends AbstractKafkaConsumer<String, String>
{
  /**
   * The topic passed to the base class consumer.
   */
  private static final String TOPIC_NAME = "just.persons";

  private final PersonModificationService _personModificationService;

  @Autowired
  public PersonChangesConsumerImpl(
      final KafkaConfigurationProvider kafkaConfigurationProvider,
      final PersonModificationService personModificationService,
      final TransactionSupport transactionSupport)
  {
    // The group id fixes which committed offsets this consumer resumes from. A new group id starts
    // at the earliest offset, because auto.offset.reset is set to earliest.
    this(
        kafkaConfigurationProvider
            .stringConsumer("just.drive.PersonChangesConsumer.v2"),
        personModificationService,
        transactionSupport);
  }

  @VisibleForTesting
  PersonChangesConsumerImpl(
      @Nullable final Consumer<String, String> consumer,
      final PersonModificationService personModificationService,
      final TransactionSupport transactionSupport)
  {
    super(consumer, transactionSupport, TOPIC_NAME);
    _personModificationService = personModificationService;
  }

  @Override
  protected void process(
      final ConsumerRecords<String, String> records,
      final java.util.function.Consumer<Runnable> afterCommitCallbackConsumer)
  {

    for (final ConsumerRecord<String, String> record : records) {
      // parseJson comes from the base class, and a null result skips the record.
      final JsonNode value = parseJson(record.value());
      if (value != null && value.isObject()) {
        // findPath searches the whole tree and takes the first field with each name, not just the
        // top level. A missing or non-numeric id makes Long.parseLong throw, for example "" from a
        // missing id. Missing text fields become "", and missing flags become false.
        _personModificationService.savePerson(
            new PersonId(Long.parseLong(value.findPath("id").asText())),
            value.findPath("email").asText(""),
            value.findPath("fullName").asText(""),
            value.findPath("firstName").asText(""),
            value.findPath("lastName").asText(""),
            value.findPath("imageUrl").asText(""),
            value.findPath("profileHash").asText(""),
            value.findPath("active").asBoolean(),
            value.findPath("blocked").asBoolean(),
            value.findPath("deleted").asBoolean());
      }

    }
  }
}
