/*
 * Immutable bundle of settings for a client: flags for public links and people user groups, the
 * current user's PersonId, a file-sync download page URL, a set of new file types and whether
 * shares may be created. The constructor fixes every value, and the getters carry Swagger
 * annotations that shape the generated API description.
 */
package de.braretix.drive.rest.models;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.person.model.PersonId;

import io.swagger.annotations.ApiModelProperty;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class StartupConfig {
    private final boolean _publicLinksEnabled;
    private final boolean _peopleUserGroupsEnabled;
    private final PersonId _currentUser;
    private final String _fileSyncDownloadPageURL;
    private final ImmutableSet<String> _newFileTypes;
    private final boolean _mayCreateShares;

    /**
     * Arguments are stored without checks; because newFileTypes is an ImmutableSet, it cannot
     * change after construction.
     */
    public StartupConfig(final boolean publicLinksEnabled,
                         final boolean peopleUserGroupsEnabled,
                         final PersonId currentUser,
                         final String fileSyncDownloadPageURL,
                         final ImmutableSet<String> newFileTypes,
                         final boolean mayCreateShares) {
        _publicLinksEnabled = publicLinksEnabled;
        _peopleUserGroupsEnabled = peopleUserGroupsEnabled;
        _currentUser = currentUser;
        _fileSyncDownloadPageURL = fileSyncDownloadPageURL;
        _newFileTypes = newFileTypes;
        _mayCreateShares = mayCreateShares;
    }

    @ApiModelProperty(required = true)
    public boolean isPublicLinksEnabled() {
        return _publicLinksEnabled;
    }

    @ApiModelProperty(required = true)
    public boolean isPeopleUserGroupsEnabled() {
        return _peopleUserGroupsEnabled;
    }

    @ApiModelProperty(required = true)
    @Nonnull
    public PersonId getCurrentUser() {
        return _currentUser;
    }

    @ApiModelProperty(required = true)
    @Nonnull
    public String getFileSyncDownloadPageURL() {
        return _fileSyncDownloadPageURL;
    }

    @ApiModelProperty(required = false)
    @Nonnull
    public ImmutableSet<String> getNewFileTypes() {
        return _newFileTypes;
    }

    @ApiModelProperty(required = true)
    public boolean isMayCreateShares() {
        return _mayCreateShares;
    }
}
