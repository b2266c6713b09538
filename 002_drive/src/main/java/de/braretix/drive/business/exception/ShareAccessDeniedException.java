package de.braretix.drive.business.exception;

import de.braretix.drive.common.document.model.DocumentId;

import java.util.UUID;

/**
 * An exception that indicates that a share owner does not have the necessary permissions.
 * Wraps the original {@link PermissionDeniedException} to transport information about the share.
 */
public class ShareAccessDeniedException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private final String _shareName;
    /**
     * The raw UUID is stored instead of the DocumentId. The getter builds a new DocumentId on
     * every call.
     */
    private final UUID _shareRootFolderId;

    /**
     * shareRootFolderId must be non-null, because getId() is called on it here. The cause becomes
     * the wrapped exception.
     */
    public ShareAccessDeniedException(final PermissionDeniedException cause, final DocumentId shareRootFolderId, final String shareName) {
        super(cause);
        _shareRootFolderId = shareRootFolderId.getId();
        _shareName = shareName;
    }

    public String getShareName() {
        return _shareName;
    }

    public DocumentId getShareRootFolderId() {
        return new DocumentId(_shareRootFolderId);
    }
}
