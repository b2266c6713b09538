/*
 * Name error that records the single offending character, so callers can report it.
 */
package de.braretix.drive.business.document;

public class IllegalCharDocumentNameBusinessException
    extends IllegalDocumentNameBusinesException {

  private static final long serialVersionUID = 1L;

  private final char _invalidChar;

  /**
   * Creates an exception.
   *
   * @param invalidChar
   *     The character which violates the filename.
   */
  public IllegalCharDocumentNameBusinessException(final char invalidChar) {
    // The message quotes the character, for example "The name contains the invalid character
    // '/'.".
    super(
        "The name contains the invalid character '" + invalidChar
            + "'.");
    _invalidChar = invalidChar;
  }

  public char getInvalidChar() {
    return _invalidChar;
  }
}
