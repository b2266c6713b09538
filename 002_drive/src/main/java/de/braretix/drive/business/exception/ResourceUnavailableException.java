package de.braretix.drive.business.exception;

import org.jspecify.annotations.Nullable;

/**
 * Runtime exception to be thrown when a resource is unavailable, e.g. not found in database, file storage or wherever.
 */
public class ResourceUnavailableException extends RuntimeException {

    public static final long serialVersionUID = 1L;

    /**
     * Constructor with message.
     *
     * @param message exception message
     */
    public ResourceUnavailableException(final String message) {
        super(message);
    }

    /**
     * Checks whether the first argument is not null (like {@link java.util.Objects#requireNonNull(Object)}). If the
     * first argument is null the second argument is used to construct an instance of an
     * {@link ResourceUnavailableException}. The value is returned otherwise.
     *
     * @param obj   the object to check and return.
     * @param msg   message for the {@link ResourceUnavailableException} if {@code obj} is {@code null}.
     * @param <T>   Type of object.
     * @return the first argument, if it is not {@code null}.
     * @throws ResourceUnavailableException if {@code obj} is {@code null}.
     */
    public static <T> T checkNotNull(final @Nullable T obj, final String msg) {
        // Only null leads to the throw. Empty strings or collections are returned as they are.
        // Returning the value lets a caller check and assign in one expression, e.g. x =
        // checkNotNull(dao.get(id), msg).
        if (obj == null) {
            throw new ResourceUnavailableException(msg);
        }
        return obj;
    }

}
