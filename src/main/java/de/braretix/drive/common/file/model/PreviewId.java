package de.braretix.drive.common.file.model;

import de.braretix.drive.common.model.StringId;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/** The id of a preview conversion in the JUDO conversion service. */
@ParametersAreNonnullByDefault
public class PreviewId extends StringId {

  public PreviewId(String id) {
    super(id);
  }

  @Nonnull
  public static PreviewId random() {
    return new PreviewId(UUID.randomUUID().toString());
  }
}
