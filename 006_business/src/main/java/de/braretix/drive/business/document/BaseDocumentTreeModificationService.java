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
import java.util.function.Consumer;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface BaseDocumentTreeModificationService {
    /**
     * Change comment that is used for any migrated document, file, or folder.
     */
    String DOCUMENT_TO_DRIVE_MIGRATION_PURPOSE = "DOCUMENT_TO_DRIVE_MIGRATION";

    /**
     * Add a new folder to the tree. To add files to any folder, use
     * {@link #addFiles(DocumentId, Iterable, PersonId, String, NameValidation)}.
     * 
     * @param parentId
     *                   the ID of the parent of the new folder.
     * @param newName
     *                   the name to give to the new folder.
     * @param owner
     *                   the owner and creator of the folder.
     */
    @Nonnull
    FolderVersionBO addSubFolder(DocumentId parentId, String newName, PersonId owner);

    /**
     * Adds new files to the given folder
     *
     * @param owner
     *                       the person adding the files.
     * @param byteSources
     *                       the files to add in the folder.
     * @param nameValidation
     *                       whether the new filenames should automatically be
     *                       modified to make them unique.
     * @returns the versions of the new files created in the operation, mapped
     *          to the files they were created from.
     */
    @Nonnull
    ImmutableMap<DocumentVersionId, ByteSourceWithFilename> addFiles(DocumentId id,
            Iterable<ByteSourceWithFilename> byteSources, PersonId owner, @Nullable String optChangeComment,
            NameValidation nameValidation);

    /**
     * Adds a new file with no content to the given folder.
     *
     * @param folderId
     *                           the ID of the folder to add a new file in.
     * @param newName
     *                           the name of the new file to add.
     * @param owner
     *                           the person adding the file.
     * @param optChangeComment
     *                           any comment that may have been entered on adding
     *                           this file.
     * @param nameValidation
     *                           decides whether the name should be changed to make
     *                           it valid.
     * @returns the version of the new file created in the operation.
     */
    @Nonnull
    DocumentVersionId addEmptyFile(DocumentId folderId, String newName, PersonId owner,
            @Nullable String optChangeComment, NameValidation nameValidation);

    /**
     * Migration-safe version of {@link #addFiles}
     * 
     * @param folderId
     *                          see {@link #addFiles}
     * @param fileInfos
     *                          the files to add.
     * @param personId
     *                          the person adding the files.
     * @param optChangeComment
     *                          see {@link #addFiles}
     * @return the new file versions by their storage IDs.
     */
    @Nonnull
    ImmutableMap<StorageId, FileVersionBO> addFileInfos(DocumentId folderId, Iterable<FileInfo> fileInfos,
            PersonId personId, @Nullable String optChangeComment);

    /**
     * Creates new root folders.
     * 
     * @param rootFolderOwners
     *                             this map maps the IDs of all folders to create
     *                             to their user.
     * @param optChangeComment
     *                             the reason to give for the creation.
     */
    void createRootFolders(Map<ItemId, PersonId> rootFolderOwners, @Nullable String optChangeComment);

    /**
     * Deletes a document from the tree.
     * 
     * @param oldId
     *                          the ID of the item to delete.
     * @param personId
     *                          the ID of the person doing the deletion.
     */
    @Nonnull
    DocumentVersionId deleteDocument(DocumentId oldId, PersonId personId);

    /**
     * Renames an existing file in the tree.
     * 
     * @param oldId
     *                      the ID of the item to rename.
     * @param modifyingUser
     *                      the ID of the person doing the modification.
     * @param newName
     *                      the new name of the item.
     */
    @Nonnull
    FileVersionBO renameFile(DocumentId oldId, PersonId modifyingUser, String newName);

    /**
     * Renames an existing folder in the tree.
     * 
     * @param oldId
     *                      the ID of the item to rename.
     * @param modifyingUser
     *                      the ID of the person doing the modification.
     * @param newName
     *                      the new name of the item.
     */
    @Nonnull
    FolderVersionBO renameFolder(DocumentId oldId, PersonId modifyingUser, String newName);

    /**
     * Rolls back the given files.
     * 
     * @param documentIds
     *                       the IDs of the files to roll back.
     */
    @Nonnull
    ImmutableListMultimap<DocumentId, FileVersionBO> rollbackFiles(Set<DocumentId> documentIds);

    /**
     * @param documentId
     *                        the ID of the document to add the version to.
     * @param byteSources
     *                        the file content to upload as new version.
     * @param modifyingUser
     *                        the person adding the version.
     * @param optChangeComment
     *                        any comment to add to the version.
     */
    @Nonnull
    FileVersionBO uploadNewFileVersion(DocumentId documentId,
            ByteSourceWithFilename byteSources, PersonId modifyingUser, @Nullable String optChangeComment);

    /**
     * Restores an old version. If the passed version ID is already the current
     * one, then nothing is done and {@code null} is returned.
     *
     * @param versionId
     *                        the version to restore.
     * @param restoringPerson
     *                        the person performing the restoration.
     * @param optComment
     *                        any comment to give to the restoring version.
     */
    @CheckForNull
    ChangeBO restoreVersion(DocumentVersionId versionId, PersonId restoringPerson,
            @Nullable String optComment);

    /**
     * Moves the list of document IDs to the given target folder.
     * 
     * @param folderId
     *                          the ID of the folder to move the items to.
     * @param documentIds
     *                          the IDs of the documents to move.
     * @param movingPerson
     *                          the person doing the move.
     * @throws CycleFoundException
     *                                     is thrown when a folder is moved into
     *                                     itself.
     * @throws NotSameItemException
     *                                     is thrown when the documents do not
     *                                     belong to the same item.
     */
    void moveToFolder(DocumentId folderId, Set<DocumentId> documentIds, PersonId movingPerson)
            throws NotSameItemException, CycleFoundException;

    /**
     * Copies the list of document IDs to the given target folder.
     * 
     * @param folderId
     *                           the ID of the folder to copy the items to.
     * @param contentsFilters
     *                           the IDs of the documents to copy, each with the
     *                           filter restricting what is copied.
     * @param copyingPerson
     *                           the person doing the copy.
     */
    void copyToFolder(DocumentId folderId, Map<DocumentId, PublishedFilter> contentsFilters,
            PersonId copyingPerson);

    /**
     * Adds a file stored by the migration system.
     * 
     * @param migrationFile
     *                               the migrated file to add.
     * @param parentId
     *                               the ID of the file's parent.
     * @param storageId
     *                               the ID the file should be stored with.
     * @param afterCommit
     *                               receives runnables to run after the DB
     *                               commit.
     * @return the new file's version ID.
     */
    @Nonnull
    DocumentVersionId addNewFileFromMigration(DocumentMigrationService.MigrationFile migrationFile,
            StorageId storageId, DocumentId parentId, Consumer<Runnable> afterCommit);

    /**
     * Adds a file version stored by the migration system.
     * 
     * @param migrationFile
     *                               the migrated file version to add.
     * @param parentId
     *                               the ID of the file's parent.
     * @param storageId
     *                               the ID the file should be stored with.
     * @param afterCommit
     *                               receives runnables to run after the DB
     *                               commit.
     * @return the new file's version ID.
     */
    @Nonnull
    DocumentVersionId addNewFileVersionFromMigration(DocumentMigrationService.MigrationFile migrationFile,
            StorageId storageId, DocumentId parentId, Consumer<Runnable> afterCommit);

    /**
     * Merges {@code topTarget} onto {@code bottomSource}.
     * 
     * @param topTarget
     *                     the version to make the new head.
     * @param bottomSource
     *                     the source version that the merge result should be
     *                     added to.
     */
    void merge(DocumentVersionId topTarget, DocumentVersionId bottomSource);
}
