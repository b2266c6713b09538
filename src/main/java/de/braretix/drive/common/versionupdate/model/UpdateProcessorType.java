package de.braretix.drive.common.versionupdate.model;

import de.braretix.drive.common.model.StringId;

import javax.annotation.ParametersAreNonnullByDefault;

/** The kind of a drive version update process, e.g. "REINDEX_SOLR". */
@ParametersAreNonnullByDefault
public class UpdateProcessorType extends StringId {

  public UpdateProcessorType(String id) {
    super(id);
  }
}
