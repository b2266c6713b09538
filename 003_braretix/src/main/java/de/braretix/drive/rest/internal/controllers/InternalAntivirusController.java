/*
 * Exposes tenant-manager REST operations under /internal for reviewing and resolving virus scan
 * issues: listing them page by page, overriding a file version's scan status, deleting a flagged
 * document and requesting a rescan. Every handler first checks the caller's rights. It then calls
 * checkFeatureEnabled, so nothing runs while the tenant's antivirus setting is off, and only after
 * that delegates to VirusScannerService or DocumentTreeModificationService. Status overrides also
 * confirm through checkFileVersionOfTenant that the version belongs to the caller's tenant, while
 * deletion takes the tenant from the file version itself.
 */
package de.braretix.drive.rest.internal.controllers;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.document.DocumentService;
import de.braretix.drive.business.document.DocumentTreeModificationService;
import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.business.file.FileService;
import de.braretix.drive.business.file.VirusScannerService;
import de.braretix.drive.business.settings.SettingsService;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.rest.internal.models.UpdateVirusScanStatusDto;
import de.braretix.drive.rest.mapping.VirusScanResultIssueDto;
import de.braretix.drive.rest.models.PaginationResponse;
import de.braretix.permission.client.model.Role;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/internal",produces = "application/json")
@Schema(description = "DriveInternal")
public class InternalAntivirusController {

    private final SettingsService _settingsService;
    private final VirusScannerService _virusScannerService;
    private final DocumentService _documentService;
    private final DocumentTreeModificationService _documentTreeModificationService;
    private final FileService _fileService;

    @Autowired
    public InternalAntivirusController(SettingsService settingsService, VirusScannerService virusScannerService,
                                       DocumentService documentService, DocumentTreeModificationService documentTreeModificationService, FileService fileService) {
        _settingsService = settingsService;
        _virusScannerService = virusScannerService;
        _documentService = documentService;
        _documentTreeModificationService = documentTreeModificationService;
        _fileService = fileService;
    }

    /**
     * Returns one page of the caller's tenant issues, dropping issues whose document is deleted
     * before paging, so the page and the reported total both count only live documents.
     */
    @RequestMapping(path = "/antivirus/issues", method = RequestMethod.GET)
    public PaginationResponse<VirusScanResultIssueDto> getAntiVirusIssues(AuthorizationContext authContext,
            @RequestParam(name = "offset", defaultValue = "0", required = false) int offset,
            @RequestParam(name = "limit", defaultValue = "200", required = false) int limit) {
        authContext.checkTenantManager();
        TenantId tenantId = authContext.getNonnullTenantId();
        checkFeatureEnabled(tenantId);

        // Filtering runs on the full list so that offset and total refer to the same filtered
        // sequence; each issue costs one isDeleted lookup.
        List<VirusScanResultIssueDto> allIssues = _virusScannerService.getIssues(tenantId)
                .stream()
                .filter(v -> !_documentService.isDeleted(v.documentId()))
                .toList();

        // Example: with 450 live issues, offset 400 and limit 200 yield issues 400 to 449 (fifty
        // items) while the total stays 450. An offset past the end gives an empty page, and a
        // negative offset or limit makes Stream.skip or Stream.limit throw
        // IllegalArgumentException.
        List<VirusScanResultIssueDto> selectedIssues = allIssues.stream()
                .skip(offset)
                .limit(limit)
                .toList();

        return new PaginationResponse<>(selectedIssues, offset, limit, allIssues.size());
    }

    /**
     * Replaces the stored scan status of one file version and records the caller's person id with
     * it. The order is role check, feature check, then tenant ownership.
     */
    @RequestMapping(path = "/antivirus/issues/{id}", method = RequestMethod.PATCH)
    public void updateVirusScanStatus(AuthorizationContext authContext, @PathVariable DocumentVersionId id,
            @RequestBody UpdateVirusScanStatusDto updateVirusScanStatusDto) {
        authContext.checkTenantManager();
        TenantId tenantId = authContext.getNonnullTenantId();
        checkFeatureEnabled(tenantId);
        // An unknown version gives IllegalArgumentException, and a version of another tenant gives
        // PermissionDeniedException, both before anything is changed.
        checkFileVersionOfTenant(id, tenantId);

        _virusScannerService.overrideVirusScanStatus(id, updateVirusScanStatusDto.status(), authContext.getPersonId());
    }

    /**
     * Unlike the other handlers, the tenant comes from the file version rather than the caller.
     * The version lookup therefore precedes the permission check, which requires the manage role
     * for that tenant.
     */
    @RequestMapping(path = "/antivirus/issues/{id}", method = RequestMethod.DELETE)
    public void deleteInfectedFile(AuthorizationContext authContext, @PathVariable DocumentVersionId id) {
        FileVersionBO fileBo = _fileService.getSingleVersionById(id);
        if (fileBo == null) {
            throw new IllegalArgumentException("fileVersion not found");
        }
        TenantId tenantId = fileBo.getTenantId();
        // Without a tenant id no manage role can be built, so the request is refused.
        if (tenantId == null) {
            throw new PermissionDeniedException("tenantId of file unknown. only owner can delete it.");
        }
        authContext.check(Role.manage(tenantId.asPermissionRole().asString()));
        checkFeatureEnabled(tenantId);

        if (!fileBo.getVirusScanStatus().requiresAttention()) {
            // this route should be used only to delete files with status INFECTED or ERROR
            throw new PermissionDeniedException("file is not infected, or in error state");
        }

        // Removes the whole document owning this version, not only the flagged version, in the
        // caller's name.
        _documentTreeModificationService.deleteDocument(fileBo.getDocumentId(), authContext.getPersonId());
    }

    @RequestMapping(path = "/antivirus/issues/{id}/rescan", method = RequestMethod.POST)
    public void rescanIssue(@PathVariable DocumentVersionId id, AuthorizationContext authContext) {
        authContext.checkTenantManager();
        TenantId tenantId = authContext.getNonnullTenantId();
        checkFeatureEnabled(tenantId);
        // Passes the caller's tenant id along with the version id to the scanner service.
        _virusScannerService.rescanFile(id, tenantId);
    }

    /**
     * Shared ownership precondition; returns normally only when the version exists and its tenant
     * id equals the given one.
     */
    private void checkFileVersionOfTenant(DocumentVersionId id, TenantId tenantId) {
        FileVersionBO fileBo = _fileService.getSingleVersionById(id);
        if (fileBo == null) {
            throw new IllegalArgumentException("fileVersion not found");
        }
        if (!tenantId.equals(fileBo.getTenantId())) {
            throw new PermissionDeniedException("file does not belong to the tenant");
        }
    }

    /**
     * Throws IllegalStateException when the tenant has antivirus turned off; every handler calls
     * it after its authorization step.
     */
    private void checkFeatureEnabled(TenantId tenantId) {
        if (!_settingsService.isAntivirusEnabled(tenantId)) {
            throw new IllegalStateException("Antivirus is disabled");
        }
    }
}
