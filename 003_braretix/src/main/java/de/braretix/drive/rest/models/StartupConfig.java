/*
 * Immutable bundle of settings delivered to a client in a single response. It covers public-link
 * and antivirus switches, the current user's id, an upload size limit, permission to create
 * shares, new file types, a download page URL, sort parameters and an optional all-users group id.
 * Nearly every getter returns its stored value unchanged. The exception is the group id, which is
 * converted into a permission-role string when it is read.
 */
package de.braretix.drive.rest.models;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.document.model.DocumentListSortParams;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.usergroup.model.UserGroupId;

import io.swagger.v3.oas.annotations.media.Schema;

import org.jspecify.annotations.Nullable;

public class StartupConfig {

    /**
     * Stores all arguments as given; allUsersGroupId is the only nullable one.
     */
    public StartupConfig(final boolean publicLinksEnabled, final PersonId currentUser,
            final String fileSyncDownloadPageURL, final ImmutableSet<String> newFileTypes,
            final boolean mayCreateShares, final long uploadMaxFileSize, final @Nullable UserGroupId allUsersGroupId,
            final DocumentListSortParams documentListSortParams, final boolean antiVirusEnabled) {
        this._publicLinksEnabled = publicLinksEnabled;
        this._currentUser = currentUser;
        this._fileSyncDownloadPageURL = fileSyncDownloadPageURL;
        this._newFileTypes = newFileTypes;
        this._mayCreateShares = mayCreateShares;
        this._uploadMaxFileSize = uploadMaxFileSize;
        this._allUsersGroupId = allUsersGroupId;
        this._documentListSortParams = documentListSortParams;
        this._antiVirusEnabled = antiVirusEnabled;
    }

    private final boolean _publicLinksEnabled;

    @Schema(required = true)
    public boolean isPublicLinksEnabled() {
        return this._publicLinksEnabled;
    }

    private final PersonId _currentUser;

    @Schema(required = true)
    public PersonId getCurrentUser() {
        return this._currentUser;
    }

    private final String _fileSyncDownloadPageURL;

    @Schema(required = true)
    /**
     * URL to the download page to install
     */
    public String getFileSyncDownloadPageURL() {
        return this._fileSyncDownloadPageURL;
    }

    private final ImmutableSet<String> _newFileTypes;

    /**
     * Marked as not required in the schema, even though the constructor parameter is not annotated
     * nullable.
     */
    @Schema(required = false)
    public ImmutableSet<String> getNewFileTypes() {
        return this._newFileTypes;
    }

    private final boolean _mayCreateShares;

    @Schema(required = true)
    public boolean isMayCreateShares() {
        return this._mayCreateShares;
    }

    /**
     * A plain long taken as given; this class does not check its range or its unit.
     */
    private final long _uploadMaxFileSize;

    @Schema(required = true)
    public long getUploadMaxFileSize() {
        return this._uploadMaxFileSize;
    }

    private final @Nullable UserGroupId _allUsersGroupId;

    /**
     * Exposes the id as a string rather than as the stored UserGroupId, by converting it through
     * its permission role.
     */
    @Schema(required = true)
    public @Nullable String getAllUsersGroupId() {
        // A missing group yields null without calling asPermissionRole.
        if (this._allUsersGroupId == null) {
            return null;
        }
        return this._allUsersGroupId.asPermissionRole().asString();
    }

    private final DocumentListSortParams _documentListSortParams;

    /**
     * The getter name differs from the field name, so a bean-style serializer such as Jackson
     * names the property documentSortParams.
     */
    public DocumentListSortParams getDocumentSortParams() {
        return this._documentListSortParams;
    }

    private final boolean _antiVirusEnabled;

    @Schema(required = true)
    public boolean isAntiVirusEnabled() {
        return this._antiVirusEnabled;
    }
}
