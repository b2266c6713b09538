package de.braretix.drive.business.common;

/**
 * Provides feature toggles that are stored and {@link Watcher watch}ed in
 * {@link ZookeeperConfigurationService Zookeeper}.
 * 
 */
public interface FeatureToggleProvider {

    /**
     * Returns, if public links features are enabled
     * 
     * @return true, if public links should be visible to users
     */
    boolean isPublicLinksEnabled();

    /**
     * Returns true, if user groups can be added to documents and used for access.
     * 
     * @return true, if user groups features are enabled
     */
    boolean isPeopleUserGroupsEnabled();
    
    /**
     * returns true, if video conversion is enabled
     * @return true, if video conversion is enabled
     */
    boolean isVideoConversionEnabled();

    /**
     * Throws an exception if user group features are not activated.
     * 
     * @throws UnsupportedOperationException
     *             if user group features are not activated.
     */
    default void assertUserGroupsEnabled() {
        // A disabled toggle throws instead of returning a value, so code guarded by this call
        // never runs with user groups off. The implementation treats an unreadable toggle as
        // disabled, so that case throws too.
        if (!isPeopleUserGroupsEnabled()) {
            throw new UnsupportedOperationException("User group features are not activated.");
        }
    }
}
