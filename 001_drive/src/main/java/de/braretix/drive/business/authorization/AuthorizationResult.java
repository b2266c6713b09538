package de.braretix.drive.business.authorization;

import com.google.common.collect.Ordering;

import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.business.exception.UnknownResourceBusinessException;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The result of an authorization check.
 */
@ParametersAreNonnullByDefault
public enum AuthorizationResult
{
  /**
   * is returned if the requested resource could not be found.
   */
  RESOURCE_NOT_FOUND
  {
    @Override
    public void throwExcpetion() throws UnknownResourceBusinessException
    {
      throw new UnknownResourceBusinessException("resource not found");
    }
  },
  /**
   * is returned, if the operation is not allowed.
   */
  NOT_ALLOWED
  {
    @Override
    public void throwExcpetion() throws PermissionDeniedException
    {
      throw new PermissionDeniedException("not allowed");
    }
  },
  /**
   * is returned if the operation is allowed.
   */
  OK
  {
    @Override
    public void throwExcpetion()
    {
      // ok does not throw any exception
    }

    @Override
    public boolean isOk()
    {
      return true;
    }
  };

  /**
   * Throw an exception, if the check result was not ok.
   *
   * @throws UnknownResourceBusinessException
   *           the requested resource could not be found
   * @throws PermissionDeniedException
   *           if the operation was not permitted
   */
  public abstract void throwExcpetion() throws UnknownResourceBusinessException,
      PermissionDeniedException;

  /**
   * @return is the check result is ok?
   */
  public boolean isOk()
  {
    // Only OK overrides this, so both failure results report false.
    return false;
  }

  /**
   * Combine a set of authorization results to a single value.
   * <p>
   * If the collection is empty, {@link #NOT_ALLOWED} is returned.
   *
   * @param results
   *          the results
   * @return the most restrictive result within the set
   */
  @Nonnull
  public static AuthorizationResult combine(final Collection<AuthorizationResult> results)
  {
    // Ordering.natural() on an enum follows declaration order: RESOURCE_NOT_FOUND < NOT_ALLOWED <
    // OK. min therefore picks the most restrictive result, e.g. {OK, NOT_ALLOWED,
    // RESOURCE_NOT_FOUND} gives RESOURCE_NOT_FOUND. Reordering the constants changes this outcome.
    return results.isEmpty() ? NOT_ALLOWED : Ordering.natural().min(results);
  }
}
