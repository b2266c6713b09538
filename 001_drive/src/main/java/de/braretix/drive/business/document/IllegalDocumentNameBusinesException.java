package de.braretix.drive.business.document;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The exception to be thrown when a document name is invalid.
 */
@ParametersAreNonnullByDefault
public abstract class IllegalDocumentNameBusinesException
    extends RuntimeException
{
    private static final long serialVersionUID = 1L;


    /**
     * Unchecked, so no throws clause is needed; only subclasses can be instantiated.
     */
    public IllegalDocumentNameBusinesException(final String msg)
    {
        super(msg);
    }
}
