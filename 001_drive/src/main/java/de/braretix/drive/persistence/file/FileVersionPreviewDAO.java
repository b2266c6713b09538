package de.braretix.drive.persistence.file;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FilePreviewInfoBO;
import de.braretix.drive.common.file.model.PreviewId;
import de.braretix.drive.common.file.model.StorageId;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * How to manage the defined previews in the database. If the <code>DELETE_FOR</code> status is set,
 * the {@link FilePreviewInfoBO} is not actually deleted. This is done by cleanup tasks.
 */
@ParametersAreNonnullByDefault
public interface FileVersionPreviewDAO {
  /**
   * Create a new preview info in the database.
   *
   * @param model the new model
   */
  void create(final FileVersionPreviewCreateModel model);

  /**
   * Update an existing preview info.
   *
   * @param model the model
   */
  void update(final FileVersionPreviewCreateModel model);

  /**
   * Gets the preview info objects for the given storage IDs. Preview info object which are in state
   * <code>DELETE_FOR</code> are returned as well.
   *
   * @param storageIds the requested storage IDs
   * @return the preview info objects
   */
  @Nonnull
  ImmutableMap<StorageId, FilePreviewInfoBO> getPreviewInfos(final Set<StorageId> storageIds);

  /**
   * Gets the next <code>limit</code> entries from the preview queue.
   *
   * @param limit the number of entries to return.
   */
  @Nonnull
  List<DocumentVersionId> getNextQueueEntries(final int limit);

  /**
   * Gets the preview info objects for the given preview ID. Preview info object which are in state
   * <code>DELETE_FOR</code> are returned as well.
   *
   * @param previewIds the requested preview IDs
   * @return the preview info objects
   */
  @Nonnull
  ImmutableMap<PreviewId, FilePreviewInfoBO>
      getPreviewInfosByPreviewId(final Set<PreviewId> previewIds);

  /**
   * get the preview IDs by their file version IDs
   *
   * @param fileVersionIds The requested IDs. The resulting map must not contain entries for
   *          non-existing documents or non-existing previews.
   * @return a mapping of the {@link PreviewId}s, keyed by their {@link DocumentVersionId}s
   */
  @Nonnull
  ImmutableMap<DocumentVersionId,
      PreviewId> getPreviewIdByFileVersionId(final Set<DocumentVersionId> fileVersionIds);

  /**
   * Set the preview status of all preview info objects with the given storage IDs to
   * <code>DELETE_FOR</code>. Existing differences in <code>status</code> are ignored.
   *
   * @param storageIds storage IDs which have at least one preview
   */
  void deletePreviews(Set<StorageId> storageIds);

  /**
   * Deletes the preview info objects whose status is <code>DELETE_FOR</code> and no
   * <code>FileVersion</code>s exist.
   */
  void deleteAllPreviewOrphansWithoutVersions();
}
