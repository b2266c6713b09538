package de.braretix.drive.business.authorization;

import com.google.common.collect.Ordering;

import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.business.exception.UnknownResourceBusinessException;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The enum entries are ordered such that the most severe exception is the smallest.
 * For exceptions, this means those appear first in this enum.
 * For successful ones, they appear after the exceptions.
 */
@ParametersAreNonnullByDefault
public enum AuthorizationResult {
  /**
   * Declaration order is the severity order that combine uses. Moving a constant changes which
   * result wins.
   */
  RESOURCE_NOT_FOUND {
    @Override
    public void throwExcpetion() throws UnknownResourceBusinessException {
      throw new UnknownResourceBusinessException("resource not found");
    }
  },
  NOT_ALLOWED {
    @Override
    public void throwExcpetion() throws PermissionDeniedException {
      throw new PermissionDeniedException("not allowed");
    }
  },
  OK {
    @Override
    public void throwExcpetion() {
      // ok
    }

    @Override
    public boolean isOk() {
      return true;
    }
  };

  public abstract void throwExcpetion()
      throws UnknownResourceBusinessException, PermissionDeniedException;

  /**
   * Only OK overrides this to return true.
   */
  public boolean isOk() {
    return false;
  }

  /**
   * Combine several authorization results.
   * <p>
   * Most severe result wins (whose enum entry was declared first)
   *
   * @param results
   *          some seq of results; an empty seq yields NOT_ALLOWED
   * @return the most severe result
   */
  @Nonnull
  public static AuthorizationResult combine(Collection<AuthorizationResult> results) {
    // An empty input denies rather than allows. For example, {OK, NOT_ALLOWED, RESOURCE_NOT_FOUND}
    // gives RESOURCE_NOT_FOUND, and {OK, OK} gives OK. A null element makes the natural-order
    // comparison throw.
    return results.isEmpty() ? NOT_ALLOWED : Ordering.natural().min(results);
  }
}
