/*
 * Declares how drive code reports tracking events: an action, a type and string parameters.
 */
package de.braretix.drive.business.track;

import com.google.common.collect.ImmutableMap;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface TrackingService {

    void track(final TrackingAction action, final TrackingType type,
            final ImmutableMap<String, String> params);

    /**
     * Shorthand for an event that has exactly one parameter.
     */
    void track(final TrackingAction action, final TrackingType type, final String key,
            final String value);

    
    /**
     * The events that callers can report, from download attempts to password and expiration
     * changes.
     */
    enum TrackingAction {

        DOWNLOAD_ATTEMPT,

        UNKNOWN_LINK_REQUESTED,

        DOWNLOAD,

        WRONG_PASSWORD_SUPPLIED,
        
        UNKNOWN_FILE_REQUESTED,

        PASSWORD_REMOVED,

        PASSWORD_SET,

        EXPIRATION_DATE_CHANGED

    }
    
    
    /**
     * Has a single constant; Java accepts the trailing comma.
     */
    enum TrackingType {
    
        DRIVE_PUBLIC_LINKS,
    
    }
}
