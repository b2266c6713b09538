/*
 * Exposes one boolean feature switch for public links.
 */
package de.braretix.drive.business.common;

public interface FeatureToggleProvider {

    boolean isPublicLinksEnabled();
}
