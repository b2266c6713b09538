/*
 * Base for typed ids holding a primitive long; two ids are equal only when they are the same
 * concrete class and hold the same value, and the hash mixing value and class name is computed
 * once.
 */
package de.braretix.drive.common.model;

import com.google.common.base.Function;

import de.braretix.drive.common.NullPermeableFunction;

import java.util.Objects;

public abstract class LongId {

  /**
   * Yields the bare number, for example "42", whereas toString on a PersonId gives "PersonId(42)".
   */
  public static final Function<LongId, String> TO_VALUE_STRING =
      new NullPermeableFunction<LongId, String>() {
        @Override
        protected String applySafe(LongId input) {
          return String.valueOf(input._id);
        }
      };

  private final long _id;

  private final int _hash;

  public LongId(long id) {
    _id = id;
    _hash = Objects.hash(id, getClass().getName());
  }

  public long getId() {
    return _id;
  }

  @Override
  public final int hashCode() {
    return _hash;
  }

  @Override
  public final boolean equals(Object obj) {
    return this == obj || (obj != null && getClass().equals(obj.getClass()) && _id == ((LongId) obj)._id);
  }

  @Override
  public final String toString() {
    return getClass().getSimpleName() + "(" + _id + ")";
  }

}
