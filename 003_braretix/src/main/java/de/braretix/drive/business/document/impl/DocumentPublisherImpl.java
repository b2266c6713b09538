/*
 * Publishes document metadata as JSON strings to a Kafka topic, keyed by document UUID plus
 * publicity, and marks removals with null-valued records. publishItems takes each item's newest
 * change as a starting document version. It then walks the folder tree through subfolders,
 * publishes every reached version of a non-deleted item, and finally sends deletions for the
 * items' documents that were not reached. publishItems(Set) runs this twice: once with only
 * published changes for PUBLIC and once including private changes for PRIVATE. publishAllItems
 * feeds it chunks. Without an injected producer, sends are skipped, except in publishAllItems,
 * which throws.
 */
package de.braretix.drive.business.document.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.drive.business.document.DocumentPublicity;
import de.braretix.drive.business.document.DocumentPublisher;
import de.braretix.drive.business.item.ItemReadService;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.persistence.change.ChangeDAO;
import de.braretix.drive.persistence.document.DocumentDAO;
import de.braretix.drive.persistence.file.DocumentSupportDAO;
import de.braretix.drive.persistence.folder.SubFolderDAO;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;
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
public class DocumentPublisherImpl implements DocumentPublisher {

	/**
	 * Minimal view of the fields a message carries, so send can build the JSON without caring
	 * which kind of version it came from; a null file size makes send leave that field out.
	 */
	@ParametersAreNonnullByDefault
	private interface ToroDocumentItem {

		@Nonnull
		String getName();

		@CheckForNull
		Long getFileSize();

		@Nonnull
		Instant getChangeDate();

		@Nonnull
		String getMimeType();

		@Nonnull
		ItemId getItemId();

		@Nonnull
		DocumentId getDocumentId();
	}

	/**
	 * Every record, published or deleted, goes to this single topic; the constants below are the
	 * JSON field names of the message body.
	 */
	@VisibleForTesting
	static final String TOPIC = "just.drive.documents";

	@VisibleForTesting
	static final String NAME = "name";

	@VisibleForTesting
	static final String VERSION_ID = "versionId";

	@VisibleForTesting
	static final String MIME_TYPE = "mimeType";

	@VisibleForTesting
	static final String FILE_SIZE = "fileSize";

	@VisibleForTesting
	static final String ITEM_ID = "itemId";

	@VisibleForTesting
	static final String CHANGE_DATE = "changeDate";

	/**
	 * Reported as the mime type by the second accept branch, the same branch that yields no file
	 * size.
	 */
	private static final String FOLDER_MIME_TYPE = "inode/directory";

	private static final Logger LOG =
			LoggerFactory.getLogger(DocumentPublisherImpl.class);

	/**
	 * Shared across calls; Jackson's ObjectMapper may be used concurrently once configured, as
	 * here where it is only used to create nodes and serialize.
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	private final DocumentDAO _documentDAO;

	private final DocumentSupportDAO _documentSupportDAO;

	private final SubFolderDAO _subFolderDAO;

	private final ChangeDAO _changeDAO;

	private final ItemReadService _itemReadService;

	/**
	 * May be null; then every publish and delete is a silent no-op, and publishAllItems fails
	 * fast.
	 */
	private final Producer<String, String> _kafkaProducer;

	@Autowired
	public DocumentPublisherImpl(final DocumentDAO documentDAO,
			final DocumentSupportDAO documentSupportDAO,
			final SubFolderDAO subFolderDAO, final ChangeDAO changeDAO,
			final ItemReadService itemReadService,
			@Nullable
			@Qualifier("KAFKA_STRING_PRODUCER")
			final Producer<String, String> kafkaProducer) {
		super();
		_documentDAO = documentDAO;
		_documentSupportDAO = documentSupportDAO;
		_subFolderDAO = subFolderDAO;
		_changeDAO = changeDAO;
		_itemReadService = itemReadService;
		_kafkaProducer = kafkaProducer;
	}

	/**
	 * Builds the body with fields name, fileSize (only when non-null), mimeType, changeDate as an
	 * ISO-8601 UTC instant string, and itemId. If serialization fails, the error is logged and no
	 * record is sent for any publicity.
	 */
	private void send(final ToroDocumentItem doc,
			final Set<DocumentPublicity> publicities) {
		final ObjectNode jsonNode = OBJECT_MAPPER.createObjectNode();
		jsonNode.set(NAME, TextNode.valueOf(doc.getName()));
		final Long fileSize = doc.getFileSize();
		if (fileSize != null) {
			jsonNode.set(FILE_SIZE, LongNode.valueOf(fileSize));
		}
		jsonNode.set(MIME_TYPE, TextNode.valueOf(doc.getMimeType()));
		jsonNode.set(CHANGE_DATE,
				TextNode.valueOf(
						DateTimeFormatter.ISO_INSTANT.format(doc.getChangeDate())));
		jsonNode.set(ITEM_ID, TextNode.valueOf(doc.getItemId().getId()));
		try {
			send(doc.getDocumentId(), publicities,
					OBJECT_MAPPER.writeValueAsString(jsonNode));
		} catch (final JsonProcessingException e) {
			LOG.error(e.getMessage(), e);
		}
	}

	@Override
	public void publishDocument(final DocumentVersionBO doc,
			final Set<DocumentPublicity> publicities) {
		// Root versions are never announced, though folders below them are.
		if (doc.isRoot()) {
			return;
		}
		send(new ToroDocumentItem() {

			@Override
			@Nonnull
			public String getName() {
				return doc.getName();
			}

			@Override
			@Nonnull
			public Instant getChangeDate() {
				return doc.getChangeDate();
			}

			@Override
			@CheckForNull
			public Long getFileSize() {
				// The first branch wraps the size in Optional and the second returns absent, so
				// orNull yields null for the second kind and send drops the fileSize field.
				return doc.accept(version -> {
					return Optional.of(version.getFileSize());
				}, version -> Optional.<Long>absent()).orNull();
			}

			@Override
			@Nonnull
			public String getMimeType() {
				return doc.accept(version -> {
					return version.getMimeType();
				}, version -> FOLDER_MIME_TYPE);
			}

			@Override
			@Nonnull
			public ItemId getItemId() {
				return doc.getItemId();
			}

			@Override
			@Nonnull
			public DocumentId getDocumentId() {
				return doc.getDocumentId();
			}
		}, publicities);
	}

	@Override
	public void deleteDocument(final DocumentId documentId,
			final Set<DocumentPublicity> publicity) {
		// A null value is the Kafka tombstone convention for the key; one is sent per publicity in
		// the set.
		send(documentId, publicity, null);
	}

	private void send(final DocumentId documentId,
			final Set<DocumentPublicity> publicities, final @Nullable
			String value) {
		if (_kafkaProducer == null) {
			return;
		}
		for (final DocumentPublicity publicity : publicities) {
			_kafkaProducer.send(
					new ProducerRecord<>(TOPIC,
							documentId.toUUIDString() + ";" + publicity, value),
					this::logErrorCallback);
		}
	}

	/**
	 * Failures are only logged; there is no retry, so a lost record stays lost until the item is
	 * published again.
	 */
	private void logErrorCallback(final RecordMetadata metadata,
			@Nullable final Exception exception) {
		if (exception != null) {
			LOG.error("Could not file to topic " + TOPIC, exception);
		}
	}

	@Override
	public void publishAllItems() {
		// Unlike the other entry points, a missing producer is an error here rather than a silent
		// skip.
		if (_kafkaProducer == null) {
			throw new IllegalStateException("kafka producer is not ready");
		}
		// Items are delivered in chunks of CHUNK_SIZE; each chunk is copied into an immutable set
		// and published with both publicities.
		_itemReadService.forAllItemsWithDocuments(CHUNK_SIZE,
				items -> publishItems(ImmutableSet.copyOf(items)));
	}

	@Override
	public void publishItems(final Set<ItemId> items) {
		// The PUBLIC pass sees only published changes, while the PRIVATE pass also sees private
		// ones. An item whose newest change is private can therefore be published under PRIVATE
		// but deleted under PUBLIC.
		publishItems(items,
				_changeDAO.getNewestChangePerItem(items,
						PublishedFilter.ONLY_PUBLISHED),
				ImmutableSet.of(DocumentPublicity.PUBLIC));
		publishItems(items,
				_changeDAO.getNewestChangePerItem(items,
						PublishedFilter.PUBLISHED_OR_PRIVATE),
				ImmutableSet.of(DocumentPublicity.PRIVATE));
	}

	@Override
	public void publishItems(final Set<ItemId> itemIds,
			final Map<ItemId, ChangeBO> newestChanges,
			final Set<DocumentPublicity> publicities) {
		if (_kafkaProducer == null) {
			return;
		}

		// Versions of these items are never published, so their documents stay in
		// documentsToDelete.
		final ImmutableSet<ItemId> deletedItems =
				_itemReadService.getItems(itemIds).values().stream()
						.filter(ItemBO::isDeleted).map(ItemBO::getId)
						.collect(ImmutableSet.toImmutableSet());

		final Set<DocumentVersionId> handledDocuments = new HashSet<>();
		final Set<DocumentVersionId> queue = new HashSet<>();
		// Starts with every document of the given items; each one reached by the walk is removed,
		// and whatever remains is deleted at the end.
		final Set<DocumentId> documentsToDelete = new HashSet<>(
				_documentDAO.getDocumentIdsPerItems(itemIds).inverse()
						.keySet());
		// An item with no newest change is not seeded, so all its documents end up deleted. Under
		// a PUBLIC-only set, a non-public change also seeds nothing.
		for (final ItemId itemId : itemIds) {
			final ChangeBO change = newestChanges.get(itemId);
			if (change != null && (change.isPublic()
					|| publicities.contains(DocumentPublicity.PRIVATE))) {
				queue.add(change.getDocumentVersionId());
			}
		}
		// walk the folder tree level by level; whatever is not reached gets deleted
		while (!queue.isEmpty()) {
			// Marking versions as handled before loading them lets the removeAll below drop any
			// version already seen, so shared or cyclic subfolders cannot loop forever.
			handledDocuments.addAll(queue);
			final ImmutableMap<DocumentVersionId, DocumentVersionBO> documents =
					_documentSupportDAO.getDocumentVersionsByIds(queue);
			documents.forEach((id, doc) -> {
				// Skips publishing and keeps the document queued for deletion, yet a folder
				// version of a deleted item is still expanded below.
				if (deletedItems.contains(doc.getItemId())) {
					return;
				}
				documentsToDelete.remove(doc.getDocumentId());
				publishDocument(doc, publicities);
			});
			// Only folder versions are asked for children. The next level is taken from the
			// multimap's values, read as the keys of its inverse.
			final ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> children =
					_subFolderDAO.getSubFoldersByIds(
							documents.values().stream()
									.filter(FolderVersionBO.class::isInstance)
									.map(DocumentVersionBO::getId).collect(
											ImmutableSet.toImmutableSet()));
			queue.clear();
			queue.addAll(children.inverse().keySet());
			// The loop ends once a level yields no version that has not been handled yet.
			queue.removeAll(handledDocuments);
		}
		// Runs only after the whole walk, so a document reached through any path is spared;
		// deletions use the same publicities as the publishes.
		documentsToDelete.forEach(d -> deleteDocument(d, publicities));
	}

}
