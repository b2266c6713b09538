package de.braretix.drive.business.exception;

/**
 * Raised when preview cannot be generated for a certain file type.
 */
public class NoPreviewPossibleBusinessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message. The preview service throws it for unsupported types and erroneous
     * preview states.
     */
    public NoPreviewPossibleBusinessException(String msg) {
        super(msg);
    }

}
