package de.braretix.drive.persistence.file;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * DAO for versions of document locations.
 */
@ParametersAreNonnullByDefault
public interface FileVersionDAO {

	/**
	 * Creates a new document location version. The version must be added to a
	 * change later.
	 *
	 * @return a new document location
	 */
	@Nonnull
	public FileVersionCreateModel fileVersionCreateModel();

	/**
	 * Creates a new document location version for an import.
	 * 
	 * @param id the version id to use
	 * @return a new document location
	 */
	@Nonnull
	public FileVersionCreateModel fileVersionCreateModelForImport(DocumentVersionId id);

	/**
	 * Inserts one or more document location versions.
	 *
	 * @param createModels models for the entities to insert
	 */
	public void insertFileVersions(Iterable<FileVersionCreateModel> createModels);

	/**
	 * Gets one or more document location versions by their id.
	 * <p>
	 * Security: Read access is required
	 *
	 * @param ids ids of the document location versions to load
	 * @return BOs for the id instances in ids, only if access is allowed
	 */
	@Nonnull
	public ImmutableMap<DocumentVersionId, FileVersionBO> getByIds(Set<DocumentVersionId> ids);

	/**
	 * Gets the latest versions of a document limited to <tt>count</tt> entries. The
	 * versions must be part of the given change. Deleting a document must result
	 * in a file version with the deleted state.
	 *
	 * @param id id of the document whose versions to load
	 * @param changeId change id to filter the versions
	 * @param count maximum number of versions to load
	 * @return the latest document locations for the document version id
	 */
	@Nonnull
	public ImmutableList<FileVersionBO> getLatestVersions(DocumentId id, PublishedFilter changeId, int count);

	/**
	 * Gets the latest version for each file. The versions must be part of the
	 * given change if given. Deleting a document must result in a file version
	 * with the deleted state.
	 * <p>
	 * Security: Read access is required
	 *
	 * @param ids ids of the files to load
	 * @param filter a filter defining which changes are allowed
	 * @return the latest document locations for the document ids
	 */
	@Nonnull
	public ImmutableListMultimap<DocumentId, FileVersionBO> getVersionsByDocumentIds(
			Set<DocumentId> ids,
			PublishedFilter filter);

	/**
	 * Deletes the given versions.
	 *
	 * @param versionIds ids of file versions to delete.
	 */
	public void deleteFileVersions(ImmutableSet<DocumentVersionId> versionIds);

	/**
	 * Loads the file versions introduced by the given change ids. Results are multimapped by the change id.
	 *
	 * @param changeIds the change ids whose introduced file versions to load.
	 * @return file versions introduced by the given changes will be part of the returned multimap.
	 */
	@Nonnull
	public ImmutableListMultimap<DocumentVersionId, FileVersionBO> getFileVersionsByChangeIds(
			Set<DocumentVersionId> changeIds);

	/**
	 * Gets the storage ids associated with the given changes.
	 *
	 * @param changeIds the ids of the changes
	 * @return storage ids introduced by the changes
	 */
	@Nonnull
	public ImmutableSet<StorageId> getStorageIdsIntroducedInChange(Set<DocumentVersionId> changeIds);

	/**
	 * Deletes the given changes and the file version introduced by them.
	 *
	 * @param changeIds the change ids to delete.
	 */
	public void deleteIntroducedByChanges(Set<DocumentVersionId> changeIds);

	/**
	 * Filters the given storage id set to include only existing storage ids. Storage ids
	 * which are not used by existing file versions will be removed from the result.
	 *
	 * @param storageIds the storage ids to filter
	 * @return a subset of the given storage ids which are still in use.
	 */
	@Nonnull
	public ImmutableSet<StorageId> filterExistingStorageIds(Set<StorageId> storageIds);
}
