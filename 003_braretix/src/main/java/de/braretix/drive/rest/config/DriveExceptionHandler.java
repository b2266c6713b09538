/*
 * Translates exceptions thrown by REST controllers into error responses. Each handler picks an
 * ErrorCode, which fixes the HTTP status, and a LogLevel. The private handle methods then create
 * an Error with a random uid, log the exception with that uid and return the Error as a JSON body,
 * so a uid reported by a client can be found in the log. The catch-all handler rethrows exceptions
 * carrying @ResponseStatus instead of mapping them. The not-yet-available and IOException handlers
 * build their responses directly, the first adding a Retry-After header and client aborts getting
 * no response at all.
 */
package de.braretix.drive.rest.config;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import de.braretix.drive.business.document.CycleFoundException;
import de.braretix.drive.business.document.IllegalCharDocumentNameBusinessException;
import de.braretix.drive.business.document.IllegalDuplicateDocumentNameBusinessException;
import de.braretix.drive.business.document.IllegalEmptyDocumentNameBusinessException;
import de.braretix.drive.business.document.ItemLockedException;
import de.braretix.drive.business.document.NotSameItemException;
import de.braretix.drive.business.exception.InvalidMimeTypeException;
import de.braretix.drive.business.exception.InvalidShareNameTooLongException;
import de.braretix.drive.business.exception.NoPreviewPossibleBusinessException;
import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.business.exception.ResourceNotYetAvailableBusinessException;
import de.braretix.drive.business.exception.ShareAccessDeniedException;
import de.braretix.drive.business.exception.UnknownResourceBusinessException;
import de.braretix.drive.business.file.VirusFoundException;
import de.braretix.drive.business.file.VirusScanFailedException;
import de.braretix.drive.business.file.VirusScanNotCompletedException;
import de.braretix.drive.business.search.DocumentSearchException;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.filepersistence.common.FilePersistenceConnectionException;
import de.braretix.drive.filepersistence.common.FilePersistenceException;
import de.braretix.drive.rest.exceptions.ApiException;

import io.swagger.v3.oas.annotations.Hidden;

import java.io.IOException;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.tomcat.util.http.fileupload.impl.SizeException;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.NestedRuntimeException;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MimeType;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

/**
 * Central handler for exceptions thrown by controllers. Known exceptions are mapped to an {@link ErrorCode} and
 * logged with a uid that is also part of the response. Exceptions annotated with {@link ResponseStatus} are passed
 * on unchanged.
 */
@Configuration
@ControllerAdvice
public class DriveExceptionHandler extends ResponseEntityExceptionHandler {

    /**
     * The single placeholder receives the uid. The exception, passed last, is logged by SLF4J with
     * its stack trace instead of filling a placeholder.
     */
    private final static String LOG_MESSAGE = "REST-API call throws exception ({})";

    /**
     * One instance is shared by all request threads, which java.util.Random allows; it is seeded
     * with the clock when the class loads.
     */
    private static final Random RNG = new Random(System.currentTimeMillis());

    private final static Logger LOG = LoggerFactory.getLogger(DriveExceptionHandler.class);

    /**
     * The level a handled exception is logged with; every level logs the known
     * {@link DriveExceptionHandler#LOG_MESSAGE}.
     */
    public enum LogLevel {
        DEBUG {
            @Override
            void log(final Throwable e, final Long uid) {
                LOG.debug(LOG_MESSAGE, uid, e);
            }
        },
        INFO {
            @Override
            void log(final Throwable e, final Long uid) {
                LOG.info(LOG_MESSAGE, uid, e);
            }
        },
        WARN {
            @Override
            void log(final Throwable e, final Long uid) {
                LOG.warn(LOG_MESSAGE, uid, e);
            }
        },
        ERROR {
            @Override
            void log(final Throwable e, final Long uid) {
                LOG.error(LOG_MESSAGE, uid, e);
            }
        };

        /**
         * Each constant writes to the shared LOG at its own level, so handlers vary severity only
         * by choosing a constant.
         */
        abstract void log(Throwable e, Long uid);

    }

    /**
     * Each code fixes the HTTP status of its response. Several codes share 400, and clients tell
     * them apart only by the code in the body.
     */
    public enum ErrorCode {
        UNKNOWN(HttpStatus.INTERNAL_SERVER_ERROR),
        PERMISSION_DENIED(HttpStatus.FORBIDDEN),
        INVALID_EMPTY_DOCUMENT_NAME(HttpStatus.BAD_REQUEST),
        INVALID_CHAR_DOCUMENT_NAME(HttpStatus.BAD_REQUEST),
        INVALID_DUPLICATE_DOCUMENT_NAME(HttpStatus.BAD_REQUEST),
        INVALID_SHARE_NAME_TOO_LONG(HttpStatus.BAD_REQUEST),
        FILE_UPLOAD_MAX_SIZE_EXCEEDED(HttpStatus.BAD_REQUEST),
        INVALID_MIME_TYPE(HttpStatus.BAD_REQUEST),
        NOT_FOUND(HttpStatus.NOT_FOUND),
        NOT_IMPLEMENTED(HttpStatus.NOT_IMPLEMENTED),
        NOT_SAME_ITEM(HttpStatus.BAD_REQUEST),
        CYCLE_FOUND(HttpStatus.BAD_REQUEST),
        ITEM_LOCKED(HttpStatus.LOCKED),
        VIRUS_SCAN_RUNNING(HttpStatus.TOO_EARLY),
        VIRUS_SCAN_FAILED(HttpStatus.INTERNAL_SERVER_ERROR),
        VIRUS_FOUND(HttpStatus.UNPROCESSABLE_ENTITY),
        BAD_REQUEST(HttpStatus.BAD_REQUEST),
        UNAUTHORIZED(HttpStatus.UNAUTHORIZED),
        NOT_PUBLISHED(HttpStatus.BAD_REQUEST),
        SERVICE_UNAVAILABLE(HttpStatus.SERVICE_UNAVAILABLE),
        VERSION_CONFLICT(HttpStatus.CONFLICT);

        private final HttpStatus _httpStatus;

        ErrorCode(final HttpStatus status) {
            _httpStatus = status;
        }

        @Hidden
        public HttpStatus getHttpStatus() {
            return _httpStatus;
        }
    }

    /**
     * Body of every mapped error; its public getters supply the JSON properties.
     */
    static class Error {
        private final ErrorCode _errorCode;
        private final ImmutableMap<String, Object> _messageParams;
        private final long _uid; // used for correlating error messages with log detail messages

        public Error(final ErrorCode errorCode) {
            this(errorCode, ImmutableMap.of());
        }

        public Error(final ErrorCode errorCode, final Map<String, ?> messageParams) {
            _errorCode = errorCode;
            // nextInt with bound Integer.MAX_VALUE - 1000000 yields 0 to Integer.MAX_VALUE -
            // 1000001, and adding 1000000 gives a uid from 1000000 to Integer.MAX_VALUE - 1
            // without int overflow. Example: a draw of 0 gives 1000000, the smallest seven-digit
            // uid.
            _uid = RNG.nextInt(Integer.MAX_VALUE - 1000000) + 1000000; // at least 7 digits
            // ImmutableMap.copyOf takes a snapshot and throws on null keys or values, so callers
            // must replace nulls before constructing an Error.
            _messageParams = ImmutableMap.copyOf(messageParams);
        }

        public ErrorCode getErrorCode() {
            return _errorCode;
        }

        public ImmutableMap<String, Object> getMessageParams() {
            return _messageParams;
        }

        public long getUid() {
            return _uid;
        }

    }


    private static ResponseEntity<Error> handle(ErrorCode errorCode, LogLevel logLevel, Throwable e) {
        return handle(new Error(errorCode), logLevel, e);
    }

    /**
     * The exception is logged before the response is built, with the same uid that goes into the
     * body.
     */
    private static ResponseEntity<Error> handle(Error error, LogLevel logLevel, Throwable e) {

        logLevel.log(e, error.getUid());

        return ResponseEntity
                .status(error.getErrorCode().getHttpStatus())
                .contentType(MediaType.APPLICATION_JSON)
                .body(error);
    }

    @ExceptionHandler(PermissionDeniedException.class)
    public ResponseEntity<Error> handlePermissionDenied(PermissionDeniedException e) {
        return handle(ErrorCode.PERMISSION_DENIED, LogLevel.DEBUG, e);
    }

    @ExceptionHandler(InvalidMimeTypeException.class)
    public ResponseEntity<Error> handleInvalidMimeTypeException(InvalidMimeTypeException e) {
        // Map.of also rejects nulls. The allowed types are converted to strings with
        // MimeType.toString, so the body carries plain text values.
        return handle(new Error(ErrorCode.INVALID_MIME_TYPE, Map.of(
            "allowedMimeTypes",
            e.getAllowedMimeTypes()
                            .stream()
                            .map(MimeType::toString)
                            .collect(Collectors.toSet()),
            "invalidMimeType",
            e.getInvalidMimeType().toString())), LogLevel.INFO, e);
    }

    @ExceptionHandler(ShareAccessDeniedException.class)
    public ResponseEntity<Error> handleShareAccessDeniedException(ShareAccessDeniedException e) {
        final String shareName = e.getShareName();
        final DocumentId shareRootFolderId = e.getShareRootFolderId();

        // Strings.nullToEmpty turns a missing share name into an empty string, because
        // ImmutableMap.of would throw on a null value.
        return handle(
            new Error(ErrorCode.PERMISSION_DENIED,
                ImmutableMap.of("requestedDocumentBelongsToShare", true,
                    "shareName", Strings.nullToEmpty(shareName),
                    "shareRootFolderId", shareRootFolderId.toUUIDString())),
            LogLevel.DEBUG,
            e);
    }

    @ExceptionHandler(InvalidShareNameTooLongException.class)
    public ResponseEntity<Error> handleInvalidShareException(InvalidShareNameTooLongException e) {
        return handle(ErrorCode.INVALID_SHARE_NAME_TOO_LONG, LogLevel.ERROR, e);
    }

    @ExceptionHandler(FilePersistenceException.class)
    public ResponseEntity<Error> handleFilePersistence(FilePersistenceException e) {
        return handle(ErrorCode.UNKNOWN, LogLevel.ERROR, e);
    }

    @ExceptionHandler(FilePersistenceConnectionException.class)
    public ResponseEntity<Error> handleFilePersistence(FilePersistenceConnectionException e) {
        return handle(ErrorCode.UNKNOWN, LogLevel.ERROR, e);
    }

    @ExceptionHandler(DocumentSearchException.class)
    public ResponseEntity<Error> handeDocumentSearchException(final DocumentSearchException e) {
        return handle(ErrorCode.UNKNOWN, LogLevel.ERROR, e);
    }

    /**
     * The exception itself supplies the code and the log level, so each ApiException decides its
     * own status and severity.
     */
    @ExceptionHandler(de.braretix.drive.rest.exceptions.ApiException.class)
    public ResponseEntity<?> handleApiException(ApiException e) {
        return handle(e.getErrorCode(), e.getLogLevel(), e);
    }

    /**
     * Spring picks the handler whose exception type is closest to the thrown one, so this runs
     * only when no more specific handler in this class matches.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<Error> handleRuntimeException(Exception e) throws Exception {
        // findAnnotation also searches superclasses, so a subclass of an annotated exception is
        // rethrown as well.
        final ResponseStatus annotation = AnnotationUtils.findAnnotation(e.getClass(), ResponseStatus.class);
        if (annotation != null) {
            // the exception had already a properly configured handler
            // so we simply pass it on
            throw e;
        }

        return handle(ErrorCode.UNKNOWN, LogLevel.ERROR, e);
    }


    /**
     * Keeps nested runtime exceptions, e.g. SQL exceptions, out of the response.
     */
    @ExceptionHandler(value = org.springframework.core.NestedRuntimeException.class)
    public ResponseEntity<Error> handleDataAccessException(NestedRuntimeException e) {
        // NestedRuntimeException is more specific than Exception, so its subclasses land here and
        // become 500 responses even when they carry @ResponseStatus.
        return handle(ErrorCode.UNKNOWN, LogLevel.ERROR, e);
    }


    /**
     * Without a value, Spring takes the handled exception type from the method parameter.
     */
    @ExceptionHandler
    public ResponseEntity<Error> handleIllegalEmptyDocumentNameBusinessException(
            IllegalEmptyDocumentNameBusinessException e) {
        return handle(ErrorCode.INVALID_EMPTY_DOCUMENT_NAME, LogLevel.DEBUG, e);
    }


    @ExceptionHandler
    public ResponseEntity<Error> handleIllegalDuplicateDocumentNameBusinessException(
            IllegalDuplicateDocumentNameBusinessException e) {
        return handle(ErrorCode.INVALID_DUPLICATE_DOCUMENT_NAME, LogLevel.DEBUG, e);
    }


    @ExceptionHandler
    public ResponseEntity<Error> handleIllegalCharDocumentNameBusinessException(
            IllegalCharDocumentNameBusinessException e) {
        // The body carries the rejected character under invalidChar, as the String.valueOf text of
        // what getInvalidChar returns.
        return handle(new Error(
                              ErrorCode.INVALID_CHAR_DOCUMENT_NAME,
                              ImmutableMap.of("invalidChar", String.valueOf(e.getInvalidChar()))
                          ),
                      LogLevel.DEBUG,
                      e);
    }

    @ExceptionHandler(UnknownResourceBusinessException.class)
    public ResponseEntity<Error> handleUnknownResourceBusinessException(final UnknownResourceBusinessException e) {
        return handle(ErrorCode.NOT_FOUND, LogLevel.DEBUG, e);
    }

    @ExceptionHandler(MultipartException.class)
    public ResponseEntity<Error> handleUploadSizeLimitExceededException(final MultipartException e) {
        // Only the chain MultipartException, then IllegalStateException, then SizeException counts
        // as an oversize upload. For example, a file over the limit gets a 400 with maxFileSize
        // set to the permitted size.
        if (e.getCause() instanceof IllegalStateException) {
            final Throwable cause = e.getCause().getCause();
            if (cause instanceof SizeException sizeEx) {
                return handle(new Error(ErrorCode.FILE_UPLOAD_MAX_SIZE_EXCEEDED,
                                        ImmutableMap.of("maxFileSize", sizeEx.getPermittedSize())),
                              LogLevel.DEBUG,
                              e);
            }
        }

        // Every other multipart failure, including a SizeException wrapped in a different way,
        // becomes a 500 logged at ERROR.
        return handle(ErrorCode.UNKNOWN, LogLevel.ERROR, e);
    }

    @ExceptionHandler(NotSameItemException.class)
    public ResponseEntity<Error> handleNotSameItemException(final NotSameItemException e) {
        return handle(ErrorCode.NOT_SAME_ITEM, LogLevel.DEBUG, e);
    }

    @ExceptionHandler(CycleFoundException.class)
    public ResponseEntity<Error> handleCycleFoundException(final CycleFoundException e) {
        return handle(ErrorCode.CYCLE_FOUND, LogLevel.DEBUG, e);
    }

    @ExceptionHandler(ItemLockedException.class)
    public ResponseEntity<Error> handleItemLockedException(final ItemLockedException e) {
        return handle(ErrorCode.ITEM_LOCKED, LogLevel.DEBUG, e);
    }

    @ExceptionHandler(VirusScanNotCompletedException.class)
    public ResponseEntity<Error> handleVirusScanNotCompletedException(final VirusScanNotCompletedException e) {
        // TOO_EARLY is status 425.
        return handle(ErrorCode.VIRUS_SCAN_RUNNING, LogLevel.DEBUG, e);
    }
    
    @ExceptionHandler(VirusFoundException.class)
    public ResponseEntity<Error> handleVirusFoundException(final VirusFoundException e) {
        return handle(ErrorCode.VIRUS_FOUND, LogLevel.DEBUG, e);
    }

    @ExceptionHandler(VirusScanFailedException.class)
    public ResponseEntity<Error> handleVirusScanFailedException(final VirusScanFailedException e) {
        return handle(ErrorCode.VIRUS_SCAN_FAILED, LogLevel.ERROR, e);
    }

    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<Error> handleIllegalArgumentException(final IllegalArgumentException e) {
        // Every IllegalArgumentException not caught earlier, including those from checks deep in
        // business code, becomes a 400 logged only at DEBUG.
        return handle(ErrorCode.BAD_REQUEST, LogLevel.DEBUG, e);
    }

    @ExceptionHandler(NoPreviewPossibleBusinessException.class)
    public ResponseEntity<Error> handleNoPreviewPossibleBusinessException(final NoPreviewPossibleBusinessException e) {
        return handle(ErrorCode.NOT_IMPLEMENTED, LogLevel.DEBUG, e);
    }

    @ExceptionHandler(ResourceNotYetAvailableBusinessException.class)
    public ResponseEntity<Error> handleResourceNotYetAvailableException(final ResourceNotYetAvailableBusinessException e) {
        // Built here rather than through handle() so that Retry-After can be added;
        // e.getRetryAfter() is written as a decimal string, so 30 becomes Retry-After: 30. Unlike
        // handle(), this does not set a JSON content type.
        final var error = new Error(ErrorCode.SERVICE_UNAVAILABLE);
        LogLevel.DEBUG.log(e, error.getUid());

        return ResponseEntity
                       .status(error.getErrorCode().getHttpStatus())
                       .header(HttpHeaders.RETRY_AFTER, Integer.toString(e.getRetryAfter()))
                       .body(error);
    }

    @ExceptionHandler(IOException.class)
    public @Nullable ResponseEntity<Error> handleClientAbortException(final IOException e) {
        // The class is compared exactly, so only ClientAbortException itself matches, not its
        // subclasses.
        if (e.getClass().equals(ClientAbortException.class)) {
            // client aborts get no error response
            LOG.debug("Client closed the connection unexpectedly. This might happen during media streaming.", e);
            // A null ResponseEntity makes Spring treat the request as handled without writing a
            // response.
            return null;
        }

        final var error = new Error(ErrorCode.BAD_REQUEST);
        LogLevel.ERROR.log(e, error.getUid());

        // badRequest() gives the 400 status directly, which matches the BAD_REQUEST code stored in
        // the body.
        return ResponseEntity.badRequest().contentType(MediaType.APPLICATION_JSON).body(error);
    }
}
