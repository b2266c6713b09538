package de.braretix.drive.business.change;

import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.change.model.ChangeVersionUpdateModel;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * getOrCreateNewestChange writes to the database when the item has no change yet, so it is not a
 * pure read. In updateChangeVersions the resulting operations are handed to the executor as
 * Runnables. Whether they run at once, later or in parallel depends on the executor passed in.
 */
@ParametersAreNonnullByDefault
public interface ChangeModificationService {

  /**
   * Get the newest change for an item.
   * <p>
   * If there are no changes for the item, a new one is returned. This will change the database.
   * <p>
   * If a change already exists, it will be returned.
   *
   * @param shareId
   *          the item to get the change for
   * @param personId
   *          the person doing the change
   * @param requirePublicFile
   *          filter on the published state of the change
   * @param purposeNode
   *          free text describing this purpose, may be null
   * @return The newest change.
   */
  @Nonnull
  ChangeBO getOrCreateNewestChange(ItemId shareId, PersonId personId, PublishedFilter requirePublicFile,
      @Nullable String purposeNode);

  /**
   * Creates a new root folder if necessary (i.e. if the person did not have one yet)
   *
   * @param ownerByUserId
   *          the persons for which we need to create a root folder
   */
  void createRootFoldersIfNecessary(Map<ItemId, PersonId> ownerByUserId);

  /**
   * Updates the passed change versions to the specified values.
   *
   * @param updateModelsByVersionId
   *          the updates per change version
   * @param executor
   *          the runner used for the resulting operations
   */
  void updateChangeVersions(Map<DocumentVersionId, ChangeVersionUpdateModel> updateModelsByVersionId,
      Consumer<Runnable> executor);

}
