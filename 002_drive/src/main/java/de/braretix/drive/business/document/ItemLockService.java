package de.braretix.drive.business.document;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;

import java.util.Set;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Every overload runs the action only after the lock is held and returns its result; if locking
 * takes too long, ItemLockedException is thrown and the action does not run. The document and
 * version overloads lock the item that the ID belongs to. ItemLockedException is unchecked, so the
 * throws clauses only document it.
 */
public interface ItemLockService {

  /**
   * Locks the given item (if not {@code null}) and executes the given action
   * while holding the lock.
   *
   * @param itemId
   *     The item to be locked.
   * @param action
   *     The action executed after acquiring the lock.
   * @param <R>
   *     The result type of the action.
   * @exception ItemLockedException
   *     If locking fails, i.e. takes too long.
   */
  public <R> R acquireAndExecute(final @Nullable ItemId itemId,
      Supplier<R> action)
      throws ItemLockedException;

  /**
   * Locks the given items and executes the given action while holding the lock.
   *
   * @param itemIds
   *     The items to be locked.
   * @param action
   *     The action executed after acquiring the lock.
   * @param <R>
   *     The result type of the action.
   * @exception ItemLockedException
   *     If locking fails, i.e. takes too long.
   */
  public <R> R acquireAndExecute(final Set<ItemId> itemIds, Supplier<R> action)
      throws ItemLockedException;

  /**
   * Locks the item of the given doc. ID and executes the given action while
   * holding the lock.
   *
   * @param documentId
   *     The ID of the document of which the item has to be locked.
   * @param action
   *     The action executed after acquiring the lock.
   * @param <R>
   *     The result type of the action.
   * @exception ItemLockedException
   *     If locking fails, i.e. takes too long.
   */
  public <R> R acquireAndExecute(DocumentId documentId, Supplier<R> action)
      throws ItemLockedException;

  /**
   * Locks the item of the given doc. version ID and executes the given action
   * while holding the lock.
   *
   * @param documentVersionId
   *     The ID of the document version of which the item has to be locked.
   * @param action
   *     The action executed after acquiring the lock.
   * @param <R>
   *     The result type of the action.
   * @exception ItemLockedException
   *     If locking fails, i.e. takes too long.
   */
  public <R> R acquireAndExecute(DocumentVersionId documentVersionId,
      Supplier<R> action)
      throws ItemLockedException;
}
