package de.braretix.drive.business.search;

import javax.annotation.ParametersAreNonnullByDefault;

/** An exception with the search. */
@ParametersAreNonnullByDefault
public class DocumentSearchException extends RuntimeException
{
	/**
	 * Unchecked, so the throws clause on search only documents it and callers are not forced to
	 * catch it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception.
	 *
	 * @param message
	 *            the message as a String.
	 * @param cause
	 *            the cause for this exception.
	 */
	public DocumentSearchException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
