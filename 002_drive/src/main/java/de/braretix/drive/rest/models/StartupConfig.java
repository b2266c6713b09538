/*
 * Immutable bundle of settings and per-user flags sent to the client, set once through the
 * constructor and exposed one getter per field. Most getters carry a Schema annotation stating
 * whether the property is required in the generated API description. Only the all-users group
 * getter converts its value rather than returning the field directly.
 */
package de.braretix.drive.rest.models;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.document.model.DocumentListSortParams;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.usergroup.model.UserGroupId;

import io.swagger.v3.oas.annotations.media.Schema;

import org.jspecify.annotations.Nullable;

public class StartupConfig {

  private final boolean _publicLinksEnabled;
  private final PersonId _currentUser;
  private final String _fileSyncDownloadPageURL;
  private final ImmutableSet<String> _newFileTypes;
  private final boolean _mayCreateShares;
  private final long _uploadMaxFileSize;
  /**
   * May be null; getAllUsersGroupId then returns null instead of converting it.
   */
  private final @Nullable UserGroupId _allUsersGroupId;
  private final DocumentListSortParams _documentListSortParams;
  private final boolean _antiVirusEnabled;

  public StartupConfig(final boolean publicLinksEnabled,
      final PersonId currentUser,
      final String fileSyncDownloadPageURL,
      final ImmutableSet<String> newFileTypes,
      final boolean mayCreateShares,
      final long uploadMaxFileSize,
      final @Nullable UserGroupId allUsersGroupId,
      final DocumentListSortParams documentListSortParams,
      final boolean antiVirusEnabled) {
    super();
    _publicLinksEnabled = publicLinksEnabled;
    _currentUser = currentUser;
    _fileSyncDownloadPageURL = fileSyncDownloadPageURL;
    _newFileTypes = newFileTypes;
    _mayCreateShares = mayCreateShares;
    _uploadMaxFileSize = uploadMaxFileSize;
    _allUsersGroupId = allUsersGroupId;
    _documentListSortParams = documentListSortParams;
    _antiVirusEnabled = antiVirusEnabled;
  }

  @Schema(required = true)
  public boolean isPublicLinksEnabled() {
    return _publicLinksEnabled;
  }

  @Schema(required = true)
  public PersonId getCurrentUser() {
    return _currentUser;
  }

  @Schema(required = true)
  public String getFileSyncDownloadPageURL() {
    return _fileSyncDownloadPageURL;
  }

  /**
   * Marked not required, unlike the other annotated getters.
   */
  @Schema(required = false)
  public ImmutableSet<String> getNewFileTypes() {
    return _newFileTypes;
  }

  @Schema(required = true)
  public boolean isMayCreateShares() {
    return _mayCreateShares;
  }

  @Schema(required = true)
  public long getUploadMaxFileSize() {
    return _uploadMaxFileSize;
  }

  /**
   * Returns the group's permission-role string, the same expression UserGroup.getRoleId uses, so
   * the client can match it against role ids found in share details.
   */
  @Schema(required = true)
  public @Nullable String getAllUsersGroupId() {
    if (_allUsersGroupId == null) {
      return null;
    }

    return _allUsersGroupId.asPermissionRole().asString();
  }

  /**
   * The getter name, not the field name, sets the JSON property, so it appears as
   * documentSortParams; this getter carries no Schema annotation.
   */
  public DocumentListSortParams getDocumentSortParams() {
    return _documentListSortParams;
  }

  @Schema(required = true)
  public boolean isAntiVirusEnabled() {
    return _antiVirusEnabled;
  }

}
