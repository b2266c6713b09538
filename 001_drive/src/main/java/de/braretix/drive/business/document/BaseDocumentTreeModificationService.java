package de.braretix.drive.business.document;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FileInfo;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The basic interface to manipulate the document tree.
 */
@ParametersAreNonnullByDefault
public interface BaseDocumentTreeModificationService
{
    /**
     * Adds a subfolder to the given folder.
     *
     * @param folderId
     *            the folder id
     * @param name
     *            the name of the subfolder
     * @param personId
     *            the person creating the new subfolder
     * @return the new subfolder
     * @throws IllegalDocumentNameBusinesException
     *             in case that the name is invalid
     */
    @Nonnull
    FolderVersionBO addSubFolder(
        DocumentId folderId,
        String name,
        PersonId personId);


    /**
     * Adds the given files to the given folder.
     *
     * @param folderId
     *            the folder id
     * @param files
     *            the files to be written
     * @param personId
     *            the person creating the files
     * @param comment
     *            the comment
     * @param nameValidation
     *            specifies whether the file names have to be validated
     * @return the new files
     * @throws IllegalDocumentNameBusinesException
     *             in case that the name is invalid
     */
    @Nonnull
    ImmutableMap<DocumentVersionId, ByteSourceWithFilename> addFiles(
        DocumentId folderId,
        Iterable<ByteSourceWithFilename> files,
        PersonId personId,
        @Nullable String comment,
        NameValidation nameValidation);


    /**
     * Add an empty document to the given folder.
     *
     * @param folderId
     *            the folder id
     * @param name
     *            the name of the new document
     * @param personId
     *            the person that creates the new document
     * @param comment
     *            optional change comment
     * @param nameValidation
     *            specifies whether the file names have to be validated
     * @return the new document
     * @throws IllegalDocumentNameBusinesException
     *             in case that the name is invalid
     */
    @Nonnull
    DocumentVersionId addEmptyFile(
        DocumentId folderId,
        String name,
        PersonId personId,
        @Nullable String comment,
        NameValidation nameValidation);


    /**
     * @param parentId
     *            the parent id
     * @param fileInfos
     *            filenames and the storage id
     * @param personId
     *            the person that creates the new documents
     * @param comment
     *            an optional change comment
     * @return the new file versions by storage id
     */
    @Nonnull
    ImmutableMap<StorageId, FileVersionBO> addFileInfos(
        DocumentId parentId,
        Iterable<FileInfo> fileInfos,
        PersonId personId,
        @Nullable String comment);


    /**
     * Creates the first folders for each person.
     *
     * @param personIdByItemId
     *            the person id per drive item id
     * @param comment
     *            the comment
     * @throws IllegalDocumentNameBusinesException
     *             in case that the name is invalid
     */
    void createRootFolders(
        Map<ItemId, PersonId> personIdByItemId,
        @Nullable String comment);


    /**
     * Marks a document as deleted. The history of the document is not
     * changed. Only the deletion date and the change ID are set.
     *
     * @param documentId
     *            the document id of the document to be deleted
     * @param personId
     *            the person deleting the document
     * @throws IllegalArgumentException
     *             in case that the given {@code documentId} does not
     *             reference a folder or file
     */
    @Nonnull
    DocumentVersionId deleteDocument(
        DocumentId documentId,
        PersonId personId);


    /**
     * Renames a file.
     *
     * @param fileId
     *            ID of the file
     * @param personId
     *            the person renaming the file
     * @param newName
     *            the new filename
     * @return the saved document version
     * @throws IllegalDocumentNameBusinesException
     *             in case that the name is invalid
     */
    @Nonnull
    FileVersionBO renameFile(
        DocumentId fileId,
        PersonId personId,
        String newName);


    /**
     * Renames a folder.
     *
     * @param folderId
     *            folder id of the folder
     * @param personId
     *            the person renaming the folder
     * @param newName
     *            the new folder name
     * @return the saved document version
     * @throws IllegalDocumentNameBusinesException
     *             in case that the name is invalid
     */
    @Nonnull
    FolderVersionBO renameFolder(
        DocumentId folderId,
        PersonId personId,
        String newName);


    /**
     * Rolls back the documentIds to the second newest version.
     *
     * @param fileIds
     *            the file IDs
     * @return the former versions
     */
    @Nonnull
    ImmutableListMultimap<DocumentId, FileVersionBO>
        rollbackFiles(Set<DocumentId> fileIds);


    /**
     * Stores a new version of a file.
     *
     * @param fileId
     *            the id of the file to be updated
     * @param newFileContent
     *            the files content to be written
     * @param personId
     *            the person saving the file
     * @param comment
     *            a change comment
     * @return the new file version
     */
    @Nonnull
    FileVersionBO uploadNewFileVersion(
        DocumentId fileId,
        ByteSourceWithFilename newFileContent,
        PersonId personId,
        @Nullable String comment);


    /**
     * Restores the given document version to a newer version.
     *
     * @param documentVersionId
     *            the document version to be restored
     * @param personId
     *            the person restoring the file
     * @param changeComment
     *            an optional change comment
     * @return the change representing the restore; or null if no need to
     *         roll back because the document version is still the current
     *         version
     * @throws IllegalArgumentException
     *             in case that the given {@code documentId} does not
     *             reference a folder or file
     */
    @CheckForNull
    ChangeBO restoreVersion(
        DocumentVersionId documentVersionId,
        PersonId personId,
        @Nullable String changeComment);


    /**
     * Moves the given files to another folder.
     *
     * @param targetFolderId
     *            the id of the folder where the files are moved to
     * @param documentIds
     *            the document IDs; for files the ID of its last version
     * @param personId
     *            the person moving the files
     * @throws NotSameItemException
     *             in case that documentIds are from two separate items
     * @throws CycleFoundException
     *             in case that the sources include the target folder
     */
    void moveToFolder(
        DocumentId targetFolderId,
        Set<DocumentId> documentIds,
        PersonId personId)
        throws NotSameItemException, CycleFoundException;


    /**
     * Copies the given files to another folder.
     *
     * @param targetFolderId
     *            the id of the folder where the files are copied to
     * @param publishedFilter
     *            the published filter by documentId
     * @param personId
     *            the person copying the files
     */
    void copyToFolder(
        DocumentId targetFolderId,
        Map<DocumentId, PublishedFilter> publishedFilter,
        PersonId personId);
}
