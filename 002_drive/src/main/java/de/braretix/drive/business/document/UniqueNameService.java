package de.braretix.drive.business.document;

import de.braretix.drive.business.exception.UnknownResourceBusinessException;
import de.braretix.drive.common.document.model.DocumentId;

/**
 * A cache is bound to one folder and one validation mode. Names handed out by makeUnique are added
 * to it, so names within one batch avoid each other as well as the folder's existing entries. Use
 * a new cache for each target folder. forFolder can also throw ItemLockedException.
 */
public interface UniqueNameService {

  /**
   * Creates a cache which allows for a given list of names to be made unique
   * inside the given folder.
   *
   * @param targetFolderId
   *     The target folder where names should be made unique.
   * @param validation
   *     The behavior on invalid names (empty or illegal chars).
   * @return A cache holding all final names.
   * @exception UnknownResourceBusinessException
   *     If the folder is unknown.
   * @exception ItemLockedException
   *     If the insertion into the target folder is blocked.
   */
  public UniqueNameCache forFolder(DocumentId targetFolderId,
      NameValidation validation)
      throws UnknownResourceBusinessException;

  /**
   * Caches document names and ensures that every name is unique.
   */
  @FunctionalInterface
  public interface UniqueNameCache {

    /**
     * Adds the given name to the cache and returns a unique name that is not
     * yet part of the folder.
     *
     * @param id
     *     The ID of the document for which a unique name is wanted.
     * @param filename
     *     The name that may or may not be part of the folder.
     * @return The unique name.
     * @exception IllegalDocumentNameBusinesException
     *     If the name is not valid: null or empty.
     */
    public String makeUnique(DocumentId id, String filename)
        throws IllegalDocumentNameBusinesException;
  }
}
