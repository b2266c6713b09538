/*
 * Declares how usage events are recorded. Each event is tagged with an action and a type and
 * carries string key-value parameters. The single-pair method is the one-entry form of the map
 * method.
 */
package de.braretix.drive.business.track;

import com.google.common.collect.ImmutableMap;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Service for tracking usage events.
 */
@ParametersAreNonnullByDefault
public interface TrackingService {

    /**
     * Tracks a single parameter.
     */
    void track(TrackingAction action, TrackingType type, String key,
            String value);

    /**
     * Tracks multiple parameters.
     */
    void track(TrackingAction action, TrackingType type,
            ImmutableMap<String, String> params);

    enum TrackingAction {
        DOWNLOAD_ATTEMPT, UNKNOWN_LINK_REQUESTED, DOWNLOAD,
        WRONG_PASSWORD_SUPPLIED, UNKNOWN_FILE_REQUESTED, PASSWORD_REMOVED,
        PASSWORD_SET, EXPIRATION_DATE_CHANGED
    }

    /**
     * This is the only category, so every event is tagged DRIVE_PUBLIC_LINKS.
     */
    enum TrackingType {
        DRIVE_PUBLIC_LINKS
    }

}
