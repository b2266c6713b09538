/*
 * Batching helpers for MyBatis DAOs. They split id sets into partitions for queries and stream
 * query results either one at a time or in chunks.
 */
package de.braretix.drive.mybatis;

import de.braretix.drive.mybatis.result.ResultHandlerBuilder;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.ibatis.session.ResultHandler;

public interface DAOSupport {
    /**
     * Oracle rejects IN lists longer than 1000 expressions, so Oracle partitions stay below that.
     * PostgreSQL batches can be much larger.
     */
    int ORACLE_SAVE_PARTITION_SIZE = 900;
    int POSTGRES_SAVE_PARTITION_SIZE = 10_000;

    int defaultPartitionSize();

    <ID> ResultHandlerBuilder<ID> partition(Set<? extends ID> ids);

    <T> int forAllChunked(int chunkSize, Consumer<List<T>> consumer, Consumer<ResultHandler<T>> queryConsumer);

    <T> int forAll(Consumer<T> consumer, Consumer<ResultHandler<T>> queryConsumer);
}
