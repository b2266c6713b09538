package de.braretix.drive.persistence.transaction;

/**
 * Callback interface for transactional code. Used with {@link TransactionSupport#doInTransaction(TransactionCallback)}.
 *
 * @param <T> the type of the value returned from the transaction
 */
@FunctionalInterface
public interface TransactionCallback<T> {
  /**
   * TransactionSupportImpl rejects a null result, so implementations must return a non-null value.
   */
  T doInTransaction();
}
