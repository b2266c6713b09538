/*
 * Attaches an image teaser to a video, which may be either a temp upload or the latest version of
 * a stored document, and removes it again. resolveFile tries the given UUID first as a temp-file
 * id and then as a document id, and each operation passes one handler for each case. Temp uploads
 * may be changed only by their owner, while stored files need the manage role on their item. The
 * teaser bytes live in storage under TEASER_BASE_PATH, keyed by a teaser id built from the video
 * id, and the video's record keeps that id.
 */
package de.braretix.drive.business.file;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.document.ByteSourceWithFilename;
import de.braretix.drive.business.document.util.FileMetaInfoUtil;
import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.VideoTeaserId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.TempFileBO;
import de.braretix.drive.common.file.model.TempFileId;
import de.braretix.drive.filepersistence.common.StorageConnector;
import de.braretix.drive.filepersistence.common.model.BasePath;
import de.braretix.permission.client.model.Role;

import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.server.UnsupportedMediaTypeStatusException;

@Service
public class VideoTeaserServiceImpl implements VideoTeaserService{

  /**
   * Shared with TempFileServiceImpl, which deletes teaser files under this path when purging temp
   * files.
   */
  public static final String TEASER_BASE_PATH = BasePath.DRIVE.getPath() + "/video-teasers";
  private final StorageConnector _storageConnector;
  private final FileService _fileService;
  private final TempFileService _tempFileService;

  @Autowired
  public VideoTeaserServiceImpl(
          final StorageConnector storageConnector,
          final FileService fileService,
          final TempFileService tempFileService
  ) {
    _storageConnector = storageConnector;
    _fileService = fileService;
    _tempFileService = tempFileService;
  }

  @Override
  public UUID setVideoTeaser(
          final ByteSourceWithFilename teaser,
          final UUID videoId,
          final AuthorizationContext authContext
  ) {
    // Runs before any lookup, so a non-image teaser is rejected even when the video id is unknown.
    requireImageMimeType(teaser);
    // The teaser id wraps the video's own UUID, so a video maps to one storage key, and setting a
    // new teaser writes to that same key.
    final VideoTeaserId videoTeaserId = new VideoTeaserId(videoId);
    return resolveFile(
            videoId,
            tempFile -> {
                mayChangeVideoTeaser(tempFile, authContext);
                requireVideoMimeType(tempFile.getMimeType());
                _tempFileService.setVideoTeaser(tempFile, videoTeaserId);
                _storageConnector.store(TEASER_BASE_PATH, videoTeaserId.toString(), teaser.getByteSource());
                return videoId;
            },
            fileVersion -> {
                mayChangeVideoTeaser(fileVersion, authContext);
                requireVideoMimeType(fileVersion.getMimeType());
                _fileService.setVideoTeaser(fileVersion, videoTeaserId);
                _storageConnector.store(TEASER_BASE_PATH, videoTeaserId.toString(), teaser.getByteSource());
                return videoId;
            }
    );
  }

  /**
   * Returns false when the video has no teaser, and true after clearing the record's reference and
   * deleting the stored file. The permission check comes first, so a caller without rights gets an
   * exception rather than false.
   */
  @Override
  public boolean deleteVideoTeaser(final UUID videoId, final AuthorizationContext authContext) {
    return resolveFile(
            videoId,
            tempFile -> {
              mayChangeVideoTeaser(tempFile, authContext);
              if (tempFile.getVideoTeaserId() == null) {
                return false;
              }
              _tempFileService.deleteVideoTeaser(tempFile.getId());
              _storageConnector.delete(TEASER_BASE_PATH, tempFile.getVideoTeaserId().toString());
              return true;
            },
            fileVersion -> {
              mayChangeVideoTeaser(fileVersion, authContext);
              if (fileVersion.getVideoTeaserId() == null) {
                return false;
              }
              _fileService.deleteVideoTeaser(fileVersion.getId());
              _storageConnector.delete(TEASER_BASE_PATH, fileVersion.getVideoTeaserId().toString());
              return true;
            }
    );
  }

  @Override
  public String getTeaserStorageUrl(final VideoTeaserId videoTeaserId) {
    return _storageConnector.getUrl(TEASER_BASE_PATH + "/" + videoTeaserId);
  }

   /**
    * A temp file with this id wins over a document with the same UUID, and only the latest
    * document version is considered. When neither exists, NoSuchElementException is thrown.
    */
   private <T> T resolveFile(final UUID videoId,
             final Function<TempFileBO, T> onTempFile,
             final Function<FileVersionBO, T> onPersistedFile) {
     TempFileId tempFileId = new TempFileId(videoId);
     TempFileBO tempVideo = _tempFileService.getTempFile(tempFileId);
     if (tempVideo != null) {
       return onTempFile.apply(tempVideo);
     }
     DocumentId documentId = new DocumentId(videoId);
     FileVersionBO latestVersion = _fileService.getLastFileVersion(documentId);
     if (latestVersion == null) {
       throw new NoSuchElementException("No video with id %s found".formatted(videoId));
     }
     return onPersistedFile.apply(latestVersion);
  }

  private void requireVideoMimeType(final String mimeType) {
    // Prefix test on the video's stored MIME type: video/mp4 passes, while image/png throws
    // IllegalArgumentException.
    if (!mimeType.startsWith("video/")) {
      throw new IllegalArgumentException("Invalid MIME type: " + mimeType + ". Only videos are supported for " +
              "teaser upload.");
    }
  }

  private void requireImageMimeType(final ByteSourceWithFilename teaser) {
    // The type is derived from the teaser's filename and bytes rather than taken from the caller,
    // and UnsupportedMediaTypeStatusException maps to HTTP 415 in Spring.
    String mimeType = FileMetaInfoUtil.getMimeTypeFromSource(teaser.getFilename(), teaser.getByteSource());
    if (!mimeType.startsWith("image/")) {
      throw new UnsupportedMediaTypeStatusException("Only images are allowed as teasers, sent file is of type: " + mimeType);
    }
  }

  private void mayChangeVideoTeaser(final TempFileBO tempFile, final AuthorizationContext authContext) {
    // Temp files are checked by owner equality alone, unlike stored files, which need the manage
    // role on their item.
    if (!tempFile.getOwner().equals(authContext.getPersonId())) {
      throw new PermissionDeniedException("You do not have permission to access this file");
    }
  }

  private void mayChangeVideoTeaser(final FileVersionBO fileVersion, final AuthorizationContext authContext) {
    authContext.check(Role.manage(fileVersion.getItemId().toString()));
  }

}
