package de.braretix.drive.business.file;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.google.common.io.ByteSource;

import de.braretix.drive.business.event.DocumentMetadataChangedEvent;
import de.braretix.drive.business.item.ItemReadService;
import de.braretix.drive.business.settings.SettingsService;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.VideoTeaserId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.file.model.VirusScanStatus;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.filepersistence.file.FileStorageDAO;
import de.braretix.drive.persistence.document.DocumentDAO;
import de.braretix.drive.persistence.file.FileDAO;
import de.braretix.drive.persistence.file.FileVersionDAO;
import de.braretix.drive.rest.mapping.VirusScanResultIssueDto;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FileServiceImpl implements FileService {
    final FileDAO _fileDAO;
    final FileVersionDAO _fileVersionDAO;
    final FileStorageDAO _fileStorageDao;
    final DocumentDAO _documentDAO;
    final EventBus _eventBus;
    final SettingsService _settingsService;
    final ItemReadService _itemReadService;

    @Autowired
    public FileServiceImpl(final FileDAO fileDAO, final FileVersionDAO fileVersionDAO,
                           final DocumentDAO documentDAO, final FileStorageDAO fileStorageDAO,
                           final EventBus eventBus, final SettingsService settingsService,
                           final ItemReadService itemReadService) {
        _fileDAO = fileDAO;
        _fileVersionDAO = fileVersionDAO;
        _documentDAO = documentDAO;
        _fileStorageDao = fileStorageDAO;
        _eventBus = eventBus;
        _settingsService = settingsService;
        _itemReadService = itemReadService;
    }

    @Override
    public @Nullable FileVersionBO getLastFileVersion(final DocumentId documentId) {
        // Two lookups, each of which can miss: document to last version id, then version id to
        // file version.
        final DocumentVersionId version = _documentDAO
                .getLastVersions(ImmutableSet.of(documentId))
                .get(documentId);
        if (version == null) {
            return null;
        }
        return _fileVersionDAO
                .getByIds(ImmutableSet.of(version))
                .get(version);
    }

    /**
     * Safely get a {@link ByteSource} of the file belonging to the given {@link FileVersionBO}. If the file is not
     * known to the storage backend an IllegalArgumentException will be thrown.
     *
     * @param fileVersion The file version to get the file for.
     * @return The {@link ByteSource} that can be used to access the file content.
     * @throws VirusScanNotCompletedException File is not completely scanned by AV.
     * @throws VirusFoundException File virus status is set to INFECTED.
     * @throws IllegalArgumentException When the damn thing doesn't exist.
     */
    @Override
    public ByteSource getFileByteSource(final FileVersionBO fileVersion)
            throws VirusScanNotCompletedException {
        // The check must stay before load, so no content source is handed out for a file that is
        // infected, unscanned or failed scanning.
        checkVirusScanStatus(fileVersion);
        return _fileStorageDao.load(fileVersion.getStorageId());
    }

    /**
     * Safely get a {@link ByteSource} of the file belonging to the given {@link FileVersionBO}. If the file is not
     * known to the storage backend an IllegalArgumentException will be thrown.
     *
     * @param fileVersion The file version to get the file for.
     * @return The {@link ByteSource} that can be used to access the file content.
     * @throws VirusScanNotCompletedException File is not completely scanned by AV.
     * @throws VirusFoundException File virus status is set to INFECTED.
     * @throws IllegalArgumentException When the damn thing doesn't exist.
     */
    @Override
    public ByteSource getFileByteSource(
            final FileVersionBO fileVersion, final @Nullable TenantId tenantId)
            throws VirusScanNotCompletedException {
        // The caller's tenant, not fileVersion.getTenantId(), decides whether antivirus is
        // enabled.
        checkVirusScanStatus(fileVersion, tenantId);
        return _fileStorageDao.load(fileVersion.getStorageId());
    }

    /**
     * Checks the {@link VirusScanStatus} of the given {@link FileVersionBO} if antivirus is enabled for its tenant
     * and throws an appropriate Exception.
     * <ul>
     *     <li>If the status is anything but CLEAN, MARKED_CLEAN or MISSING this will throw an appropriate Exception.</li>
     *     <li>MARKED_CLEAN is treated like CLEAN.</li>
     * </ul>
     *
     * @param fileVersion The file version to get the virus scan status from.
     * @throws VirusScanNotCompletedException When the file has not been scanned completely yet
     * @throws VirusFoundException When a virus was found
     * @throws VirusScanFailedException When the virus scan failed
     */
    @Override
    public void checkVirusScanStatus(final FileVersionBO fileVersion) {
        checkVirusScanStatus(fileVersion, fileVersion.getTenantId());
    }

    private void checkVirusScanStatus(final FileVersionBO fileVersion, final @Nullable TenantId tenantId) {
        checkVirusScanStatus(fileVersion.getStorageId(), fileVersion.getVirusScanStatus(), tenantId);
    }

    @Override
    public void checkVirusScanStatus(final StorageId storageId, final VirusScanStatus status,
                                     final @Nullable TenantId tenantId) {
        // With antivirus off for the tenant, every status passes, INFECTED included.
        final boolean antivirusEnabled = _settingsService.isAntivirusEnabled(tenantId);
        if (antivirusEnabled) {
            // The switch has no default branch, so a new VirusScanStatus constant will not compile
            // until it is mapped here.
            final RuntimeException e = switch (status) {
                case QUEUED, NOT_SCANNED, PROCESSING ->
                        new VirusScanNotCompletedException(
                                "Virus scan not yet completed for storageId: " + storageId);
                // A null result means no exception is thrown. MISSING is accepted the same way as
                // CLEAN.
                case CLEAN, MARKED_CLEAN, MISSING -> null;
                case INFECTED -> new VirusFoundException("File storageId: " + storageId + " is infected");
                case ERROR -> new VirusScanFailedException("Virus scan for storageId: " + storageId + " failed");
            };
            if (e != null) {
                throw e;
            }
        }
    }

    @Override
    public String getFileStorageUrl(final FileVersionBO fileVersion) {
        // A storage URL exposes the content just as a ByteSource does, so the same scan check
        // comes first.
        checkVirusScanStatus(fileVersion);
        return _fileStorageDao.getUrl(fileVersion.getStorageId());
    }

    @Override
    public ImmutableMap<DocumentVersionId, FileVersionBO> getVersionsByIds(
            final Set<DocumentVersionId> fileVersionIds) {
        return _fileVersionDAO.getByIds(fileVersionIds);
    }

    @Override
    public @Nullable FileVersionBO getSingleVersionById(final DocumentVersionId fileVersionId) {
        // Returns null for an unknown id, because ImmutableMap.get returns null for a missing key.
        return getVersionsByIds(ImmutableSet.of(fileVersionId)).get(fileVersionId);
    }

    @Override
    public ImmutableListMultimap<DocumentId, FileVersionBO> getVersionsByDocumentIds(
            final Set<DocumentId> documentIds) {
        return _fileVersionDAO.getVersionsByDocumentIds(documentIds);
    }

    @Override
    public ImmutableList<FileVersionBO> getLatestVersions(final DocumentId documentId, final int limit) {
        return _fileVersionDAO.getLatestVersions(documentId, limit);
    }

    @Override
    public void updateMetadata(final DocumentId documentId, final @Nullable String tags) {
        _documentDAO.updateMetadata(documentId, tags);
        // The event is posted only after the update returns. If the DAO throws, no event is sent.
        _eventBus.post(new DocumentMetadataChangedEvent(documentId));
    }

    @Override
    public void setVideoTeaser(final FileVersionBO fileVersion, final VideoTeaserId videoTeaserId) {
        // Only the version id is taken from fileVersion. Its other fields are ignored here.
        _fileVersionDAO.setVideoTeaser(fileVersion.getId(), videoTeaserId);
    }

    @Override
    public void deleteVideoTeaser(final DocumentVersionId versionId) {
        _fileVersionDAO.deleteVideoTeaser(versionId);
    }

    @Override
    public List<FileVersionBO> getFileVersionsByStorageId(final StorageId storageId) {
        return _fileVersionDAO.getFileVersionsByStorageId(storageId);
    }

    @Override
    public List<VirusScanResultIssueDto> getVirusScanIssues(final TenantId tenantId) {
        return _fileVersionDAO.findLatestFileVersionsWithVirusScanIssues(tenantId);
    }
}
