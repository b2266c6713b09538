/*
 * Wraps a PermissionDeniedException with the name and root folder of the share it concerned, so
 * that handlers can report which share was refused.
 */
package de.braretix.drive.business.exception;

import de.braretix.drive.common.document.model.DocumentId;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A person tried to perform some action, for which s/he lacks permission on a
 * specific share.
 */
@ParametersAreNonnullByDefault
public class ShareAccessDeniedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String _shareName;

	private final UUID _shareRootFolderId;

	public ShareAccessDeniedException(
		final PermissionDeniedException cause,
		final DocumentId shareRootFolderId,
		final String shareName) {
		super(cause);
		// Only the raw UUID is kept, and the getter builds a new DocumentId from it on every call.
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
