/*
 * Keeps every parser stored in this Tika parse context under one shared Check: a Parser value
 * passed to set is wrapped in a CheckedParser before it is stored, so nested parses run through
 * the context stop when the check fails.
 */
package de.braretix.drive.content.impl;

import java.util.Objects;

import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;

/** {@link ParseContext} that wraps internal parsers by {@link CheckedParser}. */
class CheckedParseContext extends ParseContext {
  private static final long serialVersionUID = 1L;
  private final Check _timeoutCheck;

  CheckedParseContext(final Check timeoutCheck) {
    _timeoutCheck = timeoutCheck;
  }

  @Override
  public <T> void set(final Class<T> key, final T value) {
    T v =
        value instanceof Parser p //
            ? (T) new CheckedParser(p, _timeoutCheck) //
            : value;
    super.set(key, v);
  }

  @Override
  public boolean equals(final Object o) {
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CheckedParseContext that = (CheckedParseContext) o;
    // Equality and hash code depend only on the shared check, not on the stored entries.
    return Objects.equals(_timeoutCheck, that._timeoutCheck);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(_timeoutCheck);
  }
}
