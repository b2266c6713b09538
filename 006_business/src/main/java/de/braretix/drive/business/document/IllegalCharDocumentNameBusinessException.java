/*
 * Rejection of a name because of one character, which is put both into the message and into a
 * field so callers can report it without parsing the text.
 */
package de.braretix.drive.business.document;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Exception that is thrown when an item's name is containing invalid
 * characters.
 * 
 */
@ParametersAreNonnullByDefault
public class IllegalCharDocumentNameBusinessException extends IllegalDocumentNameBusinesException {
    private static final long serialVersionUID = 1L;

    private final char _invalidChar;

    public IllegalCharDocumentNameBusinessException(char invalidChar) {
        super("The name contains the invalid character '" + invalidChar + "'.");
        _invalidChar = invalidChar;
    }

    public char getInvalidChar() {
        return _invalidChar;
    }
}
