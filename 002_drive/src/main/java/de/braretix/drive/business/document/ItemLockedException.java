/*
 * Unchecked exception raised when an item lock cannot be acquired.
 */
package de.braretix.drive.business.document;

public class ItemLockedException extends RuntimeException {

  private static final long serialVersionUID = 1L;

}
