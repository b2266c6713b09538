package de.braretix.drive.rest.exceptions;

import de.braretix.drive.rest.config.DriveExceptionHandler;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Base class for all API exceptions.<br />
 * <br />
 * Subclasses of this exception should provide a way to
 * get logging level and error code.
 *
 */
@ParametersAreNonnullByDefault
public abstract class ApiException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   /**
    * Constructor
    *
    * @param message
    *           the error message
    */
   ApiException(final String message)
   {
      // The constructor is package-private, so only exception classes in this package can extend
      // ApiException.
      super(message);
   }

   /**
    * Gets the error code that describes this exception.
    *
    * @return the error code of this exception
    */
   @Nonnull
   public abstract DriveExceptionHandler.ErrorCode getErrorCode();

   /**
    * Gets the level at which this exception should be logged.
    *
    * @return the log level, {@link DriveExceptionHandler.LogLevel#DEBUG} unless overridden
    */
   @Nonnull
   public DriveExceptionHandler.LogLevel getLogLevel()
   {
      // Subclasses that do not override this are logged at DEBUG.
      return DriveExceptionHandler.LogLevel.DEBUG;
   }
}
