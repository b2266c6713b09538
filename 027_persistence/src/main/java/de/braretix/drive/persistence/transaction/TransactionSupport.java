package de.braretix.drive.persistence.transaction;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@FunctionalInterface
@ParametersAreNonnullByDefault
public interface TransactionSupport {

    @Nonnull
    <T> T doInTransaction(TransactionCallback<T> callback);

    default void doInTransaction(Runnable action) {
        doInTransaction(() -> {
            action.run();
            return this;
        });
    }

    /**
     * Flushes all batch statements.
     */
    default void flushBatchStatements() {
    }
 }
