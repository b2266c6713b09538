package de.braretix.drive.business.file;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.document.ByteSourceWithFilename;
import de.braretix.drive.common.document.model.VideoTeaserId;

import java.util.UUID;

/**
 * Manages one teaser image per video, addressed by the video's id.
 */
public interface VideoTeaserService {

  /**
   * create a single database entry and finally store the videoTeaser inside a file at the storage location
   * of the VideoTeaserService.
   */
  UUID setVideoTeaser(
          ByteSourceWithFilename teaser,
          UUID videoId,
          AuthorizationContext authContext
  );

  /**
   * Returns the storage URL of the teaser image for this id.
   */
  String getTeaserStorageUrl(VideoTeaserId videoTeaserId);

  /**
   * Returns false when the video had no teaser, and true after removing it.
   */
  boolean deleteVideoTeaser(
          UUID videoId,
          AuthorizationContext authorizationContext
  );

}
