package de.braretix.drive.business.authorization;

import com.google.common.collect.Ordering;

import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.business.exception.UnknownResourceBusinessException;

import java.util.Collection;

public enum AuthorizationResult {
  /**
   * The requested resource does not exist.
   */
  RESOURCE_NOT_FOUND {
    @Override
    public void throwExcpetion() throws UnknownResourceBusinessException {
      throw new UnknownResourceBusinessException("resource not found");
    }
  },
  /**
   * The user is not allowed to do the operation.
   */
  NOT_ALLOWED {
    @Override
    public void throwExcpetion() throws PermissionDeniedException {
      throw new PermissionDeniedException("not allowed");
    }
  },
  /**
   * The user is allowed to do this
   */
  OK {
    @Override
    public void throwExcpetion() {
      // nothing to throw
    }

    @Override
    public boolean isOk() {
      return true;
    }

  };

  public abstract void throwExcpetion()
      throws UnknownResourceBusinessException, PermissionDeniedException;

  /**
   * Only OK overrides this.
   */
  public boolean isOk() {
    return false;
  }

  /**
   * The results are not ored or anded, because we can have the following authorization:
   * [NOT_ALLOWED, RESOURCE_NOT_FOUND] and we want to give a resources does not exist error here
   */
  public static AuthorizationResult combine(final Collection<AuthorizationResult> results) {
    // Natural order is declaration order, so min prefers RESOURCE_NOT_FOUND, then NOT_ALLOWED,
    // then OK; empty input means NOT_ALLOWED. Reordering the constants changes every combined
    // result.
    return results.isEmpty()
        ? NOT_ALLOWED
        : Ordering.natural().min(results);
  }
}
