package de.braretix.drive.content.impl;

import java.io.InputStream;

import org.apache.commons.io.input.ProxyInputStream;

/**
 * {@link InputStream} that checks {@link Check}s before and after each reading.
 *
 */
public class CheckedInputStream extends ProxyInputStream {
  private final Check _check;

  /**
   * Constructor.
   *
   * @param proxy proxy
   * @param check check
   */
  public CheckedInputStream(final InputStream proxy, final Check check) {
    super(proxy);
    _check = check;
  }

  /**
   * Checking before a read keeps a new read from starting once the check fails. Checking after a
   * read catches time spent inside it.
   */
  @Override
  protected void beforeRead(final int n) {
    _check.check();
  }

  @Override
  protected void afterRead(final int n) {
    _check.check();
  }
}
