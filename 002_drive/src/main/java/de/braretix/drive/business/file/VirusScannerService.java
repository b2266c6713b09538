/*
 * Declares the virus-scan operations on stored files: requesting a first scan, recording a scan
 * result, deleting scan records, enqueueing unscanned files in bulk, rescanning one file version,
 * listing a tenant's scan issues and manually overriding a scan status.
 */
package de.braretix.drive.business.file;

import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.file.model.VirusScanBo;
import de.braretix.drive.common.file.model.VirusScanStatus;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.rest.mapping.VirusScanResultIssueDto;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public interface VirusScannerService {
    /**
     * Returns whether the file was queued for scanning; the tenant may be null.
     */
    boolean sendFileToVirusScan(StorageId storageId, @Nullable TenantId tenantId);

    void handleVirusScanResult(VirusScanBo virusScanResultListener);

    void deleteVirusScan(Set<StorageId> storageIds);

    void enqueueUnscannedFiles();

    void rescanFile(DocumentVersionId fileVersionId, TenantId tenantId);

    List<VirusScanResultIssueDto> getIssues(TenantId tenantId);

    void overrideVirusScanStatus(DocumentVersionId fileVersionId, VirusScanStatus newStatus, PersonId personId);
}
