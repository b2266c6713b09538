/*
 * Tika parse context that wraps every Parser stored in it in a CheckedParser sharing one deadline
 * check, so parsers Tika later takes from the context, such as those for embedded documents, obey
 * the same timeout.
 */
package de.braretix.drive.content.impl;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;

/**
 * helper class to wrap spawned parsers such that ALL parse operations can be
 * aborted
 *
 */
@ParametersAreNonnullByDefault
class CheckedParseContext extends ParseContext {

  private static final long serialVersionUID = 1L;
  private final Check _timeoutCheck;

  CheckedParseContext(final Check timeoutCheck) {
    _timeoutCheck = timeoutCheck;
  }

  @Override
  public <T> void set(final Class<T> key,
      final T value) {
    // Only Parser values are wrapped; every other value is stored unchanged.
    @SuppressWarnings("unchecked")
    T v = (value instanceof Parser)
        ? (T) new CheckedParser((Parser) value, _timeoutCheck)
        : value;
    super.set(key, v);
  }

}
