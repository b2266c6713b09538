package de.braretix.drive.common.util;

import java.util.Arrays;

/**
 * Base class of immutable value objects: two objects are equal when they are of the same class and the objects
 * handed to the constructor are equal.
 */
public abstract class AbstractImmutableEqualsObject {

  private final Object[] _equalsObjects;
  private final int _hash;

  protected AbstractImmutableEqualsObject(Object... equalsObjects) {
    _equalsObjects = equalsObjects;
    _hash = 31 * getClass().hashCode() + Arrays.deepHashCode(equalsObjects);
  }

  @Override
  public boolean equals(Object obj) {
    return this == obj || (obj != null && obj.getClass() == getClass()
        && Arrays.deepEquals(_equalsObjects, ((AbstractImmutableEqualsObject) obj)._equalsObjects));
  }

  @Override
  public int hashCode() {
    return _hash;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + Arrays.deepToString(_equalsObjects);
  }
}
