/*
 * Callback that runs a query for one list of ids and passes each row to a MyBatis ResultHandler.
 */
package de.braretix.drive.mybatis.result;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.session.ResultHandler;

@ParametersAreNonnullByDefault
@FunctionalInterface
public interface Query<ID, RESULT> {
  void query(final ResultHandler<RESULT> resultHandler, final List<ID> ids);
}
