package de.braretix.drive.mybatis.result;

import java.util.List;

/**
 * Mapper query without result, accepting the parameter for the partition.
 */
public interface NoResultQuery<ID> {
    /**
     * Receives one partition's ids per call.
     */
    void query(List<ID> ids);
}
