/*
 * Name error for an empty document name, with a fixed message.
 */
package de.braretix.drive.business.document;

public class IllegalEmptyDocumentNameBusinessException
    extends IllegalDocumentNameBusinesException {

  private static final long serialVersionUID = 1L;

  public IllegalEmptyDocumentNameBusinessException() {
    super("The name of a document may not be empty.");
  }
}
