/*
 * Id base for string values, where ids are equal only within the same concrete subclass.
 */
package de.braretix.drive.common.model;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public abstract class StringId
    extends AbstractId<String> {

  public StringId(String id) {
    super(id);
  }

}
