/*
 * Result of listing a folder: a path of folder versions, the listed entries, a separately supplied
 * total count, and persons keyed by id. The parent folder is not stored but read as the last
 * element of the path. GET_FOLDER_ID maps a listing to that parent's document id, so it depends on
 * the same non-empty path.
 */
package de.braretix.drive.common.document.model;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import de.braretix.drive.common.NullPermeableFunction;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.person.model.PersonBO;
import de.braretix.drive.common.person.model.PersonId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DocumentListBO {

  public static final Function<DocumentListBO, DocumentId> GET_FOLDER_ID = new NullPermeableFunction<>() {
    @Override
    protected DocumentId applySafe(DocumentListBO input) {
      return input.getParent().getDocumentId();
    }
  };

  private final ImmutableList<FolderVersionBO> _path;
  /**
   * The wildcard lets callers pass a list of any DocumentListEntryBO subtype without copying it.
   */
  private final ImmutableList<? extends DocumentListEntryBO> _documents;
  /**
   * Supplied apart from the documents list and never compared with its size.
   */
  private final int _totalSize;
  private final ImmutableMap<PersonId, PersonBO> _persons;

  public DocumentListBO(ImmutableList<FolderVersionBO> path,
                        int totalSize,
                        ImmutableList<? extends DocumentListEntryBO> documents,
                        ImmutableMap<PersonId, PersonBO> persons) {
    _totalSize = totalSize;
    _documents = documents;
    _path = path;
    _persons = persons;
  }

  @Nonnull
  public ImmutableList<? extends DocumentListEntryBO> getDocuments() {
    return _documents;
  }

  @Nonnull
  public FolderVersionBO getParent() {
    // Iterables.getLast throws NoSuchElementException on an empty list, so any listing whose
    // parent or folder id is requested needs at least one folder in its path.
    return Iterables.getLast(_path);
  }

  @Nonnull
  public ImmutableList<FolderVersionBO> getPath() {
    return _path;
  }

  public int getTotalSize() {
    return _totalSize;
  }

  @Nonnull
  public ImmutableMap<PersonId, PersonBO> getPersons() {
    return _persons;
  }
}
