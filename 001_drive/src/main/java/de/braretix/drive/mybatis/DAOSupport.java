/*
 * Shared helpers that let DAOs run MyBatis queries over large id sets in partitions and stream
 * result rows through a ResultHandler, either row by row or in chunks.
 */
package de.braretix.drive.mybatis;

import de.braretix.drive.mybatis.result.ResultHandlerBuilder;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.session.ResultHandler;

@ParametersAreNonnullByDefault
public interface DAOSupport {

  /**
   * Upper bounds on ids per partitioned statement for Oracle and PostgreSQL.
   */
  int ORACLE_SAVE_PARTITION_SIZE = 900;
  int POSTGRES_SAVE_PARTITION_SIZE = 10000;

  int defaultPartitionSize();

  @Nonnull <ID> ResultHandlerBuilder<ID> partition(final Set<? extends ID> items);

  <T> int forAllChunked(final int chunkSize, final Consumer<List<T>> chunkConsumer, final Consumer<ResultHandler<T>> queryConsumer);

  <T> int forAll(final Consumer<T> rowConsumer, final Consumer<ResultHandler<T>> queryConsumer);
}
