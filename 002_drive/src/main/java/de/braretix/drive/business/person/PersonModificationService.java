package de.braretix.drive.business.person;

import de.braretix.drive.common.person.model.PersonId;

import org.jspecify.annotations.Nullable;

/**
 * Enables modification of person data (e.g. via an integrated user service).
 * 
 */
public interface PersonModificationService {

    /**
     * Saves person data from an external system and makes it available for check access in DRIVE.
     * 
     * @param personId unique id of this person
     * @param email primary email of this person
     * @param fullname full first and last name of this person (may be same as first+last if not separable)
     * @param firstname optional first name
     * @param lastname optional last name
     * @param imageUrl optional URL of a profile image
     * @param profileHash optional hash value for profile synchronization (if you have a modification date, use that value
     *            cast to String, otherwise you might take the image id). Note that this can be the empty string if it is
     *            not supported by your user service.
     * @param active true if the person account is active in the user management system. Inactive users cannot log in.
     * @param blocked true if the person cannot perform requests, but may remain active/logged in.
     * @param deleted true if the person account has been deleted in the user management system. No requests for this user
     *            are possible, and the user cannot log in.
     */
    void savePerson(PersonId personId, final String email, final String fullname, final String firstname,
            final String lastname, final String imageUrl, final String profileHash, final boolean active,
            boolean blocked, boolean deleted, final @Nullable String tenantIdString);

}
