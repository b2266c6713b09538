/*
 * Exposes one POST endpoint that asks VirusScannerService to rescan a file version, after checking
 * that the caller may read it.
 */
package de.braretix.drive.rest.controllers;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.business.file.VirusScannerService;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.document.model.DocumentVersionId;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/virusscanner", produces = "application/json")
public class VirusScannerController {

  /**
   * Set only in the constructor; the controller keeps no other state.
   */
  final VirusScannerService _virusScannerService;

  @Autowired
  public VirusScannerController(final VirusScannerService virusScannerService) {
     _virusScannerService = virusScannerService;
  }

  @RequestMapping(value = "/rescan/{fileVersionId}", method = RequestMethod.POST)
  public void rescan(final AuthorizationContext authCtx,
                     @PathVariable final DocumentVersionId fileVersionId) {
    // Uses the boolean may instead of check and throws PermissionDeniedException with "not
    // allowed" itself, so no rescan is requested without read access. Read access alone is enough
    // to start a rescan.
    if (!authCtx.may(fileVersionId, StaticAction.DOCUMENT_READ)) {
      throw new PermissionDeniedException("not allowed");
    }

    // The tenant comes from the caller's context through getNonnullTenantId, not from the request.
    _virusScannerService.rescanFile(fileVersionId, authCtx.getNonnullTenantId());
  }
}
