/*
 * Coordinates virus scanning of stored files, with one scan-status record per storage id kept
 * through the virus-scan DAO. Scan requests leave through a Kafka producer, and results come back
 * through handleVirusScanResult. Every path that queues a file runs through sendToQueue, which
 * marks the record QUEUED and hands the publish to doAfterTransaction. A clean result posts one
 * event per document for that document's newest version on the storage, and an infected result
 * notifies each affected tenant. Tenant antivirus settings gate queuing in sendFileToVirusScan and
 * rescanFile, and they also gate the infection notifications.
 */
package de.braretix.drive.business.file;

import com.google.common.eventbus.EventBus;

import de.braretix.drive.business.document.DocumentService;
import de.braretix.drive.business.event.FileVirusScanCleanEvent;
import de.braretix.drive.business.kafka.NotificationConnector;
import de.braretix.drive.business.kafka.VirusScanKafkaDto;
import de.braretix.drive.business.kafka.VirusScanKafkaProducer;
import de.braretix.drive.business.settings.SettingsService;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.file.model.VirusScanBo;
import de.braretix.drive.common.file.model.VirusScanStatus;
import de.braretix.drive.common.file.model.VirusScanUpdateStatusBo;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.filepersistence.file.FileStorageDAO;
import de.braretix.drive.persistence.file.VirusScanDAO;
import de.braretix.drive.persistence.transaction.TransactionSupport;
import de.braretix.drive.rest.mapping.VirusScanResultIssueDto;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VirusScannerServiceImpl implements VirusScannerService {
    private static final Logger LOG = LoggerFactory.getLogger(VirusScannerServiceImpl.class);
    private final VirusScanKafkaProducer _producer;
    private final VirusScanDAO _virusScanDAO;
    private final EventBus _eventBus;
    private final FileService _fileService;
    private final SettingsService _settingsService;
    private final NotificationConnector _notificationConnector;
    private final FileStorageDAO _fileStorageDAO;
    private final DocumentService _documentService;
    private final TransactionSupport _transactionSupport;

    @Autowired
    public VirusScannerServiceImpl(
            final VirusScanKafkaProducer producer,
            final VirusScanDAO virusScanDAO,
            final EventBus eventBus,
            final FileService fileService,
            final SettingsService settingsService,
            final NotificationConnector notificationConnector,
            final FileStorageDAO fileStorageDAO,
            final DocumentService documentService,
            final TransactionSupport transactionSupport) {
        _producer = producer;
        _virusScanDAO = virusScanDAO;
        _eventBus = eventBus;
        _fileService = fileService;
        _settingsService = settingsService;
        _notificationConnector = notificationConnector;
        _fileStorageDAO = fileStorageDAO;
        _documentService = documentService;
        _transactionSupport = transactionSupport;
    }

    /**
     * Only a storage with no scan record yet is handled: a record is created and, if the tenant
     * has antivirus enabled, the file is queued and true is returned. An existing record of any
     * status, or disabled antivirus, gives false.
     */
    @Override
    public boolean sendFileToVirusScan(final StorageId storageId, @Nullable final TenantId tenantId) {
        final VirusScanBo virusScanBo = _virusScanDAO.findVirusScanStatus(storageId);
        if (virusScanBo == null) {
            // Runs before the settings check, so the record exists even when antivirus is off for
            // the tenant.
            _virusScanDAO.addVirusScanRequestIfNotExists(storageId);
            final boolean antivirusEnabled = _settingsService.isAntivirusEnabled(tenantId);
            if (antivirusEnabled) {
                sendToQueue(storageId);
                return true;
            }
        }
        return false;
    }

    /**
     * Throws IllegalArgumentException when the version or its scan record is missing. A record
     * already QUEUED or PROCESSING is not sent again, so a scan in progress is not duplicated; any
     * other status, such as INFECTED, is queued anew if the tenant has antivirus enabled. Skips
     * are only logged and are not reported to the caller.
     */
    @Override
    public void rescanFile(final DocumentVersionId fileVersionId, final TenantId tenantId) {
        final FileVersionBO fileVersionBo = _fileService.getSingleVersionById(fileVersionId);
        if (fileVersionBo == null) {
            throw new IllegalArgumentException("FileVersionBO not found");
        }
        final StorageId storageId = fileVersionBo.getStorageId();
        final VirusScanBo virusScanBo = _virusScanDAO.findVirusScanStatus(storageId);
        if (virusScanBo == null) {
            throw new IllegalArgumentException("VirusScanStatus not found");
        }
        final boolean reScanPossible = virusScanBo.getVirusScanStatus() != VirusScanStatus.QUEUED &&
                                       virusScanBo.getVirusScanStatus() != VirusScanStatus.PROCESSING;
        final boolean antivirusEnabled = _settingsService.isAntivirusEnabled(tenantId);
        if (antivirusEnabled && reScanPossible) {
            LOG.info("Sending storageId {} and current status {} to be rescanned by Judo.", storageId, virusScanBo.getVirusScanStatus());
            sendToQueue(virusScanBo.getStorageId());
        } else {
            LOG.info("Skipping rescan of storageId {} because antivirusEnabled: {} or status: {}",
                    storageId, antivirusEnabled, virusScanBo.getVirusScanStatus());
        }
    }

    /**
     * Resolves the storage URL first, then overwrites the record with QUEUED and two null fields.
     * The Kafka message, carrying the storage id and URL, is registered through doAfterTransaction
     * instead of being published inline.
     */
    private void sendToQueue(final StorageId storageId) {
        final String storageFileUrl = _fileStorageDAO.getUrl(storageId);
        // This QUEUED status is what rescanFile checks before it refuses a second request.
        _virusScanDAO.setVirusScanStatus(new VirusScanBo(storageId, VirusScanStatus.QUEUED, null, null));
        _transactionSupport.doAfterTransaction(() ->
                _producer.publish(storageId, new VirusScanKafkaDto(storageId.getId(), storageFileUrl)));
    }

    /**
     * Stores the incoming result as-is before reacting to it; a status that is neither clean nor
     * INFECTED only updates the record.
     */
    @Override
    public void handleVirusScanResult(final VirusScanBo scanResult) {
        final StorageId storageId = scanResult.getStorageId();
        _virusScanDAO.setVirusScanStatus(scanResult);

        if (scanResult.getVirusScanStatus().isClean()) {
            // One storage can back several versions across documents. Grouping by document and
            // keeping the highest version number posts exactly one clean event per document:
            // versions (A v1, A v3, B v2) yield events for A v3 and B v2.
            _fileService.getFileVersionsByStorageId(storageId)
                    .stream()
                    .collect(Collectors.groupingBy(DocumentVersionBO::getDocumentId,
                            Collectors.maxBy(Comparator.comparingInt(DocumentVersionBO::getVersion))))
                    .values()
                    .forEach(optionalVersion -> optionalVersion.ifPresent(version ->
                            _eventBus.post(new FileVirusScanCleanEvent(version.getDocumentId(), version.getId()))));
        } else if (scanResult.getVirusScanStatus() == VirusScanStatus.INFECTED) {
            // Uses the same per-document grouping as the clean branch, so each document is
            // considered once, with its newest version on this storage.
            final List<FileVersionBO> fileVersions = _fileService.getFileVersionsByStorageId(storageId);
            final Map<DocumentId, Optional<FileVersionBO>> newestVersionsByDocumentId = fileVersions.stream()
                    .collect(Collectors.groupingBy(DocumentVersionBO::getDocumentId,
                            Collectors.maxBy(Comparator.comparingInt(DocumentVersionBO::getVersion))));
            newestVersionsByDocumentId.forEach((documentId, optionalFileVersion) ->
                    optionalFileVersion.ifPresent(fv -> {
                        // Notifies only for a document that is not deleted, whose version has a
                        // tenant, and whose tenant has antivirus enabled. The null check comes
                        // first, so a missing tenant never reaches the settings lookup.
                        if (!_documentService.isDeleted(documentId) && fv.getTenantId() != null && _settingsService.isAntivirusEnabled(fv.getTenantId())) {
                            _notificationConnector.sendVirusFoundNotification(fv.getTenantId(), fv.getName());
                        } else {
                            LOG.info("Virus found in deleted or tenant-less or antivirus disabled document {}, documentVersionId: {}",
                                    fv.getName(), fv.getId());
                        }
                    })
            );
        }
    }

    @Override
    public void deleteVirusScan(final Set<StorageId> storageIds) {
        _virusScanDAO.deleteVirusScanStatus(storageIds);
    }

    /**
     * Throttles by backlog: only while fewer than 100 scans are queued does it fetch up to 500
     * records and queue each one. The cap is checked once per run, so with 99 queued a full batch
     * can still add 500. No tenant antivirus setting is consulted here.
     */
    @Override
    public void enqueueUnscannedFiles() {
        final int virusScanBatchSize = 500;
        final int maxQueuedVirusScans = 100;
        if (_virusScanDAO.countQueuedVirusScans() < maxQueuedVirusScans) {
            _virusScanDAO.findAllWithStatusNotScannedLatestFirst(virusScanBatchSize)
                    .forEach(this::sendToQueue);
        }
    }

    @Override
    public List<VirusScanResultIssueDto> getIssues(final TenantId tenantId) {
        return _fileService.getVirusScanIssues(tenantId);
    }

    /**
     * Allowed only when the current status's requiresAttention() is true; otherwise
     * IllegalCallerException names the version, the requested status and the current status. A
     * missing version or record raises IllegalArgumentException. The new status is stored together
     * with the person id, and no events or notifications follow.
     */
    @Override
    public void overrideVirusScanStatus(final DocumentVersionId fileVersionId, final VirusScanStatus newStatus,
            final PersonId personId) {
        FileVersionBO fileVersion = _fileService.getSingleVersionById(fileVersionId);
        if (fileVersion == null) {
            throw new IllegalArgumentException("fileVersion not found");
        }
        final StorageId storageId = fileVersion.getStorageId();
        final VirusScanBo virusScanBo = _virusScanDAO.findVirusScanStatus(storageId);
        if (virusScanBo == null) {
            throw new IllegalArgumentException("VirusScanBo not found");
        }
        final VirusScanStatus oldStatus = virusScanBo.getVirusScanStatus();
        if (!oldStatus.requiresAttention()) {
            throw new IllegalCallerException("Can't change the status of " + fileVersionId + " to status " + newStatus +
                    " because the current status is " + oldStatus);
        }
        _virusScanDAO.overrideVirusScanStatus(new VirusScanUpdateStatusBo(storageId, newStatus, personId));
    }
}
