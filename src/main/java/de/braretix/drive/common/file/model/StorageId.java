package de.braretix.drive.common.file.model;

import de.braretix.drive.common.model.StringId;

import javax.annotation.ParametersAreNonnullByDefault;

/** The name of a file's content in the storage server. */
@ParametersAreNonnullByDefault
public class StorageId extends StringId {

  public StorageId(String id) {
    super(id);
  }
}
