/*
 * Reads batches of string records from a Kafka topic and turns them into document-version files
 * and document metadata for the migration service. The key of each record decides whether its JSON
 * value is parsed as a version or as metadata, and records that can't be parsed or whose key isn't
 * recognised are logged and dropped. The parent item ids of everything in the batch are gathered
 * into one set. The service calls, files first and then metadata, run through the item lock
 * service over that set. The Jackson holder classes only mirror the JSON; prefix stripping and
 * parent reassignment happen in transformToMigrationFile and toMigrationMetadata.
 */
package de.braretix.drive.business.document.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.document.DocumentMigrationService;
import de.braretix.drive.business.document.ItemLockService;
import de.braretix.drive.business.kafka.AbstractKafkaConsumer;
import de.braretix.drive.business.kafka.KafkaConfigurationProvider;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.PreviewId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.transaction.TransactionSupport;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

@ParametersAreNonnullByDefault
@Service
public class DocumentMigrationConsumer extends AbstractKafkaConsumer<String, String> {
	/**
	 * Passed to the consumer factory together with the consumer name; what it controls there is
	 * decided by the configuration provider.
	 */
	private final static int MIGRATION_CHUNK_SIZE = 10;
	private final static String TOPIC_NAME = "just.migration.documents";
	/**
	 * Its length, 15, is the number of leading characters cut from driveDocumentId to get the
	 * DocumentId.
	 */
	private static final String DRIVE_DOCUMENT_ITEM_ID_PREVFIX = "DRIVE_DOCUMENT,";
	private static final Logger MIGRATION_LOG = DocumentMigrationService.MIGRATION_LOG;

	private final DocumentMigrationService _documentMigrationService;
	private final ItemLockService _itemLockService;

	@Autowired
	public DocumentMigrationConsumer(final KafkaConfigurationProvider kafkaProvider, final TransactionSupport transactionSupport,
			final DocumentMigrationService migrationService, final ItemLockService itemLockService) {
		super(kafkaProvider.stringConsumer("just.drive.migrationConsumer", MIGRATION_CHUNK_SIZE), transactionSupport, TOPIC_NAME);
		
		_documentMigrationService = migrationService;
		_itemLockService = itemLockService;
	}

	@Override
	protected Logger getLog() {
		// Sends the base class's logging to the shared migration logger.
		return MIGRATION_LOG;
	}

	@Override
	protected void process(final ConsumerRecords<String, String> records,
			final Consumer<Runnable> afterCommitCallback) {
		// Fails the whole batch before anything is parsed; how the exception is then handled is up
		// to the base class.
		if(!_documentMigrationService.migrationPossible()) {
			throw new IllegalStateException("migration currently not possible");
		}
		
		MIGRATION_LOG.debug("start processing {} records", records.count());
		
		// Times the whole batch, including the locked service calls, and the summary is logged at
		// info level at the end.
		final StopWatch watch = new StopWatch();
		watch.start();
					
		final ImmutableList.Builder<DocumentMigrationService.MigrationFile> fileBuilder = ImmutableList.builder();
		final ImmutableList.Builder<DocumentMigrationService.MigrationMetadata> metadataBuilder= ImmutableList.builder();

		records.forEach(r -> {
			final String key = r.key();
			final String value = r.value();

			// Keys match by prefix or by suffix, so "DOCUMENT_VERSION,7" and "7#version" both land
			// here. "DOCUMENT_VERSION," does not start with "DOCUMENT,", so a prefixed key cannot
			// match both branches.
			if(key.startsWith("DOCUMENT_VERSION,") || key.endsWith("#version")) { //version entry
                try {
                    final MigratedVersion version = OBJECT_MAPPER.readValue(value, MigratedVersion.class);
                    // Only the IOException from parsing is caught below. An uploadedAt that can't
                    // be parsed makes DateTime.parse throw IllegalArgumentException, which escapes
                    // the per-record handling and leaves process.
                    fileBuilder.add(transformToMigrationFile(version));
                } catch (IOException e) {
                    MIGRATION_LOG.error("value could not be parsed, skipping " + key + " - value " + value, e);
                }
            } else if(key.startsWith("DOCUMENT,") || key.endsWith("#document")){ //metadata entry
                try {
                    final MigratedDocument metaData = OBJECT_MAPPER.readValue(value, MigratedDocument.class);
                    metadataBuilder.add(metaData.toMigrationMetadata());
                } catch (IOException e) {
                    MIGRATION_LOG.error("document metadata could not be parsed, skipping " + key + " value " + value, e);
                }
			} else {
				// Records that match neither form are skipped; they don't fail the batch.
				MIGRATION_LOG.error("unknown key format {} - {}", key, value);
			}
		});

		final ImmutableList<DocumentMigrationService.MigrationFile> filesToMigrate = fileBuilder.build();
		final ImmutableList<DocumentMigrationService.MigrationMetadata> metadataToMigrate = metadataBuilder.build();
		
		// These are the deduplicated ids to lock. A file's _parentId is already the workstream
		// message id when one existed, and metadata parents follow the same rule, so a version and
		// its metadata lock the same item.
		final ImmutableSet<ItemId> items = Stream.concat(
				filesToMigrate.stream().map(f -> f._parentId), //parent of version entry
				metadataToMigrate.stream().map(m -> m._parentId) //parent of metadata entry
				).collect(ImmutableSet.toImmutableSet());
		
		// Files are added before metadata is updated, both inside the one callback; process
		// doesn't use the returned value.
		_itemLockService.acquireAndExecute(items, () -> {
			_documentMigrationService.addFilesFromMigration(filesToMigrate, afterCommitCallback);
			_documentMigrationService.updateMetadata(metadataToMigrate);
			return DocumentMigrationConsumer.this;
		});
					
		watch.stop();
		MIGRATION_LOG.info("processing done: {}", watch.shortSummary());
	}

	@Nonnull
	private static DocumentMigrationService.MigrationFile transformToMigrationFile(final MigratedVersion version) {
		// The substring drops the prefix length, so "DRIVE_DOCUMENT,abc" gives DocumentId "abc".
		final DocumentId documentId = new DocumentId(version._driveDocumentId.substring(DRIVE_DOCUMENT_ITEM_ID_PREVFIX.length()));
		final DocumentVersionId versionId = new DocumentVersionId(version._driveVersionId);
		final PersonId ownerId = new PersonId(version._owner);
		// Uses Joda's ISO parser, so uploadedAt must be an ISO-8601 date-time string.
		final DateTime uploadedAt = DateTime.parse(version._uploadedAt);
		final ItemId parentId = new ItemId(version._parentId);
		final PreviewId previewId = version._previewId != null ? new PreviewId(version._previewId) : null;
		final ItemId workstreamMessageId = version._workstreamMessageId != null ? new ItemId(version._workstreamMessageId) : null;
		final Optional<DocumentVersionId> restordFromVersionId = version._restoredFromVersionId != null ? Optional.of(new DocumentVersionId(version._restoredFromVersionId)) : Optional.absent();
		// With workstreamMessageId "w1" and parentId "p1", the file gets parent "w1" and grandma
		// "p1". Without a message id it gets parent "p1" and grandma null.
		return new DocumentMigrationService.MigrationFile(documentId, versionId, MoreObjects.firstNonNull(workstreamMessageId, parentId),
				version._version, version._fileName, version._storageServerPath, uploadedAt, ownerId,
				version._mimeType, version._fileSize, previewId, version._originId, workstreamMessageId != null ? parentId : null, restordFromVersionId);
	}
	
	/**
	 * Holds the JSON of one metadata record. Unknown JSON properties are ignored, so extra fields
	 * in the source records don't fail parsing.
	 */
	@ParametersAreNonnullByDefault
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class MigratedDocument{
		final String _driveDocumentId;
		final String _keywords;
		final String _description;
		final String _parentId;
		final String _workstreamMessageId;
		
		/**
		 * workstreamMessageId may be missing, which leaves the field null; the other properties
		 * are stored exactly as the JSON gives them.
		 */
		@JsonCreator
		public MigratedDocument(@JsonProperty("driveDocumentId") final String driveDocumentId,
				@JsonProperty("keywords") final String keywords, @JsonProperty("description") final String description,
				@JsonProperty("parentId") final String parentId,
				@JsonProperty(value = "workstreamMessageId", required = false) @Nullable final String workstreamMessageId) {
			_driveDocumentId = driveDocumentId;
			_keywords = keywords;
			_description = description;
			_parentId = parentId;
			_workstreamMessageId = workstreamMessageId;
		}

		@Nonnull
		DocumentMigrationService.MigrationMetadata toMigrationMetadata() {
			// Uses the workstream message id as parent when there is one, else parentId, the same
			// rule as the version path, so both kinds of record name the same parent.
			return new DocumentMigrationService.MigrationMetadata(
					new DocumentId(_driveDocumentId.substring(DRIVE_DOCUMENT_ITEM_ID_PREVFIX.length())),
					_description, _keywords, new ItemId(MoreObjects.firstNonNull(_workstreamMessageId, _parentId)));
		}
	}

	/**
	 * Holds the JSON of one version record. owner is a number in the JSON and becomes a PersonId,
	 * and uploadedAt stays a string until transformToMigrationFile parses it.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	@ParametersAreNonnullByDefault
	private static class MigratedVersion {
		final String _driveDocumentId;
		final String _driveVersionId;
		final String _originId;
		final String _parentId;
		final int _version;
		final String _fileName;
		final String _storageServerPath;
		final String _uploadedAt;
		final long _owner;
		final String _mimeType;
		final long _fileSize;
		@CheckForNull
		final String _previewId;
		@CheckForNull
		final String _workstreamMessageId;
		@CheckForNull
		final String _restoredFromVersionId;

		/**
		 * previewId, workstreamMessageId and restoredFrom may be missing and then stay null. The
		 * JSON name restoredFrom maps to _restoredFromVersionId.
		 */
		@JsonCreator
		public MigratedVersion(@JsonProperty("originId") final String originId,
				@JsonProperty("driveDocumentId") final String driveDocumentId,
				@JsonProperty("driveVersionId") final String driveVersionId,
				@JsonProperty("fileName") final String fileName, @JsonProperty("parentId") final String parentId,
				@JsonProperty("version") final int version,
				@JsonProperty("storageServerPath") final String storageServerPath,
				@JsonProperty("uploadedAt") final String uploadedAt, @JsonProperty("owner") final long owner,
				@JsonProperty("mimeType") final String mimeType, @JsonProperty("fileSize") final long fileSize,
				@JsonProperty(value = "previewId", required = false) @Nullable final String previewId,
				@JsonProperty(value = "workstreamMessageId", required = false) @Nullable final String workstreamMessageId,
				@JsonProperty(value = "restoredFrom", required = false) @Nullable final String restoredFromVersionId) {
			_originId = originId;
			_driveDocumentId = driveDocumentId;
			_driveVersionId = driveVersionId;
			_fileName = fileName;
			_parentId = parentId;
			_version = version;
			_storageServerPath = storageServerPath;
			_uploadedAt = uploadedAt;
			_owner = owner;
			_mimeType = mimeType;
			_fileSize = fileSize;
			_previewId = previewId;
			_workstreamMessageId = workstreamMessageId;
			_restoredFromVersionId = restoredFromVersionId;
		}
	}
}
