package de.braretix.drive.business.document;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Exception that is thrown when an item's name is empty.
 * 
 */
@ParametersAreNonnullByDefault
public class IllegalEmptyDocumentNameBusinessException extends IllegalDocumentNameBusinesException {
    private static final long serialVersionUID = 1L;

    /**
     * Takes no argument; the message is fixed because an empty name has no detail to report.
     */
    public IllegalEmptyDocumentNameBusinessException() {
        super("The name of a document may not be empty.");
    }
}
