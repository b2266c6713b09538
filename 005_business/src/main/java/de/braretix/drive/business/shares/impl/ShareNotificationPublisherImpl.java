/*
 * Writes share events as JSON strings to three fixed Kafka topics: share data, per-member changes
 * and access requests. Each public method returns at once without sending anything when no
 * producer was injected. Member records use a key made of the share id and the person id, and a
 * null value marks a removal. Sends are asynchronous: a failed delivery is only logged by the
 * shared callback and never reaches the caller.
 */
package de.braretix.drive.business.shares.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.shares.ShareNotificationPublisher;
import de.braretix.drive.business.shares.UpdateType;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import javax.annotation.Nonnull;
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
public class ShareNotificationPublisherImpl implements ShareNotificationPublisher {
	/**
	 * Separates the share id from the person id in member record keys.
	 */
	private static final Joiner MEMBER_KEY_JOINER = Joiner.on(';');
	private static final String SHARE_DATA_TOPIC = "just.drive.shares";
	private static final String SHARE_MEMBER_TOPIC = "just.drive.shares.members";
	private static final String ACCESS_REQUESTS_TOPIC = "just.drive.shares.accessRequests";
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
	private static final Logger LOG = LoggerFactory.getLogger(ShareNotificationPublisherImpl.class);

	private final Producer<String, String> _kafkaProducer;

	/**
	 * The producer is optional, so this bean can run with Kafka turned off, and every method then
	 * does nothing.
	 */
	@Autowired
	public ShareNotificationPublisherImpl(
			@Nullable @Qualifier("KAFKA_STRING_PRODUCER") final Producer<String, String> kafkaProducer) {
		_kafkaProducer = kafkaProducer;
	}

	/**
	 * Called by the producer after each send. It logs only when the delivery failed and does
	 * nothing on success.
	 */
	private void logErrorCallback(final RecordMetadata metadata, final Exception exception) {
		if (exception != null) {
			LOG.error("Could not publish share to topic " + metadata.topic(), exception);
		}
	}

	@Override
	public void publishDeletedShare(final ItemId shareId, final ImmutableSet<PersonId> deletedMembers) {
		if (_kafkaProducer == null) {
			return;
		}

		// A record with the share id as key and a null value is a Kafka tombstone for that share.
		// The member tombstones follow in the same call.
		final ProducerRecord<String, String> record = new ProducerRecord<>(SHARE_DATA_TOPIC, shareId.getId(), null);
		_kafkaProducer.send(record, this::logErrorCallback);
		publishDeletedMembers(shareId, deletedMembers);
	}

	private void publishDeletedMembers(final ItemId shareId, final ImmutableSet<PersonId> deletedMembers) {
		if (_kafkaProducer == null) {
			return;
		}
		// Sends one tombstone per removed member, and an empty set sends nothing.
		for (final PersonId member : deletedMembers) {
			final ProducerRecord<String, String> record =
					new ProducerRecord<>(SHARE_MEMBER_TOPIC, createKey(shareId, member), null);
			_kafkaProducer.send(record, this::logErrorCallback);
		}
	}

	@Nonnull
	private String createKey(final ItemId shareId, final PersonId member) {
		// For example, share id "abc" and person 42 give the key "abc;42". This is the same key
		// the add records use, so a later tombstone replaces the earlier add.
		return MEMBER_KEY_JOINER.join(shareId.getId(), Long.toString(member.getId()));
	}

	@Override
	public void publishAccessRequest(final PersonId requestor, final ImmutableSet<PersonId> admins,
			final ItemId shareId, final String shareName, final DocumentId rootFolderId) {
		if (_kafkaProducer == null) {
			return;
		}

		final String stringShareId = shareId.getId();
		final ObjectNode jsonNode = OBJECT_MAPPER.createObjectNode();
		// The requestor is written as a JSON string, while the admins below are written as JSON
		// numbers.
		jsonNode.set("requestor", TextNode.valueOf(String.valueOf(requestor.getId())));

		final ArrayNode adminsNode = OBJECT_MAPPER.createArrayNode();
		adminsNode.addAll(FluentIterable.from(admins)
				.transform(admin -> LongNode.valueOf(admin.getId()))
				.toSet());
		jsonNode.set("admins", adminsNode);

		jsonNode.set("name", TextNode.valueOf(shareName));
		jsonNode.set("rootFolderId", TextNode.valueOf(rootFolderId.getId().toString()));

		// The record is keyed by the share id. A serialization failure is logged and then rethrown
		// as an unchecked exception, so the caller sees it, unlike in the member loop below.
		try {
			_kafkaProducer.send(
					new ProducerRecord<>(ACCESS_REQUESTS_TOPIC, stringShareId, OBJECT_MAPPER.writeValueAsString(jsonNode)),
					this::logErrorCallback);
		} catch (JsonProcessingException ex) {
			LOG.error(ex.getMessage(), ex);
			throw new IllegalStateException();
		}
	}

	@Override
	public void publishMemberChanges(final ItemId shareId, final PersonId executor, final String name,
			final UpdateType updateType, final DocumentId rootFolderId, final ImmutableSet<PersonId> addedMembers,
			final ImmutableSet<PersonId> deletedMembers) {
		if (_kafkaProducer == null) {
			return;
		}

		// Builds one separate JSON record per added member, each holding the executor, the share
		// name, the update type and the root folder id. The member appears only in the key, never
		// in the body.
		for (final PersonId member : addedMembers) {
			try {
				final ObjectNode jsonNode = OBJECT_MAPPER.createObjectNode();
				jsonNode.set("executor", TextNode.valueOf(String.valueOf(executor.getId())));
				jsonNode.set("name", TextNode.valueOf(name));
				jsonNode.set("type", TextNode.valueOf(updateType.name()));
				jsonNode.set("rootFolderId", TextNode.valueOf(rootFolderId.getId().toString()));

				final ProducerRecord<String, String> record = new ProducerRecord<>(SHARE_MEMBER_TOPIC,
						createKey(shareId, member), OBJECT_MAPPER.writeValueAsString(jsonNode));
				_kafkaProducer.send(record, this::logErrorCallback);
			} catch (final JsonProcessingException e) {
				// A serialization failure skips only this member, and the loop goes on with the
				// rest.
				LOG.error(e.getMessage(), e);
			}
		}
		// Removals are always sent after all the adds.
		publishDeletedMembers(shareId, deletedMembers);
	}
}
