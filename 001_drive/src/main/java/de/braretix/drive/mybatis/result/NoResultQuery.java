/*
 * Callback receiving one list of ids and producing no result.
 */
package de.braretix.drive.mybatis.result;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface NoResultQuery<ID> {
  void query(final List<ID> ids);
}
