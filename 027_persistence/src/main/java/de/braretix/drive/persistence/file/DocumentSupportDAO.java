package de.braretix.drive.persistence.file;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FileVersionBO;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * DAO containing support methods for {@link DocumentVersionDAO}.
 */
@ParametersAreNonnullByDefault
public interface DocumentSupportDAO {

	/**
	 * Returns the changes to a rollback back to the given document versions.
	 * Folders cannot be rolled back and are thus not contained in the result.
	 * <p>
	 * Security: Read access is required
	 * 
	 * @param versions
	 *            the versions to roll back to
	 * @return the additional changes required to get to the given versions
	 */
	@Nonnull
	public ImmutableListMultimap<DocumentId, FileVersionBO> rollbackFiles(Set<DocumentId> versions);

	/**
	 * Returns the pathes to the root folder starting from the given location.
	 * If the location is not readable or not part of the change, the result for
	 * it will be empty.
	 * <p>
	 * Security: Read access is required
	 * 
	 * @param locationIds
	 *            the locations to get the pathes for
	 * @param filter
	 *            the filter defining which changes to read from
	 * @return the pathes, ordered from root document to the destination
	 *         document version
	 */
	@Nonnull
	public ImmutableListMultimap<DocumentVersionId, DocumentVersionId> getPath(Set<DocumentVersionId> locationIds, PublishedFilter filter);

	/**
	 * Returns all documents contained in a folder. If the given document is not
	 * a folder, the result will be empty. The result will also be empty if the
	 * folder does not exist.
	 * 
	 * @param versions
	 *            the versions of the folder to load
	 * @return the document versions found in a folder recursively
	 */
	@Nonnull
	public ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> getFolderContentsRecursive(
			Set<DocumentVersionId> versions);

	/**
	 * Looks up document versions by their own version ids. Each id maps to at most one BO, because
	 * the result is an ImmutableMap.
	 */
	@Nonnull
	public ImmutableMap<DocumentVersionId, DocumentVersionBO> getDocumentVersionsByIds(Set<DocumentVersionId> versionIds);

	/**
	 * Keys are change ids, not version ids. A change can introduce several document versions, so
	 * one key may map to many BOs, kept in list order. This mirrors
	 * FileVersionDAO#getFileVersionsByChangeIds.
	 */
	@Nonnull
	public ImmutableListMultimap<DocumentVersionId, DocumentVersionBO> getDocumentVersionsByChangeIds(Set<DocumentVersionId> versionIds);

}
