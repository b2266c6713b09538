package de.braretix.drive.rest.exceptions;

import de.braretix.drive.rest.config.DriveExceptionHandler;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * This exception is thrown when a resource does not exist
 *
 */
@ParametersAreNonnullByDefault
public class UnknownResourceException extends ApiException
{
   private static final long serialVersionUID = 1L;

   /**
    * Constructor
    *
    * @param message
    *           A message to put in the response for error
    */
   public UnknownResourceException(final String message)
   {
      super(message);
   }

   @Override
   public DriveExceptionHandler.ErrorCode getErrorCode()
   {
      // Reported as NOT_FOUND; no log level override, so DEBUG applies.
      return DriveExceptionHandler.ErrorCode.NOT_FOUND;
   }
}
