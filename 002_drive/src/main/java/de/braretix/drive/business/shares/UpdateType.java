/*
 * Distinguishes a newly created share from an update to an existing one.
 */
package de.braretix.drive.business.shares;

public enum UpdateType {
	NEW_SHARE,
	UPDATED_SHARE;
}
