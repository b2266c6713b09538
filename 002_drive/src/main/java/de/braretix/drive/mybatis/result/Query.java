package de.braretix.drive.mybatis.result;

import java.util.List;

import org.apache.ibatis.session.ResultHandler;

/**
 * Mapper query accepting ResultHandler and parameter for the partition.
 */
@FunctionalInterface
public interface Query<ID, RESULT> {
    /**
     * Rows go to the handler, and the query is called once per partition of ids.
     */
    void query(ResultHandler<RESULT> r, List<ID> ids);
}
