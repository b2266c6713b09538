/*
 * Work run inside a transaction that must return a non-null result.
 */
package de.braretix.drive.persistence.transaction;

import javax.annotation.Nonnull;

@FunctionalInterface
public interface TransactionCallback<T> {

    @Nonnull
    T doInTransaction();

}
