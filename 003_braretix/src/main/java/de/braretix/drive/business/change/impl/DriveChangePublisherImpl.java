/*
 * Turns drive changes into JSON and sends them to a Kafka topic, and sends null-value (tombstone)
 * records for change ids that are to be removed. When no producer is injected, all three public
 * methods return at once and nothing is sent. publishChange writes the item id, version, change
 * date, the optional executor and purpose, and an array of triggers serialized by
 * SerializeTriggerVisitor, which drops folder triggers, capped at TRIGGER_NODE_LIMIT. Both kinds
 * of record take their partition from the item id through KafkaUtil.partition, so records for one
 * item go to the same partition while the partition count stays the same. Sends are asynchronous,
 * and the callback only logs failures.
 */
package de.braretix.drive.business.change.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.base.Optional;
import com.google.common.collect.Multimap;

import de.braretix.drive.business.change.ChangeTrigger;
import de.braretix.drive.business.change.ChangeWithTriggers;
import de.braretix.drive.business.change.DeleteFileTrigger;
import de.braretix.drive.business.change.DriveChangePublisher;
import de.braretix.drive.business.change.NewFileTrigger;
import de.braretix.drive.business.change.NewFolderTrigger;
import de.braretix.drive.business.kafka.KafkaUtil;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;

import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Iterator;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class DriveChangePublisherImpl implements DriveChangePublisher {
    // CHECKSTYLE.OFF: VisibilityModifier - protect for testing
    static final String TOPIC = "just.drive.changes";
    // CHECKSTYLE.ON: VisibilityModifier

    private static final Logger LOG = LoggerFactory.getLogger(DriveChangePublisherImpl.class);
    /**
     * Shared by the publisher and the nested visitor to build nodes and write the final string.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Limit the number of triggers per change to avoid exceeding the Kafka payload size.
     */
    private static final int TRIGGER_NODE_LIMIT = 1000;

    /* Field names for serializing changes and triggers into JSON */
    private static final String VERSION = "version";
    private static final String NAME = "name";
    private static final String VERSION_ID = "versionId";
    private static final String DOCUMENT_ID = "documentId";
    private static final String TYPE = "type";
    private static final String MIME_TYPE = "mimeType";
    private static final String FILE_SIZE = "fileSize";
    private static final String OWNER_ID = "ownerId";
    private static final String CHANGE_DATE = "changeDate";
    private static final String EXECUTED_BY = "executedBy";

    /**
     * Null when no bean with this qualifier is supplied; every public method checks it first and
     * then does nothing.
     */
    @Nullable
    private final Producer<String, String> _kafkaProducer;

    @Autowired
    public DriveChangePublisherImpl(
            @Nullable @Qualifier("KAFKA_STRING_PRODUCER") final Producer<String, String> kafkaStringProducer) {
        this._kafkaProducer = kafkaStringProducer;
    }

    /**
     * Passed to every send; metadata is ignored, and a successful send logs nothing.
     */
    private void logErrorCallback(final RecordMetadata metadata, final Exception exception) {
        if (exception != null) {
            LOG.error("Could not publish change to topic " + TOPIC, exception);
        }
    }

    @Override
    public void publishChange(final ChangeWithTriggers change) {
        if (this._kafkaProducer == null) {
            return;
        }
        // Only JsonProcessingException from writeValueAsString is caught; it is logged and that
        // change is not sent.
        try {
            final ObjectNode jsonNode = OBJECT_MAPPER.createObjectNode();
            final String itemIdString = change.getItemId().getId();
            jsonNode.set("itemId", TextNode.valueOf(itemIdString));
            jsonNode.set(VERSION, IntNode.valueOf(change.getVersion()));
            // Written as an ISO-8601 instant in UTC.
            jsonNode.set(CHANGE_DATE, TextNode.valueOf(DateTimeFormatter.ISO_INSTANT.format(change.getChangeDate())));
            if (change.getExecutedBy().isPresent()) {
                jsonNode.set(EXECUTED_BY, LongNode.valueOf(change.getExecutedBy().get().getId()));
            }
            // The check counts all triggers before folder triggers are dropped, so 1500 triggers
            // of which 600 are folder triggers log this message even though only 900 remain and
            // none are cut.
            if (change.getChangeTriggers().size() > TRIGGER_NODE_LIMIT) {
                LOG.info((
                        "To avoid exceeding Kafka payload size, only {} triggers are processed for change '{}'. "
                                + "This message is triggered for compressed changes and can be ignored."),
                        TRIGGER_NODE_LIMIT, change.getId());
            }
            final ArrayNode triggers = OBJECT_MAPPER.createArrayNode();
            // Absent results (folder triggers) are filtered out before the limit, so the limit
            // counts only published triggers and keeps the first 1000 in collection order.
            change.getChangeTriggers()
                    .stream()
                    .map(trigger -> trigger.accept(SerializeTriggerVisitor.INSTANCE))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    /* this truncates the number of triggers for messages that exceed the kafka payload size */
                    .limit(TRIGGER_NODE_LIMIT)
                    .forEach(triggers::add);
            jsonNode.set("triggers", triggers);
            // With no purpose the field is left out rather than written as JSON null.
            final String purpose = change.getPurpose();
            if (purpose != null) {
                jsonNode.set("purpose", TextNode.valueOf(purpose));
            }
            // The partition count is fetched from producer metadata on every call, and the
            // partition comes from the item id, so all changes of one item share a partition and
            // keep their order there.
            final var partition = KafkaUtil.partition(itemIdString, this._kafkaProducer.partitionsFor(TOPIC).size());
            // The record key is the change id, not the item id.
            final ProducerRecord<String, String> record =
                    new ProducerRecord<>(TOPIC, partition, change.getId().getId().toString(),
                            OBJECT_MAPPER.writeValueAsString(jsonNode));
            // The send is asynchronous; the method returns before the broker acknowledges it.
            this._kafkaProducer.send(record, this::logErrorCallback);
        } catch (JsonProcessingException jsonProcessingException) {
            LOG.error(jsonProcessingException.getMessage(), jsonProcessingException);
        }
    }

    @Override
    public void publishRemovedChange(final Multimap<ItemId, DocumentVersionId> change) {
        if (this._kafkaProducer == null) {
            return;
        }
        // asMap().keySet() yields each item once even when it has several ids.
        final var itemIds = change.asMap().keySet();
        for (final var itemId : itemIds) {
            deleteChange(itemId, change.get(itemId));
        }
    }

    private void deleteChange(final ItemId itemId, final Collection<DocumentVersionId> changes) {
        if (this._kafkaProducer == null) {
            return;
        }
        final var key = itemId.getId();
        // Computed once per item and shared by all of that item's tombstones, which therefore land
        // on the same partition as that item's changes.
        final var partition = KafkaUtil.partition(key, this._kafkaProducer.partitionsFor(TOPIC).size());
        changes.forEach((changeId) -> {
            final ProducerRecord<String, String> record =
                    new ProducerRecord<>(TOPIC, partition, changeId.getId().toString(), null);
            this._kafkaProducer.send(record, this::logErrorCallback);
        });
    }

    /**
     * Stateless singleton visitor that builds one JSON node per trigger type; an absent result
     * means the trigger is not published.
     */
    private enum SerializeTriggerVisitor implements ChangeTrigger.Visitor<Optional<JsonNode>> {
        INSTANCE;

        @Override
        public Optional<JsonNode> visit(final NewFileTrigger newFileTrigger) {
            // New-file triggers carry the document and version ids as UUID strings, plus the name,
            // version, size, MIME type, owner and change date.
            final ObjectNode jsonNode = OBJECT_MAPPER.createObjectNode();
            jsonNode.set(TYPE, TextNode.valueOf("NEW_FILE"));
            jsonNode.set(DOCUMENT_ID, TextNode.valueOf(newFileTrigger.getDocumentId().toUUIDString()));
            jsonNode.set(VERSION_ID, TextNode.valueOf(newFileTrigger.getVersionId().toUUIDString()));
            jsonNode.set(NAME, TextNode.valueOf(newFileTrigger.getNewName()));
            jsonNode.set(VERSION, IntNode.valueOf(newFileTrigger.getVersion()));
            jsonNode.set(FILE_SIZE, LongNode.valueOf(newFileTrigger.getFileSize()));
            jsonNode.set(MIME_TYPE, TextNode.valueOf(newFileTrigger.getMimeType()));
            jsonNode.set(OWNER_ID, LongNode.valueOf(newFileTrigger.getOwner().getId()));
            jsonNode.set(CHANGE_DATE,
                    TextNode.valueOf(DateTimeFormatter.ISO_INSTANT.format(newFileTrigger.getChangeDate())));
            return Optional.of(jsonNode);
        }

        @Override
        public Optional<JsonNode> visit(final DeleteFileTrigger deleteFileTrigger) {
            // Deletion triggers carry only the type and the document id.
            final ObjectNode jsonNode = OBJECT_MAPPER.createObjectNode();
            jsonNode.set(TYPE, TextNode.valueOf("DELETED_FILE"));
            jsonNode.set(DOCUMENT_ID, TextNode.valueOf(deleteFileTrigger.getDocumentId().getId().toString()));
            return Optional.of(jsonNode);
        }

        @Override
        public Optional<JsonNode> visit(final NewFolderTrigger newFolderTrigger) {
            /* folder triggers are not published */
            return Optional.absent();
        }
    }

    @Override
    public void publishAllChanges(final Iterator<ChangeWithTriggers> change) {
        if (this._kafkaProducer == null) {
            return;
        }
        // Each change goes through publishChange on its own, so a serialization failure in one is
        // logged and the rest are still sent.
        change.forEachRemaining(this::publishChange);
    }
}
