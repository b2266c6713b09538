/*
 * Handles public share links for documents in two groups. Authenticated endpoints under
 * /api/documents/file/{fileId}/publicLink create, list, update and delete links, and each of them
 * first checks the caller's tenant setting and read access. The anonymous /s/{linkID} endpoints
 * look up the link and check its tenant's setting. They then either ask for a password or resolve
 * the document's current version and stream it, as a single file or as a zipped folder. Lookup,
 * permission and I/O failures on the anonymous path all end in the same 404 page.
 */
package de.braretix.drive.rest.controllers;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteSource;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.document.DocumentVersionCountService;
import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.business.file.FileService;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.item.ItemReadService;
import de.braretix.drive.business.publiclinks.PublicLinkService;
import de.braretix.drive.business.settings.SettingsService;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.publiclinks.model.PublicLinkBO;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.rest.document.DocumentFrontendService;
import de.braretix.drive.rest.exceptions.UnknownResourceException;
import de.braretix.drive.rest.exceptions.ZipException;
import de.braretix.drive.rest.models.PublicLink;
import de.braretix.drive.rest.models.PublicLinkCreate;
import de.braretix.drive.rest.models.PublicLinkUpdate;
import de.braretix.drive.rest.util.ContentDispositionUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Clock;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

@RestController
@Schema(description = "Public link sharing")
public class PublicLinkController {
  /**
   * Model key under which the password entry view receives its error message.
   */
  private static final String MAV_MESSAGE = "message";
  private static final String PUBLIC_LINKS_DISABLED_MSG = "Public links are disabled";
  private static final String FILE_NOT_FOUND_MSG = "Requested file was not found";
  private final SettingsService _settingsService;
  private final FileService _fileService;
  private final FolderService _folderService;
  private final PublicLinkService _publicLinkService;
  private final DocumentFrontendService _documentFrontendService;
  /**
   * Source of the current time for computing the default link expiry.
   */
  final private Clock _clock;
  private final DocumentVersionCountService _documentVersionCountService;
  private final ItemReadService _itemReadService;
  private final PublicLinkRestModelConverter _publicLinkRestModelConverter;

  @Autowired
  public PublicLinkController(
      final SettingsService settingsService,
      final FileService fileService,
      final FolderService folderService,
      final PublicLinkService publicLinkService,
      final DocumentFrontendService documentFrontendService,
      final Clock clock,
      final DocumentVersionCountService documentVersionCountService,
      final ItemReadService itemReadService,
      final PublicLinkRestModelConverter publicLinkRestModelConverter) {
    _documentFrontendService = documentFrontendService;
    _settingsService = settingsService;
    _fileService = fileService;
    _folderService = folderService;
    _publicLinkService = publicLinkService;
    _clock = clock;
    _documentVersionCountService = documentVersionCountService;
    _itemReadService = itemReadService;
    _publicLinkRestModelConverter = publicLinkRestModelConverter;
  }

  /**
   * The body is optional. Without one the link gets the default expiry and no password. Only read
   * access, not write, is needed to create a link.
   */
  @RequestMapping(value = "/api/documents/file/{fileId}/publicLink",
                  method = RequestMethod.POST,
                  produces = "application/json")
  public PublicLink createPublicLink(
      final AuthorizationContext authCtx,
      @PathVariable final DocumentId fileId,
      @RequestBody(required = false) final @Nullable PublicLinkCreate createModel) {
    checkIfPublicLinksAreEnabled(authCtx.getNonnullTenantId());
    _documentFrontendService.checkRead(authCtx, fileId);

    // The default expiry is one calendar month after now, computed in the clock's zone. plusMonths
    // clamps to the last valid day, so the 31st of a month maps to the last day of a shorter
    // following month.
    final Instant expires = createModel != null && createModel.expirationDate() != null
        ? createModel.expirationDate()
        : ZonedDateTime.now(_clock).plusMonths(1).toInstant();
    // With a body present, its password is used as given, so it may still be null and produce a
    // link without a password.
    final String password = createModel != null
        ? createModel.password()
        : null;
    final PublicLinkBO link = _publicLinkService.createPublicLink(authCtx, fileId, expires, password);

    return _publicLinkRestModelConverter.convertSingleBONullSafe(link);
  }

  @RequestMapping(value = "/api/documents/file/{fileId}/publicLink",
                  method = RequestMethod.GET,
                  produces = "application/json")
  public List<PublicLink> getAllLinks(
      final AuthorizationContext authCtx,
      @PathVariable final DocumentId fileId) {
    checkIfPublicLinksAreEnabled(authCtx.getNonnullTenantId());
    // A caller without read access gets an empty list instead of an error, which looks the same as
    // a file that has no links.
    if (!authCtx.may(fileId, StaticAction.DOCUMENT_READ)) {
      return ImmutableList.of();
    }

    final ImmutableList<PublicLinkBO> linkBOs = _publicLinkService.getLinks(fileId);

    return _publicLinkRestModelConverter.convertBOsToAPIModels(linkBOs);
  }

  @RequestMapping(value = "/api/documents/file/{fileID}/publicLink/{linkID}",
                  method = RequestMethod.DELETE)
  public void deleteLink(
      final AuthorizationContext authCtx,
      @PathVariable final DocumentId fileID,
      @PathVariable final String linkID) {
    checkIfPublicLinksAreEnabled(authCtx.getNonnullTenantId());
    // Deleting needs only read access on the file. The link is identified by both the file id and
    // the link id.
    authCtx.check(fileID, StaticAction.DOCUMENT_READ);
    _publicLinkService.deleteLink(fileID, linkID);
  }

  @Operation(description = "Updates the expiration date or password of the public link.")
  @RequestMapping(value = "/api/documents/file/{fileID}/publicLink/{linkID}",
                  method = RequestMethod.PATCH,
                  produces = "application/json")
  public PublicLink updateLink(
      final AuthorizationContext authCtx,
      @PathVariable final DocumentId fileID,
      @PathVariable final String linkID,
      @RequestBody final PublicLinkUpdate updateModel) {
    checkIfPublicLinksAreEnabled(authCtx.getNonnullTenantId());
    authCtx.check(fileID, StaticAction.DOCUMENT_READ);
    _publicLinkService.updateLink(fileID, linkID, updateModel.expirationDate(), updateModel.password());
    // The link is read back by its id alone after the update. If it can no longer be found, the
    // request ends as not found.
    final PublicLinkBO link = _publicLinkService.getLink(linkID);
    if (link == null) {
      throw new UnknownResourceException(FILE_NOT_FOUND_MSG);
    }

    return _publicLinkRestModelConverter.convertSingleBONullSafe(link);
  }

  /**
   * The password form posts here, and the submitted password goes through the same logic as the
   * GET variant.
   */
  @RequestMapping(value = "/s/{linkID}",
                  method = RequestMethod.POST)
  public @Nullable ModelAndView getProtectedLink(
      final HttpServletResponse response,
      @PathVariable final String linkID,
      @RequestParam(name = "password") final String password) {
    return getLink(response, linkID, password);
  }

  /**
   * The unannotated password argument is bound by Spring as an optional request parameter. Returns
   * null after the download has been written straight to the response. Otherwise it returns the
   * password entry view or the not-found view.
   */
  @RequestMapping(value = "/s/{linkID}",
                  method = RequestMethod.GET)
  public @Nullable ModelAndView getLink(
      final HttpServletResponse response,
      @PathVariable final String linkID,
      @Nullable final String password) {
    try {
      final PublicLinkBO link = _publicLinkService.getLink(linkID);
      if (link == null) {
        throw new UnknownResourceException(FILE_NOT_FOUND_MSG);
      }
      checkIfPublicLinksAreEnabled(link.getTenantId());
      final String encodedPassword = link.getPassword();
      // && binds tighter than ||. A link without a stored password always downloads. A protected
      // link downloads only if the given password is non-empty and matches. An empty password
      // shows the form with no message, and a wrong one shows it with "Wrong password".
      if (encodedPassword == null || !Strings.isNullOrEmpty(password) && _publicLinkService.passwordMatches(password, encodedPassword)) {
        downloadDocument(response, link);
      } else {
        final ModelAndView mav = new ModelAndView("publiclink/passwordentry");
        if (!Strings.isNullOrEmpty(password)) {
          mav.addObject(MAV_MESSAGE, "Wrong password");
        }
        return mav;
      }
    } catch (UnknownResourceException | PermissionDeniedException | IOException e) {
      // A missing link, disabled public links, a deleted item and a failed download all produce
      // this same 404 page, so the visitor cannot tell them apart.
      final ModelAndView mav = new ModelAndView("publiclink/notfound");
      mav.setStatus(HttpStatus.NOT_FOUND);
      return mav;
    }
    // Reached only after downloadDocument has written the response, so there is no view to render.
    return null;
  }

  /**
   * Resolves the document's current version and tries it first as a file, then as a folder. If
   * neither exists, or the owning item is deleted, UnknownResourceException is thrown.
   */
  private void downloadDocument(final HttpServletResponse response, final PublicLinkBO link) throws IOException, ZipException {
    final DocumentId documentId = link.getDocumentId();
    final DocumentVersionId documentVersionId =  _folderService.getCurrentVersionsOfDocuments(
        ImmutableSet.of(documentId)).get(documentId);
    if (documentVersionId == null) {
      throw new UnknownResourceException(FILE_NOT_FOUND_MSG);
    }
    // A version id with no file entry is looked up again as a folder version before giving up.
    final FileVersionBO fileVersion = _fileService.getVersionsByIds(ImmutableSet.of(documentVersionId)).get(documentVersionId);
    if (fileVersion != null) {
      assertItemNotDeleted(fileVersion.getItemId());
      downloadFile(response, fileVersion, link.getTenantId());
    } else {
      final FolderVersionBO folderVersionBO = _folderService.getFolderVersionsByIds(ImmutableSet.of(documentVersionId)).get(documentVersionId);
      if (folderVersionBO != null) {
        assertItemNotDeleted(folderVersionBO.getItemId());
        _documentFrontendService.downloadFolderAsZip(response, documentVersionId, folderVersionBO, link.getTenantId());
      } else {
        throw new UnknownResourceException(FILE_NOT_FOUND_MSG);
      }
    }
  }

  /**
   * An item that cannot be found passes. Only an item that is found and flagged deleted blocks the
   * download.
   */
  private void assertItemNotDeleted(final ItemId itemId) throws UnknownResourceException {
    final ItemBO parent = _itemReadService.findItem(itemId);
    if (parent != null && parent.isDeleted()) {
      throw new UnknownResourceException(FILE_NOT_FOUND_MSG);
    }
  }

  /**
   * Streams the file in the same way as the sync download, but passes the link's tenant id to the
   * byte source. An IOException becomes UnknownResourceException, which getLink turns into the 404
   * page.
   */
  private void downloadFile(
      final HttpServletResponse response,
      final FileVersionBO fileVersion,
      final TenantId tenantId) {
    final ByteSource fileSource = _fileService.getFileByteSource(fileVersion, tenantId);
    try {
      response.setContentType(fileVersion.getMimeType());
      response.setContentLengthLong(fileVersion.getFileSize());
      ContentDispositionUtil.setContentDispositionAttachment(response::setHeader, fileVersion.getName());
      fileSource.copyTo(response.getOutputStream());
      _documentVersionCountService.increment(ImmutableSet.of(fileVersion.getId()));
    } catch (final IOException e) {
      throw new UnknownResourceException(FILE_NOT_FOUND_MSG);
    }
  }

  /**
   * The PermissionDeniedException propagates from the authenticated endpoints, while getLink
   * converts it into the 404 page.
   */
  private void checkIfPublicLinksAreEnabled(final TenantId tenantId) {
    if (!_settingsService.isPublicLinksEnabled(tenantId)) {
      throw new PermissionDeniedException(PUBLIC_LINKS_DISABLED_MSG);
    }
  }
}
