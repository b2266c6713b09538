/*
 * Serializes changes with their triggers to JSON and sends them to a Kafka topic, and for removed
 * changes sends records that carry a null value. When no producer is injected, every public method
 * returns without sending. All records of an item go to the partition that KafkaUtil.partition
 * derives from the item id and the topic's current partition count. A published change and its
 * removal share the same key, the document version id string. Sending is asynchronous, and
 * failures are only logged by the callback.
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

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class DriveChangePublisherImpl implements DriveChangePublisher {

    static final String TOPIC = "just.drive.changes";
    private static final Logger LOG = LoggerFactory.getLogger(DriveChangePublisherImpl.class);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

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
     * Null turns publishing off. Each public method checks this first.
     */
    @Nullable
    private final Producer<String, String> _kafkaProducer;

    @Autowired
    public DriveChangePublisherImpl(
            @Qualifier("KAFKA_STRING_PRODUCER")
            @Nullable final Producer<String, String> kafkaStringProducer) {
        _kafkaProducer = kafkaStringProducer;
    }

    /**
     * Send callback. Metadata is not used, success is silent, and a failure is logged without any
     * retry.
     */
    private void logErrorCallback(final RecordMetadata metadata,
            @Nullable final Exception exception) {
        if (exception != null) {
            LOG.error("Could not publish change to topic just.drive.changes",
                    exception);
        }
    }

    @Override
    public void publishChange(final ChangeWithTriggers change) {
        if (_kafkaProducer == null) {
            return;
        }
        try {
            final ObjectNode jsonNode = OBJECT_MAPPER.createObjectNode();
            // The item id string is written to the JSON and also chooses the partition.
            final String itemIdString = change.getItemId().getId();
            jsonNode.set("itemId", TextNode.valueOf(itemIdString));
            jsonNode.set(VERSION, IntNode.valueOf(change.getVersion()));
            jsonNode.set(CHANGE_DATE,
                    TextNode.valueOf(ISODateTimeFormat.dateTime().
                            print(change.getChangeDate())));
            // executedBy is left out when absent rather than written as JSON null.
            if (change.getExecutedBy().isPresent()) {
                jsonNode.set(EXECUTED_BY,
                        LongNode.valueOf(change.getExecutedBy().get().getId()));
            }

            final ArrayNode triggers = OBJECT_MAPPER.createArrayNode();
            // Triggers keep the order given by getChangeTriggers. Triggers for which the visitor
            // returns absent, i.e. folder triggers, are dropped.
            change.getChangeTriggers().stream()
                    .map(trigger -> trigger.accept(SerializeTriggerVisitor.INSTANCE))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .forEach(triggers::add);

            jsonNode.set("triggers", triggers);
            final String purpose = change.getPurpose();
            if (purpose != null) {
                // Purpose is likewise written only when non-null.
                jsonNode.set("purpose", TextNode.valueOf(purpose));
            }

            // The partition count is fetched from the producer on every publish. With an unchanged
            // count, all of an item's records land in one partition, where Kafka keeps their send
            // order.
            final Integer partition = KafkaUtil.partition(itemIdString,
                    _kafkaProducer.partitionsFor(TOPIC).size());
            // The key is the change's document version id. deleteChange builds its keys the same
            // way, so a removal matches its change.
            final ProducerRecord<String, String> record = new ProducerRecord<>(
                    TOPIC,
                    partition,
                    change.getId().getId().toString(),
                    OBJECT_MAPPER.writeValueAsString(jsonNode));
            // send returns at once. Errors reach only logErrorCallback, and the caller is not
            // told.
            _kafkaProducer.send(record,
                    this::logErrorCallback);
        } catch (JsonProcessingException ex) {
            // If serialization fails, this change is logged and skipped, and nothing is sent for
            // it.
            LOG.error(ex.getMessage(), ex);
        }
    }

    @Override
    public void publishRemovedChange(final Multimap<ItemId, DocumentVersionId> change) {
        if (_kafkaProducer == null) {
            return;
        }
        // asMap().keySet() gives each item once, however many changes it has.
        final Set<ItemId> itemIds = change.asMap().keySet();
        for (final ItemId itemId : itemIds) {
            deleteChange(itemId, change.get(itemId));
        }
    }

    /**
     * Publishes deletions for all changes given by {@code changes}.
     *
     * @param itemId  id of the item the changes belong to
     * @param changes which changes to drop
     */
    private void deleteChange(final ItemId itemId,
                              final Collection<DocumentVersionId> changes) {
        if (_kafkaProducer == null) {
            return;
        }

        final String itemIdString = itemId.getId();
        // The partition is computed once per item, and all of that item's removal records go to
        // it.
        final Integer partition = KafkaUtil.partition(itemIdString,
                _kafkaProducer.partitionsFor(TOPIC).size());

        changes.forEach(documentVersionId -> {
            // The record has a null value and the removed change's key. On a compacted topic,
            // Kafka treats such a record as a tombstone for that key.
            final ProducerRecord<String, String> record = new ProducerRecord<>(
                    TOPIC,
                    partition,
                    documentVersionId.getId().toString(),
                    null);
            _kafkaProducer.send(record, this::logErrorCallback);
        });
    }

    /**
     * Visitor to convert a {@link ChangeTrigger} into the JSON representation
     * that is published.
     */
    private enum SerializeTriggerVisitor
            implements ChangeTrigger.Visitor<Optional<JsonNode>> {

        INSTANCE;

        /**
         * Writes the full file metadata, including the version and its owner, so a consumer can
         * use this record without looking the file up.
         */
        @Override
        public Optional<JsonNode> visit(
                final NewFileTrigger newFileTrigger) {
            final ObjectNode jsonNode = OBJECT_MAPPER.createObjectNode();
            jsonNode.set(TYPE, TextNode.valueOf("NEW_FILE"));
            // Ids in this trigger are written with toUUIDString.
            jsonNode.set(DOCUMENT_ID, TextNode.valueOf(newFileTrigger.getDocumentId().
                    toUUIDString()));
            jsonNode.set(VERSION_ID, TextNode.valueOf(newFileTrigger.getVersionId().
                            toUUIDString()));
            jsonNode.set(NAME, TextNode.valueOf(newFileTrigger.getNewName()));
            jsonNode.set(VERSION, IntNode.valueOf(newFileTrigger.getVersion()));
            jsonNode.set(FILE_SIZE, LongNode.valueOf(newFileTrigger.getFileSize()));
            jsonNode.set(MIME_TYPE, TextNode.valueOf(newFileTrigger.getMimeType()));
            jsonNode.set(OWNER_ID, LongNode.valueOf(newFileTrigger.getOwner().
                    getId()));

            jsonNode.set(CHANGE_DATE,
                    TextNode.valueOf(ISODateTimeFormat.dateTime().
                            print(newFileTrigger.getChangeDate())));

            return Optional.<JsonNode>of(jsonNode);
        }

        @Override
        public Optional<JsonNode> visit(
                final DeleteFileTrigger deleteFileTrigger) {
            // Only the document id is stored.
            final ObjectNode jsonNode = OBJECT_MAPPER.createObjectNode();
            // This document id is written with getId().toString().
            jsonNode.set(TYPE, TextNode.valueOf("DELETED_FILE"));
            jsonNode.set(DOCUMENT_ID,
                    TextNode.valueOf(deleteFileTrigger.getDocumentId().getId()
                            .toString()));
            return Optional.<JsonNode>of(jsonNode);
        }

        @Override
        public Optional<JsonNode> visit(
                final NewFolderTrigger newFolderTrigger) {
            // Folder changes are not published.
            return Optional.absent();
        }
    }

    @Override
    public void publishAllChanges(final Iterator<ChangeWithTriggers> changes) {
        if (_kafkaProducer == null) {
            return;
        }
        // Each change is published before the next is pulled, so a lazy source loads its data step
        // by step. Exceptions other than the JSON error caught in publishChange stop the loop.
        changes.forEachRemaining(this::publishChange);
    }

}
