/*
 * Operations that span both files and folders: deleting documents together with their versions,
 * resolving the ancestor path of versions, collecting everything below folders at any depth, and
 * loading versions by id or change id without knowing whether each one is a file or a folder.
 * Results are immutable Guava maps and multimaps keyed by the requested ids.
 */
package de.braretix.drive.persistence.file;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;

import java.util.Set;

public interface DocumentSupportDAO {

	ImmutableListMultimap<DocumentId, FileVersionBO> deleteFiles(Set<DocumentId> fileIds);

	ImmutableListMultimap<DocumentVersionId, DocumentVersionId> getPath(Set<DocumentVersionId> ids);

	ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> getFolderContentsRecursive(
			Set<DocumentVersionId> folderVersions);

	ImmutableMap<DocumentVersionId, DocumentVersionBO> getDocumentVersionsByIds(
			Set<DocumentVersionId> documentVersions);

	DocumentVersionBO getDocumentVersionById(final DocumentVersionId documentVersionId);

	ImmutableListMultimap<DocumentVersionId, DocumentVersionBO> getDocumentVersionsByChangeIds(
			Set<DocumentVersionId> changeIds);

	void deleteFolders(Set<DocumentId> unfilteredIds);

}
