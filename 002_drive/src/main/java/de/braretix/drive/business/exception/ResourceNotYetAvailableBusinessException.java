package de.braretix.drive.business.exception;

/**
 * Raised when something needs to be generated first. For example, a preview.
 * The intention is to notify the user that the requested value is going to be available but not yet. They must try
 * again at a later point.
 */
public class ResourceNotYetAvailableBusinessException extends RuntimeException {

    /**
     * Values are in seconds. The preview service uses ten while a conversion is queued and five
     * for other pending states.
     */
    public static final int RETRY_AFTER_TEN_SECONDS = 10;
    public static final int RETRY_AFTER_FIVE_SECONDS = 5;
    private static final long serialVersionUID = 1L;
    private int _retryAfter;

    /**
     * @param msg The message to return.
     * @param retryAfter The countdown in seconds, in which the client should try again.
     */
    public ResourceNotYetAvailableBusinessException(String msg, int retryAfter) {
        super(msg);

        _retryAfter = retryAfter;
    }

    public int getRetryAfter() {
        return _retryAfter;
    }

}
