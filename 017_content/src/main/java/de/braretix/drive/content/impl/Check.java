package de.braretix.drive.content.impl;

import java.io.Serializable;

/** Checks, that can be executed at any point in a more complex operation. */
@FunctionalInterface
interface Check extends Serializable {
  /**
   * executes the check.
   *
   * @throws CheckException if the check fails
   */
  default void check() {
    // Unchecked, so it can unwind through stream reads and SAX callbacks that declare no matching
    // exception. It carries no message.
    if (!isOk()) {
      throw new CheckException();
    }
  }

  /** @return {@code true} if the check is ok */
  boolean isOk();

  /** Failed check exception. */
  class CheckException extends RuntimeException {
    private static final long serialVersionUID = 1L;
  }
}
