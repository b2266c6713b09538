package de.braretix.drive.business.document;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Superclass for exceptions that are thrown when an item name does not meet
 * the requirements when it is checked. If an item's name should be changed
 * when it is illegal, no exceptions of this type should be thrown.
 * 
 */
@ParametersAreNonnullByDefault
public abstract class IllegalDocumentNameBusinesException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so methods may throw it without declaring it. Being abstract, only its subclasses
     * are ever thrown.
     */
    public IllegalDocumentNameBusinesException(String msg) {
        super(msg);
    }
}
