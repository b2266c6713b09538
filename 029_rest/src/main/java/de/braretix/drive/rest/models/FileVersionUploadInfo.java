/*
 * Upload-related state for a file: the current user's allowed actions, an optional lock and a flag
 * for whether that user owns the lock.
 */
package de.braretix.drive.rest.models;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.authorization.model.StaticAction;

import io.swagger.annotations.ApiModelProperty;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class FileVersionUploadInfo {
    @CheckForNull
    private final FileLock _fileLock;
    /**
     * Passed in separately, not worked out from _fileLock, so the caller must keep the two
     * consistent; with a null lock, this flag is whatever was given.
     */
    private final boolean _currentUserOwnsLock;
    private final ImmutableSet<StaticAction> _allowedActions;

    public FileVersionUploadInfo(final ImmutableSet<StaticAction> allowedActions, @Nullable final FileLock fileLock,
            final boolean currentUserOwnsLock) {
        super();
        _allowedActions = allowedActions;
        _fileLock = fileLock;
        _currentUserOwnsLock = currentUserOwnsLock;
    }

    @ApiModelProperty(value = "the set of allowed actions", required = true)
    @Nonnull
    public ImmutableSet<StaticAction> getAllowedActions() {
        return _allowedActions;
    }

    @CheckForNull
    public FileLock getFileLock() {
        return _fileLock;
    }


    /**
     * Jackson strips the "is" prefix and exposes this as currentUserOwnsLock.
     */
    public boolean isCurrentUserOwnsLock() {
        return _currentUserOwnsLock;
    }
}
