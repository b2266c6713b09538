/*
 * Unchecked exception for a move whose target folder lies below a moved node.
 */
package de.braretix.drive.business.document;

public class CycleFoundException extends RuntimeException {

  private static final long serialVersionUID = 1L;

}
