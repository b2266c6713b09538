/*
 * Person data shown in responses: id, full name, image URL, profile hash and the active, blocked
 * and deleted flags. As a ShareRoleDetails, it also reports a role id derived from its person id.
 * Equality and the hash code both use the one array from getHashObjects, so they stay consistent.
 */
package de.braretix.drive.rest.models;

import com.google.common.base.Objects;

import de.braretix.drive.common.person.model.PersonId;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Person wrapper class.
 */
@ParametersAreNonnullByDefault
public class Person implements ShareDetails.ShareRoleDetails {
    private final PersonId _id;
    private final String _fullname;
    private final String _imageUrl;
    private final String _profileHash;
    private final boolean _active;
    private final boolean _blocked;
    private final boolean _deleted;

    public Person(final PersonId id, final String fullname, final String imageUrl, final String profileHash,
            final boolean active, final boolean blocked, final boolean deleted) {
        super();
        _id = id;
        _fullname = fullname;
        _imageUrl = imageUrl;
        _profileHash = profileHash;
        _active = active;
        _blocked = blocked;
        _deleted = deleted;
    }

    @Nonnull
    public PersonId getId() {
        return _id;
    }

    @Nonnull
    public String getFullname() {
        return _fullname;
    }

    @Nonnull
    public String getImageUrl() {
        return _imageUrl;
    }

    @Nonnull
    public String getProfileHash() {
        return _profileHash;
    }

    public boolean isActive() {
        return _active;
    }

    public boolean isBlocked() {
        return _blocked;
    }

    public boolean isDeleted() {
        return _deleted;
    }

    @Override
    public String getRoleId() {
        // The role id comes from the person id alone, so two Person objects that differ in name or
        // flags still share a role id.
        return _id.asPermissionRole().asString();
    }

    @Nonnull
    private Object[] getHashObjects() {
        // Adding a field means adding it here, or equals and hashCode will ignore it.
        return new Object[]{_id, _fullname, _imageUrl, _profileHash, _active, _blocked, _deleted};
    }

    @Override
    public boolean equals(final Object obj) {
        // && binds tighter than ||, so this reads as obj == this || (obj is a Person and all seven
        // values match). Arrays.equals compares element by element.
        return obj == this || obj != null && obj instanceof Person
                && Arrays.equals(getHashObjects(), ((Person) obj).getHashObjects());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getHashObjects());
    }
}
