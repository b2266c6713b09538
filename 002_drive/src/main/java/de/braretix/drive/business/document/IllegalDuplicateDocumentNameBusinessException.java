/*
 * Name error raised when the target folder already holds the name.
 */
package de.braretix.drive.business.document;

public class IllegalDuplicateDocumentNameBusinessException
    extends IllegalDocumentNameBusinesException {

  private static final long serialVersionUID = 1L;

  public IllegalDuplicateDocumentNameBusinessException() {
    super("The name is already used in the target folder.");
  }
}
