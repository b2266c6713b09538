package de.braretix.drive.persistence.transaction;

public abstract class TransactionCallbackWithoutResult implements TransactionCallback<Object> {

  @Override
  public final Object doInTransaction() {
    doInTransactionWithoutResult();
    // Returns this instead of null, because doInTransaction(TransactionCallback) throws on a null
    // result.
    return this;
  }

  /**
   * Same as {@link TransactionCallback#doInTransaction()}, except that implementations
   * don't need to return a value.
   */
  protected abstract void doInTransactionWithoutResult();
}
