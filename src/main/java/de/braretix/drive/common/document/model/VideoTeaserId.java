package de.braretix.drive.common.document.model;

import de.braretix.drive.common.model.StringId;

import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

/** The teaser image of a video: named after the video's id, also in the storage server. */
@ParametersAreNonnullByDefault
public class VideoTeaserId extends StringId {

  public VideoTeaserId(String id) {
    super(id);
  }

  public VideoTeaserId(UUID videoId) {
    this(videoId.toString());
  }
}
