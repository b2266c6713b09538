/*
 * Abstract unchecked base for rejected document names, carrying only a message.
 */
package de.braretix.drive.business.document;

public abstract class IllegalDocumentNameBusinesException
    extends
    RuntimeException {

  private static final long serialVersionUID = 1L;

  public IllegalDocumentNameBusinesException(final String msg) {
    super(msg);
  }
}
