/*
 * Immutable holder for three values returned together: the set of allowed actions, an optional
 * file lock, and a flag saying whether the current user owns that lock. All three are supplied by
 * the caller and returned unchanged.
 */
package de.braretix.drive.rest.models;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.authorization.model.StaticAction;

import io.swagger.v3.oas.annotations.media.Schema;

import org.jspecify.annotations.Nullable;

public class FileVersionUploadInfo {
    private final @Nullable FileLock _fileLock;
    
    /**
     * Stores the arguments with no consistency check between fileLock and currentUserOwnsLock; the
     * flag can be true even when fileLock is null.
     */
    public FileVersionUploadInfo(
            final ImmutableSet<StaticAction> allowedActions, 
            final @Nullable FileLock fileLock, 
            final boolean currentUserOwnsLock) {
        this._allowedActions = allowedActions;
        this._fileLock = fileLock;
        this._currentUserOwnsLock = currentUserOwnsLock;
    }
    
    private final ImmutableSet<StaticAction> _allowedActions;

    @Schema(description = "the set of allowed actions", required = true)
    public ImmutableSet<StaticAction> getAllowedActions() {
        return this._allowedActions;
    }

    /**
     * This getter has no schema annotation, unlike getAllowedActions.
     */
    public @Nullable FileLock getFileLock() {
        return this._fileLock;
    }
    
    private final boolean _currentUserOwnsLock;
    
    public boolean isCurrentUserOwnsLock(){
        return this._currentUserOwnsLock;
    }
}
