package de.braretix.drive.business.exception;

import de.braretix.drive.common.document.model.DocumentId;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/** The user who creates or revoke a share is not allowed to do so for that folder */
@ParametersAreNonnullByDefault
public class ShareAccessDeniedException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final String _shareName;
  private final UUID _shareRootFolderId;

  public ShareAccessDeniedException(
      PermissionDeniedException cause, DocumentId shareRootFolderId, String shareName) {
    // The message is derived from the cause's toString().
    super(cause);
    // Only the raw UUID is kept; the getter builds a new DocumentId on every call instead of
    // returning a stored one.
    _shareRootFolderId = shareRootFolderId.getId();
    _shareName = shareName;
  }

  @Nonnull
  public String getShareName() {
    return _shareName;
  }

  @Nonnull
  public DocumentId getShareRootFolderId() {
    return new DocumentId(_shareRootFolderId);
  }
}
