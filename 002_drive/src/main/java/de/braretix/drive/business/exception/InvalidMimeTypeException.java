/*
 * Unchecked exception holding the rejected MIME type and the set of accepted types, so a handler
 * can report both; no message or cause is set.
 */
package de.braretix.drive.business.exception;

import java.util.Set;

import org.springframework.util.MimeType;

/**
 * Thrown when MIME type of a file is invalid for the given operation.
 */
public class InvalidMimeTypeException extends RuntimeException {

    private final MimeType _invalidMimeType;
    /**
     * Kept as the caller's own set reference, not a copy.
     */
    private final Set<MimeType> _allowedMimeTypes;


    public InvalidMimeTypeException(final MimeType invalidMimeType, final Set<MimeType> allowedMimeTypes) {
        _invalidMimeType = invalidMimeType;
        _allowedMimeTypes = allowedMimeTypes;
    }

    public MimeType getInvalidMimeType() {
        return _invalidMimeType;
    }

    public Set<MimeType> getAllowedMimeTypes() {
        return _allowedMimeTypes;
    }
}
