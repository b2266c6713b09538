/*
 * Typed wrapper around an id value whose equality and hash depend on a fixed pair: the wrapped id
 * plus either the concrete class name or an extra object passed by the caller. With the
 * one-argument constructor, ids of different subclasses holding the same value are unequal.
 */
package de.braretix.drive.common.model;

import com.google.common.base.Function;

import de.braretix.drive.common.NullPermeableFunction;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public abstract class AbstractId<T> {

  private final T _id;
  /**
   * Computed once in the constructor, so the wrapped id must not change in any way that affects
   * its hash after construction.
   */
  private final int _hash;
  private final Object[] _hashObjects;

  public AbstractId(T id) {
    _id = id;
    _hashObjects = new Object[] { _id, getClass().getName() };
    _hash = Arrays.hashCode(_hashObjects);
  }

  /**
   * The class name is left out of equality here, so instances of different subclasses built with
   * an equal id and an equal extra object compare equal.
   */
  public AbstractId(T id, Object additionalEqualsObject) {
    _id = id;
    _hashObjects = new Object[] { _id, additionalEqualsObject };
    _hash = Arrays.hashCode(_hashObjects);
  }

  @Nonnull
  public final T getId() {
    return _id;
  }

  @Override
  public final int hashCode() {
    return _hash;
  }

  @Override
  public final boolean equals(Object obj) {
    return this == obj ||
           (obj instanceof AbstractId &&
            Arrays.equals(_hashObjects, ((AbstractId<?>) obj)._hashObjects));
  }

  @Override
  public final String toString() {
    return _id.toString();
  }

  @Nonnull
  public static final <ID> Function<AbstractId<ID>, ID> toInternalIdFunction() {
    return new NullPermeableFunction<AbstractId<ID>, ID>() {
      @Override
      public ID applySafe(AbstractId<ID> input) {
        return input.getId();
      }
    };
  }
}
