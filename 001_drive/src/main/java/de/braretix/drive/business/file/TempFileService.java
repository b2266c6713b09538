package de.braretix.drive.business.file;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.business.document.ByteSourceWithFilename;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.TempFileBO;
import de.braretix.drive.common.file.model.TempFileId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.time.Instant;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface TempFileService
{
  /**
   * add sources to the temp files. they can later be moved to items by
   * {@link #moveTempFilesToItem(Set, ItemId, ItemId, PersonId)}
   * 
   * @param sources the data sources to write
   * @param owner the person that owns the files
   * @return the added files, indexed by their ids
   */
  @Nonnull
  ImmutableMap<TempFileId, ByteSourceWithFilename> addTempFiles(
    Iterable<ByteSourceWithFilename> sources, PersonId owner);

  /**
   * moves the temp files to the item
   * 
   * @param tempFileIds the temp file ids to use
   * @param targetItemId the target item to add the files to
   * @param possibleParent a folder to contain the item
   * @param creator the user that created the item / stored the files
   */
  @Nonnull
  ImmutableMap<TempFileId, FileVersionBO> moveTempFilesToItem(
    Set<TempFileId> tempFileIds, ItemId targetItemId,
    @Nullable ItemId possibleParent, PersonId creator);

  /**
   * delete the references to the temp files without deleting the files
   * themselves
   * 
   * @param tempFileIds the document ids from
   *          {@link #addTempFiles(Iterable, PersonId)}
   */
  void deleteTempFileReferences(Set<TempFileId> tempFileIds);

  /**
   * gets the temp files with the given ids
   * 
   * @param tempFileIds the ids of the temp files to load
   * @return the found temp files, indexed by their ids
   */
  @Nonnull
  ImmutableMap<TempFileId, TempFileBO> getTempFiles(
    Set<TempFileId> tempFileIds);

  /**
   * Removes temp files older than the given instant, both their stored content and their
   * references.
   */
  void deleteTempfilesOlderThan(Instant date);

  /**
   * Deletes preview sources through the document manager.
   */
  void deletePreviewSources();
}
