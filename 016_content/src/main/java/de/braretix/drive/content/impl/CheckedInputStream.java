package de.braretix.drive.content.impl;

import java.io.InputStream;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.io.input.ProxyInputStream;

/**
 * An InputStream that checks an abort condition before and after every call to
 * read.
 */
@ParametersAreNonnullByDefault
public class CheckedInputStream extends ProxyInputStream {
  private final Check _check;

  public CheckedInputStream(final InputStream proxy, final Check check) {
    super(proxy);
    _check = check;
  }

  /**
   * Checking both before and after each read catches an expired check before a new read starts and
   * right after a slow read returns.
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
