/*
 * Preview persistence for file versions: creating and updating preview records, finding versions
 * that still need a preview, looking up preview info by storage id, preview id or version id, and
 * deleting or marking previews.
 */
package de.braretix.drive.persistence.file;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FilePreviewInfoBO;
import de.braretix.drive.common.file.model.PreviewId;
import de.braretix.drive.common.file.model.StorageId;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.cursor.Cursor;

public interface FileVersionPreviewDAO {

  void create(final FileVersionPreviewCreateModel createModel);

  void update(final FileVersionPreviewCreateModel createModel);

  ImmutableMap<StorageId, FilePreviewInfoBO> getPreviewInfos(final Set<StorageId> storageIds);

  /**
   * Returns up to limit ids of document versions that have no preview yet, in the order the
   * mapper's query gives.
   */
  List<DocumentVersionId> getNextQueueEntries(final int limit);

  ImmutableMap<PreviewId, FilePreviewInfoBO> getPreviewInfosByPreviewId(final Set<PreviewId> previewIds);

  ImmutableMap<DocumentVersionId, PreviewId> getPreviewIdByFileVersionId(final Set<DocumentVersionId> fileVersions);

  void deletePreviews(final Set<StorageId> storageIds);

  /**
   * Removes preview rows that no file version uses anymore.
   */
  void deleteAllPreviewOrphansWithoutVersions();

  /**
   * The returned cursor reads rows lazily, so it is only usable while its session is still open.
   */
  Cursor<PreviewId> streamOutdatedVersionPreviewIds();

  void markAsDeleted(final PreviewId previewId);
}
