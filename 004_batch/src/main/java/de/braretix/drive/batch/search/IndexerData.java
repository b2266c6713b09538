package de.braretix.drive.batch.search;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.authorization.model.Role;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonBO;
import de.braretix.drive.common.person.model.PersonId;

import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNullableByDefault;

/**
 * Contains the required input data to index a document. Data is only available if it was
 * requested before.
 */
@ParametersAreNullableByDefault
public interface IndexerData {

  /**
   * Retrieves the current DocumentVersion.
   *
   * @param id document id of DocumentVersionBO we want
   * @return the DocumentVersionBO, {@code null} if not loaded before
   */
  @CheckForNull
  DocumentVersionBO getCurrentDocumentVersion(final DocumentId id);

  /**
   * Retrieves the path of a document version.
   *
   * @param id document version id whose path we want
   * @return the document version ids of the path
   */
  @Nonnull
  Iterable<DocumentVersionId> getPath(final DocumentVersionId id);

  /**
   * Retrieves a FolderVersion.
   *
   * @param id document version id of Folder we want
   * @return the FolderVersionBO, {@code null} if not loaded before
   */
  @CheckForNull
  FolderVersionBO getFolder(final DocumentVersionId id);

  /**
   * Gets the newest public change for a drive item.
   *
   * @param itemId id of item to load change for
   * @return the newest public change, {@code null} if not loaded before
   */
  @CheckForNull
  ChangeBO getNewestPublicChangePerItem(final ItemId itemId);

  /**
   * Loads change for a document version.
   *
   * @param documentVersionId id of document version to load change for
   * @return change, {@code null} if not loaded before
   */
  @CheckForNull
  ChangeBO getChange(final DocumentVersionId documentVersionId);

  /**
   * Gets roles which are granted the action for the drive item in concern.
   *
   * @param itemId the item for which to retrieve all visibilities for
   * @param action the action to load the roles for
   * @return visibilities
   */
  @Nonnull
  ImmutableSet<Role> getVisibilities(
      final ItemId itemId, final StaticAction action);

  /**
   * Retrieves a {@link DocumentBO}.
   *
   * @param id document id of document we want
   * @return the DocumentBO, {@code null} if not loaded this data before
   */
  @CheckForNull
  DocumentBO getDocument(final DocumentId id);

  /**
   * Retrieves a person.
   *
   * @param id person id of person to get from data
   * @return the PersonBO, {@code null} if not loaded this data before
   */
  @CheckForNull
  PersonBO getPerson(final PersonId id);

  /**
   * Retrieves a drive item.
   *
   * @param itemId item id of item in question
   * @return the ItemBO, {@code null} if not loaded this data before
   */
  @CheckForNull
  ItemBO getItem(final ItemId itemId);

  /**
   * Retrieves all file versions of a file.
   *
   * @param itemId document id of file in question
   * @return list of all relevant file versions
   */
  @Nonnull
  List<FileVersionBO> getAllFileVersions(final DocumentId itemId);

}
