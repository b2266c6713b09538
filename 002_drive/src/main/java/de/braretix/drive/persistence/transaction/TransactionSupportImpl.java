/*
 * Runs callbacks inside Spring transactions through TransactionOperations and lets callers flush
 * batched statements through FlushMapper in the middle of a transaction. The variant that returns
 * a value requires a non-null result. The Runnable variant discards any result.
 */
package de.braretix.drive.persistence.transaction;

import de.braretix.drive.persistence.common.FlushMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionOperations;

@Service
public class TransactionSupportImpl implements TransactionSupport {

  private final TransactionOperations _transactionOperations;
  private final FlushMapper _flushMapper;

  @Autowired
  public TransactionSupportImpl(TransactionOperations transactionOperations, FlushMapper flushMapper) {
    super();
    _transactionOperations = transactionOperations;
    _flushMapper = flushMapper;
  }

  @Override
  public <T> T doInTransaction(TransactionCallback<T> callback) {
    T callbackResult = _transactionOperations.execute(status -> callback.doInTransaction());
    // The check runs after execute has returned, so the transaction is already finished when the
    // exception is thrown. TransactionCallbackWithoutResult returns itself, so it never fails this
    // check.
    if (callbackResult == null) {
      throw new IllegalArgumentException("TransactionCallback didn't provide a required return value.");
    }
    return callbackResult;
  }

  @Override
  public void doInTransaction(Runnable action) {
    _transactionOperations.execute(status -> {
      action.run();
      // A null return is acceptable here because this overload applies no result check.
      return null;
    });
  }

  @Override
  public void flushBatchStatements() {
    // Pushes pending statements to the database so that values they produce are available before
    // the transaction ends.
    _flushMapper.flush();
  }
}
