/*
 * Unchecked exception for a move whose target and nodes are in different items.
 */
package de.braretix.drive.business.document;

public class NotSameItemException extends RuntimeException {

  private static final long serialVersionUID = 1L;

}
