package de.braretix.drive.business.document.util;

import com.google.common.net.MediaType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Symbolizes what category a given MIME type belongs to.
 */
@ParametersAreNonnullByDefault
@SuppressFBWarnings(value = { "SE_BAD_FIELD", "SE_BAD_FIELD_STORE" },
                    justification = "the members of this enum are not serialized")
public enum FileType {
  IMAGE(MediaType.ANY_IMAGE_TYPE),
  AUDIO(MediaType.ANY_AUDIO_TYPE),
  VIDEO(MediaType.ANY_VIDEO_TYPE),
  TEXT_DOCUMENT(MediaType.MICROSOFT_WORD, MediaType.OOXML_DOCUMENT, MediaType.OPENDOCUMENT_TEXT,
                 FileMetaInfoUtil.PLAIN_TEXT, MediaType.PLAIN_TEXT_UTF_8, FileMetaInfoUtil.ALTERNATIVE_MICROSOFT_WORD,
                 FileMetaInfoUtil.OTT, FileMetaInfoUtil.RTF, FileMetaInfoUtil.PAGES),
  PDF(MediaType.PDF),
  SPREADSHEET(MediaType.MICROSOFT_EXCEL, MediaType.OOXML_SHEET, MediaType.OPENDOCUMENT_SPREADSHEET,
              FileMetaInfoUtil.ALTERNATIVE_MICROSOFT_EXCEL, FileMetaInfoUtil.OTS, FileMetaInfoUtil.NUMBERS),
  PRESENTATION(MediaType.MICROSOFT_POWERPOINT, MediaType.OOXML_PRESENTATION, MediaType.OPENDOCUMENT_PRESENTATION,
               FileMetaInfoUtil.OTP, FileMetaInfoUtil.ALTERNATIVE_MICROSOFT_POWERPOINT, FileMetaInfoUtil.KEYNOTE),
  FOLDER(FileMetaInfoUtil.FOLDER),
  // catch-all
  MISC(MediaType.ANY_TYPE);

  private final MediaType[] _correspondingMimeTypes;

  private FileType(final MediaType... correspondingMimeTypes) {
    _correspondingMimeTypes = correspondingMimeTypes;
  }

  /**
   * @param mimeType the mime type
   * @return true, if the given mime type is a possible sub type of this type
   *         (e.g. for type {@link #TEXT_DOCUMENT} a <i>mime type</i> might be
   *         {@link MediaType#MICROSOFT_WORD})
   */
  public boolean contains(final MediaType mimeType) {
    // True when the given type lies within one of the ranges. "text/plain; charset=utf-8" lies
    // within text/plain, but not the reverse.
    return Arrays.stream(_correspondingMimeTypes).anyMatch(mimeType::is);
  }

}
