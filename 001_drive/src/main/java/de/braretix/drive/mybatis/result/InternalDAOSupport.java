/*
 * Declares running a result-less query over an id set in partitions.
 */
package de.braretix.drive.mybatis.result;

import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface InternalDAOSupport {

  <ID> void partition(final Set<? extends ID> items, final NoResultQuery<ID> query);
}
