/*
 * Runs work in transactions; implementations supply only the callback form, while the Runnable
 * form, the post-commit hook and a no-op batch flush are defaults.
 */
package de.braretix.drive.persistence.transaction;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@FunctionalInterface
@ParametersAreNonnullByDefault
public interface TransactionSupport {

    @Nonnull
    <T> T doInTransaction(TransactionCallback<T> callback);

    default void doInTransaction(Runnable action) {
        doInTransaction(() -> {
            action.run();
            // Returns this only because the callback must yield a non-null value; the caller
            // discards it.
            return this;
        });
    }

    /**
     * Runs the action after the current transaction has committed, or at once outside a transaction.
     */
    default void doAfterTransaction(Runnable action) {
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            action.run();
            return;
        }
        // If the transaction rolls back instead of committing, afterCommit is not invoked and the
        // action is dropped.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCommit() {
                action.run();
            }
        });
    }

    /**
     * Flushes all batch statements.
     */
    default void flushBatchStatements() {
    }
 }
