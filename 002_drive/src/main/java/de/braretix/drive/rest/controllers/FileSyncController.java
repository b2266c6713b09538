/*
 * Serves three endpoints for a sync client, each keyed by a JWT in the path: download a file
 * version, upload a new version of its document, and report what the token's person may do with
 * that document. Each handler first resolves the token through FileSyncService into a person id
 * and a version id; a null result means the token is rejected. Who is acting comes only from that
 * person id, never from a session. Upload and access info also require the token's version to
 * still be the document's newest one, so a client holding a token for an outdated version gets a
 * version conflict.
 */
package de.braretix.drive.rest.controllers;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.io.ByteSource;
import com.google.common.net.MediaType;

import de.braretix.drive.business.authorization.AuthorizationContextProvider;
import de.braretix.drive.business.authorization.PersonAuthorizationContext;
import de.braretix.drive.business.document.DocumentTreeModificationService;
import de.braretix.drive.business.document.DocumentVersionCountService;
import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.business.file.FileService;
import de.braretix.drive.business.sync.FileSyncService;
import de.braretix.drive.business.sync.OpenDocumentTokenContent;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.rest.document.DocumentFrontendService;
import de.braretix.drive.rest.exceptions.DocumentVersionConflictException;
import de.braretix.drive.rest.exceptions.UnknownResourceException;
import de.braretix.drive.rest.file.FileLockFrontendService;
import de.braretix.drive.rest.models.FileLock;
import de.braretix.drive.rest.models.FileVersionUploadInfo;
import de.braretix.drive.rest.util.ContentDispositionUtil;
import de.braretix.drive.rest.util.MultipartUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.io.IOUtils;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.async.AsyncRequestNotUsableException;

/**
 * A controller which implements file synchronization in the frontend
 */
@RestController
@RequestMapping(value = "/sync", produces = "application/json")
public class FileSyncController {

    /**
     * Shared by every not-found case, including a failed download copy, so the client cannot tell
     * a missing version from a broken stream.
     */
    private static final String REQUESTED_FILE_WAS_NOT_FOUND = "Requested file was not found";

    private static final Logger LOG = LoggerFactory.getLogger(FileSyncController.class);

    private final FileSyncService _fileSyncService;

    private final AuthorizationContextProvider _authorizationContextProvider;

    private final FileService _fileService;

    private final DocumentTreeModificationService _documentTreeModificationService;

    /**
     * Creates the FileItem that buffers an upload body before it is handed on as a ByteSource.
     */
    private final FileItemFactory _fileItemFactory;

    private final DocumentFrontendService _documentFrontendService;

    private final FileLockFrontendService _fileLockFrontendService;

    private final DocumentVersionCountService _documentVersionCountService;

    /**
     * Creates and {@link FileSyncController}
     * 
     * @param fileSyncService
     *            The {@link FileSyncService} to use
     * @param authorizationContextProvider
     *            The {@link AuthorizationContextProvider} to use
     * @param fileService
     *            The {@link FileService} to use
     * @param documentTreeModificationService
     *            The {@link DocumentTreeModificationService} to use
     * @param fileItemFactory
     *            The {@link FileItemFactory} to use
     * @param documentFrontendService
     *            The {@link DocumentFrontendService} to use
     * @param fileLockFrontendService
     *            The {@link FileLockFrontendService} to use
     * @param documentVersionCountService
     *            The {@link DocumentVersionCountService} to use
     */
    @Autowired
    public FileSyncController(final FileSyncService fileSyncService, final AuthorizationContextProvider authorizationContextProvider,
            final FileService fileService, final DocumentTreeModificationService documentTreeModificationService,
            final FileItemFactory fileItemFactory, final DocumentFrontendService documentFrontendService,
            final FileLockFrontendService fileLockFrontendService, final DocumentVersionCountService documentVersionCountService) {
        _fileSyncService = fileSyncService;
        _authorizationContextProvider = authorizationContextProvider;
        _fileService = fileService;
        _documentTreeModificationService = documentTreeModificationService;
        _fileItemFactory = fileItemFactory;
        _documentFrontendService = documentFrontendService;
        _fileLockFrontendService = fileLockFrontendService;
        _documentVersionCountService = documentVersionCountService;
    }

    /**
     * Downloads the content of the file version identified by the provided JWT token
     * 
     * @param response
     *            The {@link HttpServletResponse} to directly write the content to
     * @param jwtToken
     *            The json web token
     */
    @RequestMapping(value = "fileversion/{jwtToken:.+}/download", method = RequestMethod.GET)
    public void downloadFileVersion(final HttpServletResponse response, @PathVariable final String jwtToken) {
        // A null result means the token did not validate; the response becomes 403 with an empty
        // body.
        final OpenDocumentTokenContent parsedToken = _fileSyncService.validateAndParseJWT(jwtToken);
        if (parsedToken == null) {
            response.setStatus(HttpStatus.FORBIDDEN.value());
            return;
        }
        final DocumentVersionId fileVersionId = parsedToken.getVersionId();

        // Usage is recorded for the token's person and version before the read check below runs.
        _fileSyncService.markFileSyncUsage(parsedToken.getPersonId(), fileVersionId);
        // The authorization context is built from the person named in the token, because the
        // request carries no other identity.
        final PersonAuthorizationContext authCtx = _authorizationContextProvider.forPerson(parsedToken.getPersonId());
        // Read access is checked on the version id itself, before the version is loaded or any
        // content is sent.
        _documentFrontendService.checkRead(authCtx, fileVersionId);

        final FileVersionBO fileVersion = _fileService.getSingleVersionById(fileVersionId);
        if (fileVersion == null) {
            throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
        }

        final ByteSource fileSource = _fileService.getFileByteSource(fileVersion, null);

        try {
            // Type, length and disposition headers are set before any body bytes are copied, since
            // headers can no longer change once the response starts streaming.
            response.setContentType(fileVersion.getMimeType());
            // The length comes from the stored file size, not from counting the bytes actually
            // copied.
            response.setContentLengthLong(fileVersion.getFileSize());
            ContentDispositionUtil.setContentDispositionAttachment(response::setHeader, fileVersion.getName());
            fileSource.copyTo(response.getOutputStream());
            // The download counter is raised only after the whole copy finished without an
            // exception, so an aborted transfer is not counted.
            _documentVersionCountService.increment(ImmutableSet.of(fileVersionId));
        } catch (final AsyncRequestNotUsableException e) {
            // ignored: the response can no longer be written, e.g. because the client closed its connection early
        } catch (final IOException e) {
            // An I/O failure during the copy is logged and reported to the client as a missing
            // file.
            LOG.warn("Could not send file to just-filesync", e);
            throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
        }
    }

    /**
     * Uploads a new file version
     * 
     * @param response
     *            The {@link HttpServletResponse}
     * @param jwtToken
     *            The json web token
     * @param request
     *            The {@link HttpServletRequest}
     * @return the URI to open the new file version
     */
    @RequestMapping(value = "fileversion/{jwtToken:.+}/upload", method = RequestMethod.PUT, produces = "text/plain")
    public @Nullable String uploadFileVersion(final HttpServletResponse response, @PathVariable final String jwtToken,
            final HttpServletRequest request) {
        // An invalid token gives 403 and a null body, just as in the download handler.
        final OpenDocumentTokenContent parsedToken = _fileSyncService.validateAndParseJWT(jwtToken);
        if (parsedToken == null) {
            response.setStatus(HttpStatus.FORBIDDEN.value());
            return null;
        }
        final PersonId personId = parsedToken.getPersonId();
        final PersonAuthorizationContext authCtx = _authorizationContextProvider.forPerson(personId);

        // The token's version is the one being replaced; the new content is attached to that
        // version's document.
        final FileVersionBO versionToUpdate = _fileService.getSingleVersionById(parsedToken.getVersionId());
        if (versionToUpdate == null) {
            throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
        }
        final DocumentId fileId = versionToUpdate.getDocumentId();
        // Write permission is checked on the document id, not on the version id.
        authCtx.check((AbstractId) fileId, StaticAction.DOCUMENT_WRITE);
        // Example: the token names version v1, but the document's latest version is v2, so a
        // DocumentVersionConflictException is thrown and nothing is read from the request.
        assertIsNewestVersion(versionToUpdate.getId(), fileId);

        // The item gets field name "file", is not a form field, keeps the old version's file name,
        // and uses the old type unless getMimeType returns null for a generic binary type.
        final FileItem fileItem = _fileItemFactory.createItem("file", getMimeType(versionToUpdate), false, versionToUpdate.getName());
        try {
            // Closing the stream in try-with-resources before the item is read guarantees the
            // buffered content is complete when it is turned into a ByteSource.
            try (OutputStream outputStream = fileItem.getOutputStream()) {
                IOUtils.copy(request.getInputStream(), outputStream);
            }
            // The uploading person, taken from the token, is passed as the author of the new
            // version.
            final FileVersionBO newFileVersion = _documentTreeModificationService.uploadNewFileVersion(fileId,
                    MultipartUtil.fileItemToByteSource(fileItem), personId);
            // The returned text is the URI FileSyncService builds for the newly created version
            // and the same person.
            return _fileSyncService.getOpenDocumentUri(newFileVersion.getId(), personId);

        } catch (IOException e) {
            // A failure while buffering or storing the upload is logged and answered with 500 and
            // a null body.
            LOG.error("Failed to upload new file version", e);
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
            return null;
        } finally {
            // The item's stored content is deleted whether the upload succeeded or failed, after
            // uploadNewFileVersion has already consumed it.
            fileItem.delete();
        }
    }

    /**
     * Returns null for application/octet-stream and the stored type otherwise, so a generic binary
     * type is not copied onto the buffered item.
     */
    private @Nullable String getMimeType(final FileVersionBO versionToUpdate) {
        // Example: "application/octet-stream" gives null, while "text/plain" is returned as is;
        // Guava's MediaType.parse throws IllegalArgumentException if the stored type cannot be
        // parsed.
        return MediaType.OCTET_STREAM.is(MediaType.parse(versionToUpdate.getMimeType())) ? null : versionToUpdate.getMimeType();
    }

    /**
     * Get file access info for the file identified by the provided JWT token
     * 
     * @param jwtToken
     *            The json web token
     * @return The {@link FileVersionUploadInfo} object
     */
    @RequestMapping(value = "fileversion/{jwtToken:.+}/accessInfo", method = RequestMethod.GET)
    public FileVersionUploadInfo getFileAccessInfo(@PathVariable final String jwtToken) {
        final OpenDocumentTokenContent parsedToken = _fileSyncService.validateAndParseJWT(jwtToken);
        if (parsedToken == null) {
            // Unlike the other handlers, an invalid token throws here, because this handler
            // returns a body object instead of writing a status.
            throw new PermissionDeniedException(INVALID_JWT_TOKEN_MSG);
        }
        final PersonId personId = parsedToken.getPersonId();
        final FileVersionBO version = _fileService.getSingleVersionById(parsedToken.getVersionId());
        if (version == null) {
            throw new UnknownResourceException(REQUESTED_FILE_WAS_NOT_FOUND);
        }
        final DocumentId fileId = version.getDocumentId();
        // Access info is refused for outdated versions too, so a client cannot learn about upload
        // rights through an old token.
        assertIsNewestVersion(parsedToken.getVersionId(), fileId);

        // Both write and read are asked for in one call; the set read for the document holds those
        // of the two actions the person is granted.
        final ImmutableSet<StaticAction> allowedActions = _authorizationContextProvider.forPerson(personId)
                .may(ImmutableSetMultimap.of(fileId, StaticAction.DOCUMENT_WRITE, fileId, StaticAction.DOCUMENT_READ)).get(fileId);

        // The lock is looked up per document; null means the document currently has no lock.
        final FileLock fileLock = _fileLockFrontendService.getFileLocks(ImmutableSet.of(fileId)).get(fileId);
        // The last argument is true only when a lock exists and its owner is the token's person.
        return new FileVersionUploadInfo(allowedActions, fileLock, fileLock != null && fileLock.getOwner().getId().equals(personId));
    }

    private void assertIsNewestVersion(final DocumentVersionId versionToUpdate, final DocumentId fileId) {
        // A document with no file version yields null, and then the check passes.
        final FileVersionBO latestFileVersion = _fileService.getLastFileVersion(fileId);
        // Versions are compared by id only; any difference from the latest id counts as a
        // conflict.
        if (latestFileVersion != null && !latestFileVersion.getId().equals(versionToUpdate)) {
            throw new DocumentVersionConflictException(
                    String.format("Failed to update file version with id %s because a newer file version with id %s exists already",
                            versionToUpdate, latestFileVersion.getId()));
        }
    }

    /**
     * Message for tokens that fail parsing or validation in the access info handler.
     */
    private static final String INVALID_JWT_TOKEN_MSG = "Failed to parse or validate the provided JWT token. ";

}
