/*
 * Bundles the settings a client reads at startup: switches for public links and share creation,
 * the current user, a download page URL, the file types offered for new files, the upload size
 * limit, the all-users group and the document list sort settings. All values are fixed by the
 * constructor and never change afterwards. The Schema annotations mark in the OpenAPI description
 * which of these properties a client can rely on.
 */
package de.braretix.drive.rest.models;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.document.model.DocumentListSortParams;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.usergroup.model.UserGroupId;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class StartupConfig
{

    private final boolean _publicLinksEnabled;
    private final PersonId _currentUser;
    private final String _fileSyncDownloadPageURL;
    /**
     * An empty set is allowed; its getter is the only one marked required = false in the schema.
     */
    private final ImmutableSet<String> _newFileTypes;
    private final boolean _mayCreateShares;
    private final long _uploadMaxFileSize;
    private final UserGroupId _allUsersGroupId;
    private final DocumentListSortParams _documentListSortParams;

    public StartupConfig(
        final boolean publicLinksEnabled,
        final PersonId currentUser,
        final String fileSyncDownloadPageURL,
        final ImmutableSet<String> newFileTypes,
        final boolean mayCreateShares,
        final long uploadMaxFileSize,
        @Nullable final UserGroupId allUsersGroupId,
        final DocumentListSortParams documentListSortParams)
    {
        _publicLinksEnabled = publicLinksEnabled;
        _currentUser = currentUser;
        _fileSyncDownloadPageURL = fileSyncDownloadPageURL;
        _newFileTypes = newFileTypes;
        _mayCreateShares = mayCreateShares;
        _uploadMaxFileSize = uploadMaxFileSize;
        // May be null when no all-users group is known; getAllUsersGroupId then returns null.
        _allUsersGroupId = allUsersGroupId;
        _documentListSortParams = documentListSortParams;
    }

    @Schema(required = true)
    public boolean isPublicLinksEnabled()
    {
        return _publicLinksEnabled;
    }

    @Schema(required = true)
    @Nonnull
    public PersonId getCurrentUser()
    {
        return _currentUser;
    }

    @Schema(required = true)
    @Nonnull
    public String getFileSyncDownloadPageURL()
    {
        return _fileSyncDownloadPageURL;
    }

    @Schema(required = false)
    @Nonnull
    public ImmutableSet<String> getNewFileTypes()
    {
        return _newFileTypes;
    }

    @Schema(required = true)
    public boolean isMayCreateShares()
    {
        return _mayCreateShares;
    }

    @Schema(required = true)
    public long getUploadMaxFileSize()
    {
        return _uploadMaxFileSize;
    }

    /**
     * Returns not the id object but its permission-role string, the same form UserGroup and Tenant
     * give from getRoleId, so a client can compare it with role ids in share details.
     */
    @CheckForNull
    @Schema(required = true)
    public String getAllUsersGroupId()
    {
        if (_allUsersGroupId == null)
        {
            return null;
        }
        return _allUsersGroupId.asPermissionRole().asString();
    }

    @Nonnull
    public DocumentListSortParams getDocumentSortParams()
    {
        return _documentListSortParams;
    }
}
