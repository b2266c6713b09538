/*
 * Declares lookups of document file versions, access to stored content guarded by a virus scan
 * check, and updates to document metadata and video teasers. In FileServiceImpl, both
 * getFileByteSource overloads and getFileStorageUrl run checkVirusScanStatus before touching
 * storage, so a failed check throws before any content is reached.
 */
package de.braretix.drive.business.file;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteSource;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.VideoTeaserId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.file.model.VirusScanStatus;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.rest.mapping.VirusScanResultIssueDto;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public interface FileService {
    ImmutableListMultimap<DocumentId, FileVersionBO> getVersionsByDocumentIds(Set<DocumentId> documentIds);

    ImmutableList<FileVersionBO> getLatestVersions(DocumentId documentId, int limit);

    /**
     * Null when the document has no last version, or when that version has no file version entry.
     */
    @Nullable
    FileVersionBO getLastFileVersion(DocumentId documentId);

    ImmutableMap<DocumentVersionId, FileVersionBO> getVersionsByIds(Set<DocumentVersionId> fileVersionIds);

    /**
     * Null for an unknown id.
     */
    @Nullable
    FileVersionBO getSingleVersionById(DocumentVersionId fileVersionId);

    ByteSource getFileByteSource(FileVersionBO fileVersion) throws VirusScanNotCompletedException, VirusFoundException,
            IllegalArgumentException;

    /**
     * The given tenant, which may be null, decides whether antivirus applies, instead of the
     * tenant stored on the file version.
     */
    ByteSource getFileByteSource(
            FileVersionBO fileVersion, @Nullable TenantId tenantId)
            throws VirusScanNotCompletedException, VirusFoundException, IllegalArgumentException;

    void checkVirusScanStatus(FileVersionBO fileVersion)
            throws VirusScanNotCompletedException, VirusFoundException, IllegalArgumentException;

    /**
     * Works without a loaded file version; when antivirus is off for the tenant, no status throws.
     */
    void checkVirusScanStatus(StorageId storageId, VirusScanStatus status,
                              final @Nullable TenantId tenantId);

    String getFileStorageUrl(final FileVersionBO fileVersion);

    void updateMetadata(DocumentId documentId, @Nullable String tags);

    void setVideoTeaser(FileVersionBO fileVersion, VideoTeaserId videoTeaserId);

    void deleteVideoTeaser(DocumentVersionId versionId);

    List<FileVersionBO> getFileVersionsByStorageId(StorageId storageId);

    List<VirusScanResultIssueDto> getVirusScanIssues(TenantId tenantId);
}
