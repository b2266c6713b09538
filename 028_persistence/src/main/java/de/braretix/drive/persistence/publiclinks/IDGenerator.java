/*
 * Supplies random string IDs, used as keys for new public links.
 */
package de.braretix.drive.persistence.publiclinks;

import javax.annotation.Nonnull;

public interface IDGenerator
{
	@Nonnull
	String randomID();
}
