package de.braretix.drive.business.search;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Unchecked, so callers of search need not catch it. It wraps Solr and I/O failures.
 */
@ParametersAreNonnullByDefault
public class DocumentSearchException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the detailed message
	 * @param cause an optional nested throwable, e.g. the root cause of this exception
	 */
	public DocumentSearchException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
