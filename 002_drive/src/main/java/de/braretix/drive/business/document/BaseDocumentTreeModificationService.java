package de.braretix.drive.business.document;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileInfo;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * NotSameItemException and CycleFoundException extend RuntimeException, so the throws clause on
 * moveToFolder only documents them and callers are not forced to handle them. NameValidation is
 * taken only by addFiles and addEmptyFile; addSubFolder, renameFile and renameFolder have no such
 * switch. addFiles maps each new version ID back to the source it came from, so callers can match
 * results to inputs. rollbackFiles returns a multimap, and that type allows more than one version
 * per document. createRootFolders, rollbackFiles and merge take no acting person, unlike the other
 * operations. The migration methods do not run the deferred work themselves; they pass it to
 * afterCommitCallbackConsumer. The merge arguments run source first, then target, and the target
 * change receives the result.
 */
public interface BaseDocumentTreeModificationService {

  /**
   * Creates a new folder below the folder with the given parent id.
   *
   * @param parentId
   *     The parent in which a new folder is created.
   * @param folderName
   *     The folder name.
   * @param currentUser
   *     The user invoking the action.
   * @return The created version.
   * @exception UnknownResourceBusinessException
   *     If the parent ID is unknown.
   */
  public FolderVersionBO addSubFolder(
      DocumentId parentId,
      String folderName,
      PersonId currentUser);

  /**
   * Uploads new files into the current folder.
   *
   * @param parentId
   *     The folder in which the file is saved.
   * @param toStore
   *     The files to upload.
   * @param currentUser
   *     The user invoking the action.
   * @param validation
   *     How names have to be validated.
   * @return A map of document version ID by the given byte source.
   * @exception UnknownResourceBusinessException
   *     If the parent ID is unknown.
   */
  public ImmutableMap<DocumentVersionId, ByteSourceWithFilename> addFiles(
      DocumentId parentId,
      Iterable<ByteSourceWithFilename> toStore,
      PersonId currentUser,
      NameValidation validation);

  /**
   * Uploads a new empty file into the current folder.
   *
   * @param parentId
   *     The folder in which the file is saved.
   * @param filename
   *     The raw filename of the file.
   * @param currentUser
   *     The user invoking the action.
   * @param validation
   *     How names have to be validated.
   * @return The document version ID of the created document.
   * @exception UnknownResourceBusinessException
   *     If the parent ID is unknown.
   */
  public DocumentVersionId addEmptyFile(
      DocumentId parentId,
      String filename,
      PersonId currentUser,
      NameValidation validation);

  /**
   * Creates a new virtual file below the folder with the given parent id.
   *
   * @param parentId
   *     The parent in which a new file is created.
   * @param fileInfos
   *     The file data of the virtual files.
   * @param currentUser
   *     The user invoking the action.
   * @return A map of files created by their storage ID.
   * @exception UnknownResourceBusinessException
   *     If the parent ID is unknown.
   */
  public ImmutableMap<StorageId, FileVersionBO> addFileInfos(
      DocumentId parentId,
      Iterable<FileInfo> fileInfos,
      PersonId currentUser);

  /**
   * Creates the folders below the folder with the given parent id of every
   * given person.
   *
   * @param users
   *     The users below which a folder will be created.
   */
  public void createRootFolders(Map<ItemId, PersonId> users);

  /**
   * Deletes the given document.
   *
   * @param toBeDeleted
   *     The folder/file to be deleted.
   * @param currentUser
   *     The user invoking the action.
   * @return The new version of the deleted document.
   * @exception UnknownResourceBusinessException
   *     If the file is unknown.
   */
  public DocumentVersionId deleteDocument(DocumentId toBeDeleted,
      PersonId currentUser);

  /**
   * Renames the given document.
   *
   * @param documentId
   *     The ID of the document which is to be renamed.
   * @param currentUser
   *     The user invoking the action.
   * @param newDocumentName
   *     The new name of the document.
   * @return The version of the renamed document.
   * @exception UnknownResourceBusinessException
   *     If the file is unknown.
   */
  public FileVersionBO renameFile(DocumentId documentId, PersonId currentUser,
      String newDocumentName);

  /**
   * Renames the given document.
   *
   * @param documentId
   *     The ID of the document which is to be renamed.
   * @param currentUser
   *     The user invoking the action.
   * @param newDocumentName
   *     The new name of the document.
   * @return The version of the renamed document.
   * @exception UnknownResourceBusinessException
   *     If the folder is unknown.
   */
  public FolderVersionBO renameFolder(DocumentId documentId, PersonId currentUser,
      String newDocumentName);

  /**
   * Rolls back the given files to their first version, so that it is the
   * current version again.
   *
   * @param toRollback
   *     The files to be rolled back.
   * @return For every file the new version.
   * @exception UnknownResourceBusinessException
   *     If a file is unknown.
   */
  public ImmutableListMultimap<DocumentId, FileVersionBO> rollbackFiles(
      Set<DocumentId> toRollback);

  /**
   * Uploads a new version of the file with the given ID.
   *
   * @param documentId
   *     The ID for which a new version will be added/uploaded.
   * @param toStore
   *     The actual new version.
   * @param personId
   *     The user invoking the action.
   * @return The new version as stored.
   * @exception UnknownResourceBusinessException
   *     If the file is unknown.
   */
  public FileVersionBO uploadNewFileVersion(
      DocumentId documentId,
      ByteSourceWithFilename toStore,
      PersonId personId);

  /**
   * Moves nodes with the given IDs to another folder.
   *
   * @param targetFolderId
   *     The target folder into which the nodes are moved.
   * @param toMove
   *     The nodes which have to be moved.
   * @param currentUser
   *     The user invoking the action.
   * @exception NotSameItemException
   *     If target ID and one moving nodes are in different items.
   * @exception CycleFoundException
   *     If a cycle is found: target is below the nodes.
   * @exception UnknownResourceBusinessException
   *     If the target is unknown.
   */
  public void moveToFolder(
      DocumentId targetFolderId,
      Set<DocumentId> toMove,
      PersonId currentUser)
      throws NotSameItemException, CycleFoundException;

  /**
   * Copies nodes with the given IDs to another folder.
   *
   * @param targetFolderId
   *     The target folder into which the nodes are copied.
   * @param toCopy
   *     The nodes which have to be copied.
   * @param currentUser
   *     The user invoking the action.
   * @return The new IDs of the created nodes, i.e. the copies.
   * @exception UnknownResourceBusinessException
   *     If any ID is unknown.
   */
  public Set<DocumentId> copyToFolder(
      DocumentId targetFolderId,
      Set<DocumentId> toCopy,
      PersonId currentUser);

  /** Adds a file stored by the migration system, keeping its document and version id. */
  DocumentVersionId addNewFileFromMigration(DocumentMigrationService.MigrationFile migrationFile,
      StorageId storageId, DocumentId parentFolderId, Consumer<Runnable> afterCommitCallbackConsumer);

  /** Adds a file version stored by the migration system, keeping its version id. */
  DocumentVersionId addNewFileVersionFromMigration(DocumentMigrationService.MigrationFile migrationFile,
      StorageId storageId, DocumentId parentFolderId, Consumer<Runnable> afterCommitCallbackConsumer);

  /** Merges the changes after {@code fromSourceChange} up to {@code intoTargetChange} into the latter. */
  void merge(DocumentVersionId fromSourceChange, DocumentVersionId intoTargetChange);
}
