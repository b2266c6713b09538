package de.braretix.drive.persistence.file;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.item.model.ItemId;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * How the database deals with {@link FileVersionBO}s.
 */
@ParametersAreNonnullByDefault
public interface FileVersionDAO {
  /**
   * Create a new {@link FileVersionCreateModel}.
   */
  @Nonnull
  public FileVersionCreateModel fileVersionCreateModel();

  /**
   * Create a new {@link FileVersionCreateModel}.
   */
  @Nonnull
  public FileVersionCreateModel fileVersionCreateModel(final DocumentVersionId id);

  /**
   * Insert new {@link FileVersionBO}s in the database. The given models are used to generate the
   * actual {@link FileVersionBO}s.
   *
   * @param models The models.
   */
  public void insertFileVersions(final Iterable<FileVersionCreateModel> models);

  /**
   * get the {@link FileVersionBO} by its ID
   *
   * @param ids The requested IDs. The resulting map must not contain entries for non-existing
   *          documents
   * @return a mapping of the {@link FileVersionBO} instances, keyed by their IDs
   */
  @Nonnull
  public ImmutableMap<DocumentVersionId, FileVersionBO> getByIds(
      final Set<DocumentVersionId> ids);

  /**
   * get all {@link FileVersionBO}s for the given change IDs.
   *
   * @param changeIds The requested IDs. The resulting map must not contain entries for non-existing
   *          documents
   * @return an immutable mapping of the {@link FileVersionBO} instances, keyed by the change IDs
   */
  @Nonnull
  public ImmutableListMultimap<DocumentVersionId, FileVersionBO> getFileVersionsByChangeIds(
      final Set<DocumentVersionId> changeIds);

  /**
   * get all {@link FileVersionBO} with the given document IDs. The resulting map will contain empty
   * lists for documents without file versions.
   *
   * @param fileIds a set of document IDs
   * @param publishedFilter public/private/published version filter.
   * @return an immutable mapping of the {@link FileVersionBO} instances, keyed by document ID.
   */
  @Nonnull
  public ImmutableListMultimap<DocumentId, FileVersionBO> getVersionsByDocumentIds(
      final Set<DocumentId> fileIds, PublishedFilter publishedFilter);

  /**
   * Gets the last n versions of the given file.
   *
   * @param fileId the file id
   * @param publishedFilter public/private/published version filter.
   * @param limit if non-negative, this will limit the number of returned versions
   * @return the latest versions
   */
  @Nonnull
  public ImmutableList<FileVersionBO> getLatestVersions(final DocumentId fileId,
      final PublishedFilter publishedFilter, int limit);

  /**
   * Deletes the given file versions together with their corresponding entries in the
   * DocumentVersion table
   *
   * @param fileVersionIds the {@link FileVersionBO}s to delete based on the document version id
   */
  public void deleteFileVersions(final Set<DocumentVersionId> fileVersionIds);

  /**
   * Checks which of the given storage IDs are actually referenced by a file version.
   *
   * @param storageIds the storage ID to check
   * @return The set of storage IDs that are referenced, an empty set otherwise.
   */
  @Nonnull
  public Set<StorageId> getReferencedStorageIds(Set<StorageId> storageIds);

  /**
   * get all {@link FileVersionBO} for the given item
   *
   * @param id The item id
   * @return Return a list of the available {@link FileVersionBO}s for the given item
   */
  @Nonnull
  public List<FileVersionBO> getAllVersionsForItem(final ItemId id);

  /**
   * delete all {@link FileVersionBO} for the given item
   *
   * @param itemId The item id
   */
  public void deleteAllFromItem(final ItemId itemId);

  /**
   * Find all storageIds that are referenced only by versions of the given item
   *
   * @param itemId The item id
   * @return Set of storage ids that are exclusive to the given item.
   */
  @Nonnull
  public Set<StorageId> getExclusiveStorageIdsForItem(ItemId itemId);
}
