/*
 * Response data for uploading a new file version. It combines the caller's allowed actions, the
 * current lock if there is one, and whether that lock belongs to the caller.
 */
package de.braretix.drive.rest.models;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.authorization.model.StaticAction;

import io.swagger.v3.oas.annotations.media.Schema;

import org.jspecify.annotations.Nullable;

public class FileVersionUploadInfo {
  private final @Nullable FileLock _fileLock;
  /**
   * Computed elsewhere and stored as given; this class does not derive it from _fileLock.
   */
  private final boolean _currentUserOwnsLock;
  private final ImmutableSet<StaticAction> _allowedActions;

  public FileVersionUploadInfo(
      final ImmutableSet<StaticAction> allowedActions,
      final @Nullable FileLock fileLock,
      final boolean currentUserOwnsLock) {
    _allowedActions = allowedActions;
    _fileLock = fileLock;
    _currentUserOwnsLock = currentUserOwnsLock;
  }

  @Schema(description = "the set of allowed actions", required = true)
  public ImmutableSet<StaticAction> getAllowedActions() {
    return _allowedActions;
  }

  public @Nullable FileLock getFileLock() {
    return _fileLock;
  }

  public boolean isCurrentUserOwnsLock() {
    return _currentUserOwnsLock;
  }
}
