package de.braretix.drive.mybatis.result;

import java.util.Set;

/**
 * Runs a statement once per chunk of ids, for statements that return nothing, such as bulk
 * deletes.
 */
public interface InternalDAOSupport {
    /**
     * Partitions the given set into parts and runs the {@link NoResultQuery} for each part.
     */
    <ID> void partition(Set<? extends ID> ids, NoResultQuery<ID> query);
}
