/*
 * Base for values that supply a non-null string used in record keys.
 */
package de.braretix.judoclient.model;

import javax.annotation.Nonnull;

public abstract class Keyable {

	@Nonnull
	public abstract String key();

}
