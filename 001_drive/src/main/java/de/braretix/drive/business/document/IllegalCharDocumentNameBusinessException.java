package de.braretix.drive.business.document;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The exception to be thrown when a document name has an invalid character.
 */
@ParametersAreNonnullByDefault
public class IllegalCharDocumentNameBusinessException
    extends IllegalDocumentNameBusinesException
{
    private static final long serialVersionUID = 1L;

    private final char _invalidChar;


    public IllegalCharDocumentNameBusinessException(final char invalidChar)
    {
        // The character also stays in a field, so callers can read it via getInvalidChar without
        // parsing the message.
        super("The name contains the invalid character '" + invalidChar + "'.");
        _invalidChar = invalidChar;
    }


    /**
     * @return the invalid character which was found in the filename.
     */
    public char getInvalidChar()
    {
        return _invalidChar;
    }
}
