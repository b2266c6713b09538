/*
 * Runs caller code inside a transaction through Spring's TransactionOperations and exposes a flush
 * of batched statements through FlushMapper. The value-returning variant passes the callback's
 * result out of execute and turns a null result into an exception. The Runnable variant has no
 * result to check. DriveVersionDAOImpl calls doInTransaction and, inside its callback,
 * flushBatchStatements so that it can read an insert's generated key.
 */
package de.braretix.drive.persistence.transaction;

import de.braretix.drive.persistence.common.FlushMapper;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionOperations;

@SuppressWarnings("null")
@Service
@ParametersAreNonnullByDefault
public class TransactionSupportImpl implements TransactionSupport {

  private final TransactionOperations _transactionOperations;
  private final FlushMapper _flushMapper;

  @Autowired
  public TransactionSupportImpl(TransactionOperations transactionOperations, //
      FlushMapper flushMapper) {
    _transactionOperations = transactionOperations;
    _flushMapper = flushMapper;
  }

  @Override
  public <T> T doInTransaction(TransactionCallback<T> callback) {
    final T callbackResult = _transactionOperations.execute(_status -> {
      return callback.doInTransaction();
    });

    // This check runs only after execute has returned, outside the transaction callback, so a null
    // result fails the caller but does not undo the callback's database work.
    if (callbackResult == null) {
      throw new IllegalArgumentException("TransactionCallback didn't provide a required return value.");
    }

    return callbackResult;
  }

  /**
   * The lambda returns null only to satisfy the callback's return type, so this variant never
   * reaches the null check above.
   */
  public void doInTransaction(Runnable action) {
    _transactionOperations.execute(_status -> {
      action.run();
      return null;
    });
  }

  @Override
  public void flushBatchStatements() {
    // Forces statements queued by the mapper layer to execute now, within the current transaction,
    // rather than at commit.
    _flushMapper.flush();
  }

}
