package de.braretix.drive.business.exception;

import org.jspecify.annotations.Nullable;

/**
 * An unknown resource was requested.
 */
public class UnknownResourceBusinessException extends RuntimeException {
    /**
     * serial version UID required for serializable classes.
     */
    private static final long serialVersionUID = 1L;

    public UnknownResourceBusinessException(final String msg) {
        super(msg);
    }

    /**
     * Checks whether the first argument is not null (like {@link java.util.Objects#requireNonNull(Object)}). If the
     * first argument is null the second argument is used to construct an instance of an
     * {@link UnknownResourceBusinessException}. The value is returned otherwise.
     *
     * @param obj the object to check and return.
     * @param msg message for the {@link UnknownResourceBusinessException} if {@code obj} is {@code null}.
     * @param <T> Type of object.
     * @return the first argument, if it is not {@code null}.
     * @throws UnknownResourceBusinessException if {@code obj} is {@code null}.
     */
    public static <T> T checkNotNull(final @Nullable T obj, final String msg) {
        // This has the same contract as ResourceUnavailableException.checkNotNull but throws a
        // different type. Which helper a caller picks decides how a missing value surfaces.
        if (obj == null) {
            throw new UnknownResourceBusinessException(msg);
        }
        return obj;
    }

}
