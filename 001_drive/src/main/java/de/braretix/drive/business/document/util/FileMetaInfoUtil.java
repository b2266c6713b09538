package de.braretix.drive.business.document.util;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;
import com.google.common.net.MediaType;

import de.braretix.drive.common.util.FileExtensionSanitizer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.tika.Tika;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;

/**
 * Gives access to some minimal meta information about the files maintained in the Drive.
 */
@ParametersAreNonnullByDefault
public class FileMetaInfoUtil {
  /**
   * Public types that Guava has no constants for. FOLDER also backs FileType.FOLDER.
   */
  public static final MediaType FOLDER = MediaType.create("inode", "directory");
  public static final MediaType MKV = MediaType.create("video", "mkv");
  public static final MediaType VOB = MediaType.create("video", "vob");
  public static final MediaType AVI = MediaType.create("video", "avi");

  /**
   * Additional file MIME types.
   */
  static final MediaType PLAIN_TEXT = MediaType.create("text", "plain");

  static final MediaType HTML = MediaType.create("text", "html");
  static final MediaType OTT = MediaType.create("application", "vnd.oasis.opendocument.text-template");
  static final MediaType OTP = MediaType.create("application", "vnd.oasis.opendocument.presentation-template");
  static final MediaType OTS = MediaType.create("application", "vnd.oasis.opendocument.spreadsheet-template");
  static final MediaType OTG = MediaType.create("application", "vnd.oasis.opendocument.graphics-template");
  static final MediaType RTF = MediaType.create("application", "rtf");
  static final MediaType NUMBERS = MediaType.create("application", "vnd.apple.numbers");
  static final MediaType PAGES = MediaType.create("application", "vnd.apple.pages");
  static final MediaType KEYNOTE = MediaType.create("application", "vnd.apple.keynote");
  /** alternative mime types for the older MS office formats */
  static final MediaType ALTERNATIVE_MICROSOFT_WORD = MediaType.create("application", "ms-word");
  static final MediaType ALTERNATIVE_MICROSOFT_POWERPOINT = MediaType.create("application", "ms-powerpoint");
  static final MediaType ALTERNATIVE_MICROSOFT_EXCEL = MediaType.create("application", "ms-excel");

  private static final Tika TIKA = new Tika();

  /**
   * A fixed locale keeps lower-casing independent of the default locale. Under a Turkish default,
   * for example, "GIF" would lower-case with a dotless "i" and miss the "gif" key.
   */
  private static final Locale FILENAME_LOCALE = Locale.US; // to define an algorithm for converting strings to non capital characters

  /**
   * Folds the non-standard Microsoft types onto Guava's constants, so both lookups and FileType
   * see one form. Map keys compare parameters too, so a type parsed with parameters is not folded.
   */
  private static final ImmutableMap<MediaType, MediaType> ALTERNATIVE_MIME_TYPE_TO_ACTUAL_MIME_TYPE =
      ImmutableMap.<MediaType, MediaType> builder()
          .put(ALTERNATIVE_MICROSOFT_WORD, MediaType.MICROSOFT_WORD)
          .put(ALTERNATIVE_MICROSOFT_POWERPOINT, MediaType.MICROSOFT_POWERPOINT)
          .put(ALTERNATIVE_MICROSOFT_EXCEL, MediaType.MICROSOFT_EXCEL)
          .build();

  /**
   * Map file extensions to mime types
   */
  private static final ImmutableMap<String, MediaType> FILE_EXTENSION_TO_MIME_TYPE =
      ImmutableMap.<String, MediaType> builder()
          // binary data
          .put("bin", MediaType.OCTET_STREAM)
          // image formats
          .put("gif", MediaType.GIF)
          .put("jpg", MediaType.JPEG)
          .put("jpeg", MediaType.JPEG)
          .put("jpe", MediaType.JPEG)
          .put("png", MediaType.PNG)
          // PDF
          .put("pdf", MediaType.PDF)
          // Microsoft Formats
          .put("doc", MediaType.MICROSOFT_WORD)
          .put("docx", MediaType.OOXML_DOCUMENT)
          .put("ppt", MediaType.MICROSOFT_POWERPOINT)
          .put("pps", MediaType.MICROSOFT_POWERPOINT)
          .put("pptx", MediaType.OOXML_PRESENTATION)
          .put("xls", MediaType.MICROSOFT_EXCEL)
          .put("xlsx", MediaType.OOXML_SHEET)
          // Open Formats
          .put("txt", PLAIN_TEXT)
          .put("zip", MediaType.ZIP)
          // Open Document Formats
          .put("odt", MediaType.OPENDOCUMENT_TEXT)
          .put("odp", MediaType.OPENDOCUMENT_PRESENTATION)
          .put("ods", MediaType.OPENDOCUMENT_SPREADSHEET)
          .put("odg", MediaType.OPENDOCUMENT_GRAPHICS)
          .put("ott", OTT)
          .put("otp", OTP)
          .put("ots", OTS)
          .put("otg", OTG)
          .put("html", HTML)
          .put("htm", HTML)
          .put("rtf", RTF)
          // Apple Formats
          .put("numbers", NUMBERS)
          .put("pages", PAGES)
          .put("key", KEYNOTE)
          // Video Formats
          .put("mp4", MediaType.MP4_VIDEO)
          .put("mkv", MKV)
          .put("webm", MediaType.ANY_VIDEO_TYPE)
          .put("flv", MediaType.FLV_VIDEO)
          .put("vob", VOB)
          .put("ogg", MediaType.OGG_VIDEO)
          .put("avi", AVI)
          .put("wmv", MediaType.WMV)
          .put("mpeg", MediaType.MPEG_VIDEO)
          .put("3gp", MediaType.THREE_GPP_VIDEO)
          .put("3g2", MediaType.THREE_GPP2_VIDEO)
          .build();

  /**
   * Not the exact inverse of FILE_EXTENSION_TO_MIME_TYPE: JPEG yields "jpg" only, and both
   * plain-text types yield "txt". Lookups match parameters exactly, which is why the UTF-8
   * variants of text and HTML are listed on their own. The builder fails at class load on a
   * repeated key.
   */
  private static final ImmutableMap<MediaType, String> MIME_TYPE_TO_FILE_EXTENSION =
      ImmutableMap.<MediaType, String> builder()
          // binary data
          .put(MediaType.OCTET_STREAM, "bin")
          // image formats
          .put(MediaType.GIF, "gif")
          .put(MediaType.JPEG, "jpg")
          .put(MediaType.PNG, "png")
          // PDF
          .put(MediaType.PDF, "pdf")
          // Microsoft Formats
          .put(MediaType.MICROSOFT_WORD, "doc")
          .put(MediaType.OOXML_DOCUMENT, "docx")
          .put(MediaType.MICROSOFT_POWERPOINT, "ppt")
          .put(MediaType.OOXML_PRESENTATION, "pptx")
          .put(MediaType.MICROSOFT_EXCEL, "xls")
          .put(MediaType.OOXML_SHEET, "xlsx")
          // Open Formats
          .put(PLAIN_TEXT, "txt")
          .put(MediaType.PLAIN_TEXT_UTF_8, "txt")
          .put(MediaType.ZIP, "zip")
          // Open Document Formats
          .put(MediaType.OPENDOCUMENT_TEXT, "odt")
          .put(MediaType.OPENDOCUMENT_PRESENTATION, "odp")
          .put(MediaType.OPENDOCUMENT_SPREADSHEET, "ods")
          .put(MediaType.OPENDOCUMENT_GRAPHICS, "odg")
          .put(OTT, "ott")
          .put(OTP, "otp")
          .put(OTS, "ots")
          .put(OTG, "otg")
          .put(HTML, "html")
          .put(MediaType.HTML_UTF_8, "html")
          .put(RTF, "rtf")
          // Apple Formats
          .put(NUMBERS, "numbers")
          .put(PAGES, "pages")
          .put(KEYNOTE, "key")
          // Video Formats
          .put(MediaType.MP4_VIDEO, "mp4")
          .put(MKV, "mkv")
          .put(MediaType.ANY_VIDEO_TYPE, "webm")
          .put(MediaType.FLV_VIDEO, "flv")
          .put(VOB, "vob")
          .put(MediaType.OGG_VIDEO, "ogg")
          .put(AVI, "avi")
          .put(MediaType.WMV, "wmv")
          .put(MediaType.MPEG_VIDEO, "mpeg")
          .put(MediaType.THREE_GPP_VIDEO, "3gp")
          .put(MediaType.THREE_GPP2_VIDEO, "3g2")
          .build();

  /**
   * Detects the MIME type of the given source with Tika, falling back to the file extension.
   * The default type is {@link MediaType#OCTET_STREAM}.
   * <p>
   * Use this method for the content type of the file when uploading a new file.
   *
   * @param filename the filename as it was documented
   * @param source the source of the file
   * @return a MIME type String. Not empty or null.
   */
  @Nonnull
  public static String getMimeTypeFromSource(final String filename, final ByteSource source) {
    // If the stream cannot be opened or read, detection falls back to the file extension alone.
    try (InputStream stream = source.openStream()) {
      final TikaInputStream tikaInputStream = TikaInputStream.get(stream);
      final Metadata metadata = new Metadata();
      // the filename helps Tika to detect the type
      metadata.set("resourceName", filename);
      final String mimeTypeString = TIKA.detect(tikaInputStream, metadata);
      return getMimeType(filename, mimeTypeString);
    } catch (final IOException e) {
      return getMimeType(filename, null);
    }
  }

  /**
   * Retrieves the MIME type as one of the mime types defined in {@link MediaType} or otherwise derived
   * from the file extension. The default type is {@link MediaType#OCTET_STREAM}.
   * <p>
   * Use this method for the content type of the file when uploading a new file.
   * <p>
   * THIS METHOD SHOULD NOT USE TIKA-DETECTION
   * 
   * @param filename the filename as it was documented
   * @param mimeType the mime type as it could be detected.
   * @return the parsed MIME type
   */
  @Nonnull
  @VisibleForTesting
  protected static String getMimeType(final String filename, @Nullable final String mimeType) {
    // A detected type that parses to something other than OCTET_STREAM wins. Octet-stream, a null
    // or an unparsable type falls through to the extension. For example, "report.docx" detected as
    // octet-stream still yields the OOXML document type.
    final MediaType parsedMimeType = parse(mimeType);
    if (parsedMimeType != null && parsedMimeType != MediaType.OCTET_STREAM) {
      return parsedMimeType.toString();
    }

    final String fileExtension = getFileExtension(filename);

    // An unknown or missing extension ends at octet-stream, so the result is never empty.
    if (FILE_EXTENSION_TO_MIME_TYPE.containsKey(fileExtension)) {
      return FILE_EXTENSION_TO_MIME_TYPE.get(fileExtension).toString();
    }

    return MediaType.OCTET_STREAM.toString();
  }

  /**
   * Retrieves a file extension from a filename and a mime type.
   * <p>
   * A mime type might be ignored (and the filename extension be used), or it might be used instead of the missing
   * extension. Make sure not to use this functionality if not aware of the possible implications.
   * 
   * @param filename the filename
   * @param mimeType the mime type. Used only if the filename has no extension.
   * @return the file extension that represents the type of the file. Empty String if both do not provide
   *         means to be mapped to a file extension
   */
  @Nonnull
  public static String getFileExtension(final String filename, @Nullable final String mimeType) {
    // The extension from the name wins; the mime type is only consulted when the name has none.
    // "photo" with "image/png" gives "png", while "photo.gif" with the same type gives "gif".
    final String fileExtension = getFileExtension(filename);

    if (!Strings.isNullOrEmpty(fileExtension)) {
      return fileExtension;
    }

    final MediaType parsedMimeType = parse(mimeType);

    // This is an exact match including parameters. A type absent from the map, or one with
    // unlisted parameters, yields "".
    if (parsedMimeType != null && MIME_TYPE_TO_FILE_EXTENSION.containsKey(parsedMimeType)) {
      return MIME_TYPE_TO_FILE_EXTENSION.get(parsedMimeType);
    }

    return "";
  }

  @Nonnull
  private static String getFileExtension(final String filename) {
    // The name is lower-cased and trimmed first, so "Report.PDF " yields "pdf". Only the part
    // after the last dot counts: "archive.tar.gz" yields "gz", and a name without a dot yields "".
    final String unsafeExtension = Files.getFileExtension(filename.toLowerCase(FILENAME_LOCALE).trim());
    // strip everything that is not alphanumeric from the extension
    return FileExtensionSanitizer.stripNonAlphanumericContent(unsafeExtension);
  }

  /**
   * Parses an (optional) mime-type string fault-tolerantly
   * 
   * @param mimeTypeString may be null
   * @return the parsed mime type. Null if the input string was null or if the mime type could not be parsed.
   */
  @CheckForNull
  private static MediaType parse(@Nullable final String mimeTypeString) {
    if (mimeTypeString == null) {
      return null;
    }
    try {
      final MediaType parsedMimeType = MediaType.parse(mimeTypeString);

      // Unknown types are returned as parsed; only the alternative Microsoft types are replaced.
      return ALTERNATIVE_MIME_TYPE_TO_ACTUAL_MIME_TYPE.getOrDefault(parsedMimeType, parsedMimeType);

    } catch (final IllegalArgumentException e) {
      // Mime type was not parsable
      return null;
    }
  }

  /**
   * Retrieves the {@link FileType} which symbolizes the mime type "family" of the given
   * <code>mimeType</code>. If the mime type cannot be parsed or belongs to no other family,
   * {@link FileType#MISC} will be returned.
   * 
   * @param mimeType a mime type
   * @return the {@link FileType} which is supposed to be meant
   */
  @Nonnull
  public static FileType getFileType(final String mimeType) {
    // Returns the first FileType, in declaration order, whose list contains the type. MISC is
    // skipped because its ANY_TYPE would match everything; it serves only as the fallback.
    // "text/html" belongs to no list and ends as MISC.
    final MediaType actualMimeType = parse(mimeType);

    if (actualMimeType != null) {
      for (final FileType fileType : FileType.values()) {
        if (fileType != FileType.MISC && fileType.contains(actualMimeType)) {
          return fileType;
        }
      }
    }

    return FileType.MISC;
  }

}
