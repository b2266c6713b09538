package de.braretix.drive.business.document;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;

import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Service that locks items.
 * 
 */
@ParametersAreNonnullByDefault
public interface ItemLockService {

    /**
     * Acquires a lock for the given item and executes an action.
     * 
     * @param itemId
     *            ID of item to be locked (can be <code>null</code>)
     * @param action
     *            action to execute while lock is held
     * @param <R>
     *            result type of action
     * @return result of action
     * @throws ItemLockedException
     *             when item is already locked
     */
    @Nonnull
    <R> R acquireAndExecute(@Nullable ItemId itemId, Supplier<R> action) throws ItemLockedException;

    /**
     * Acquires a lock for the given items and executes an action.
     * 
     * @param itemIds
     *            IDs of items to be locked
     * @param action
     *            action to execute while lock is held
     * @param <R>
     *            result type of action
     * @return result of action
     * @throws ItemLockedException
     *             when any of the items is already locked
     */
    @Nonnull
    <R> R acquireAndExecute(Set<ItemId> itemIds, Supplier<R> action) throws ItemLockedException;

    /**
     * Acquires a lock for the given document and executes an action.
     * 
     * @param documentId
     *            ID of document to be locked
     * @param action
     *            action to execute while lock is held
     * @param <R>
     *            result type of action
     * @return result of action
     * @throws ItemLockedException
     *             when item is already locked
     */
    @Nonnull
    <R> R acquireAndExecute(DocumentId documentId, Supplier<R> action) throws ItemLockedException;

    /**
     * Acquires a lock for the given document version and executes an action.
     * 
     * @param documentVersionId
     *            ID of document version to be locked
     * @param action
     *            action to execute while lock is held
     * @param <R>
     *            result type of action
     * @return result of action
     * @throws ItemLockedException
     *             when document version is already locked
     */
    @Nonnull
    <R> R acquireAndExecute(DocumentVersionId documentVersionId, Supplier<R> action) throws ItemLockedException;
}
