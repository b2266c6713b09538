/*
 * Works out a file's MIME type, file extension and coarse file type from its name and, where
 * available, its content, using Apache Tika to inspect content and Guava MediaType to parse type
 * strings. Every incoming type string goes through parse, which rewrites nonstandard Microsoft
 * types to their standard form before any lookup. Two fixed tables link lowercase extensions and
 * media types in each direction, and they act as the fallback whenever detection or the name
 * yields nothing usable. All methods are static and the class keeps no mutable fields.
 */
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

import org.apache.tika.Tika;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.jspecify.annotations.Nullable;

public class FileMetaInfoUtil {
    public static final MediaType FOLDER = MediaType.create("inode", "directory");
    public static final MediaType MKV = MediaType.create("video", "mkv");
    public static final MediaType VOB = MediaType.create("video", "vob");
    public static final MediaType AVI = MediaType.create("video", "avi");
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

    /**
     * Nonstandard spellings of the Microsoft Office types; parse rewrites them to Guava's standard
     * constants, so the lookups in this class never see these forms.
     */
    static final MediaType ALTERNATIVE_MICROSOFT_WORD = MediaType.create("application", "ms-word");
    static final MediaType ALTERNATIVE_MICROSOFT_POWERPOINT = MediaType.create("application", "ms-powerpoint");
    static final MediaType ALTERNATIVE_MICROSOFT_EXCEL = MediaType.create("application", "ms-excel");

    private static final Tika TIKA = new Tika();
    /**
     * Fixed locale so lowercasing does not depend on the JVM default; under a Turkish default
     * locale, GIF would lowercase to a dotless form and miss the gif key.
     */
    private static final Locale FILENAME_LOCALE = Locale.US;

    /**
     * Keys match by equality, parameters included, so a type such as application/ms-word with a
     * charset parameter is not rewritten.
     */
    private static final ImmutableMap<MediaType, MediaType> ALTERNATIVE_MIME_TYPE_TO_ACTUAL_MIME_TYPE =
            ImmutableMap.<MediaType, MediaType>builder() //
                    .put(ALTERNATIVE_MICROSOFT_WORD, MediaType.MICROSOFT_WORD) //
                    .put(ALTERNATIVE_MICROSOFT_POWERPOINT, MediaType.MICROSOFT_POWERPOINT) //
                    .put(ALTERNATIVE_MICROSOFT_EXCEL, MediaType.MICROSOFT_EXCEL) //
                    .build();

    /**
     * Table for name-based detection; keys are lowercase because getFileExtension lowercases
     * before lookup. Several extensions may share a type, e.g. jpg, jpeg and jpe, but
     * ImmutableMap.Builder rejects a repeated key when the class initializes, so each extension
     * must appear once.
     */
    private static final ImmutableMap<String, MediaType> FILE_EXTENSION_TO_MIME_TYPE =
            ImmutableMap.<String, MediaType>builder() //
                    .put("bin", MediaType.OCTET_STREAM) //
                    .put("gif", MediaType.GIF) //
                    .put("jpg", MediaType.JPEG) //
                    .put("jpeg", MediaType.JPEG) //
                    .put("jpe", MediaType.JPEG) //
                    .put("png", MediaType.PNG) //
                    .put("pdf", MediaType.PDF) //
                    .put("doc", MediaType.MICROSOFT_WORD) //
                    .put("docx", MediaType.OOXML_DOCUMENT) //
                    .put("ppt", MediaType.MICROSOFT_POWERPOINT) //
                    .put("pps", MediaType.MICROSOFT_POWERPOINT) //
                    .put("pptx", MediaType.OOXML_PRESENTATION) //
                    .put("xls", MediaType.MICROSOFT_EXCEL) //
                    .put("xlsx", MediaType.OOXML_SHEET) //
                    .put("txt", PLAIN_TEXT) //
                    .put("zip", MediaType.ZIP) //
                    .put("odt", MediaType.OPENDOCUMENT_TEXT) //
                    .put("odp", MediaType.OPENDOCUMENT_PRESENTATION) //
                    .put("ods", MediaType.OPENDOCUMENT_SPREADSHEET) //
                    .put("odg", MediaType.OPENDOCUMENT_GRAPHICS) //
                    .put("ott", OTT) //
                    .put("otp", OTP) //
                    .put("ots", OTS) //
                    .put("otg", OTG) //
                    .put("html", HTML) //
                    .put("htm", HTML) //
                    .put("rtf", RTF) //
                    .put("numbers", NUMBERS) //
                    .put("pages", PAGES) //
                    .put("key", KEYNOTE) //
                    .put("mp4", MediaType.MP4_VIDEO) //
                    .put("mkv", MKV) //
                    .put("webm", MediaType.ANY_VIDEO_TYPE) //
                    .put("flv", MediaType.FLV_VIDEO) //
                    .put("vob", VOB) //
                    .put("ogg", MediaType.OGG_VIDEO) //
                    .put("avi", AVI) //
                    .put("wmv", MediaType.WMV) //
                    .put("mpeg", MediaType.MPEG_VIDEO) //
                    .put("3gp", MediaType.THREE_GPP_VIDEO) //
                    .put("3g2", MediaType.THREE_GPP2_VIDEO) //
                    .build();

    private static final ImmutableMap<MediaType, String> MIME_TYPE_TO_FILE_EXTENSION =
            ImmutableMap.<MediaType, String>builder() //
                    .put(MediaType.OCTET_STREAM, "bin") //
                    .put(MediaType.GIF, "gif") //
                    .put(MediaType.JPEG, "jpg") //
                    .put(MediaType.PNG, "png") //
                    .put(MediaType.PDF, "pdf") //
                    .put(MediaType.MICROSOFT_WORD, "doc") //
                    .put(MediaType.OOXML_DOCUMENT, "docx") //
                    .put(MediaType.MICROSOFT_POWERPOINT, "ppt") //
                    .put(MediaType.OOXML_PRESENTATION, "pptx") //
                    .put(MediaType.MICROSOFT_EXCEL, "xls") //
                    .put(MediaType.OOXML_SHEET, "xlsx") //
                    .put(PLAIN_TEXT, "txt") //
                    .put(MediaType.PLAIN_TEXT_UTF_8, "txt") //
                    .put(MediaType.ZIP, "zip") //
                    .put(MediaType.OPENDOCUMENT_TEXT, "odt") //
                    .put(MediaType.OPENDOCUMENT_PRESENTATION, "odp") //
                    .put(MediaType.OPENDOCUMENT_SPREADSHEET, "ods") //
                    .put(MediaType.OPENDOCUMENT_GRAPHICS, "odg") //
                    .put(OTT, "ott") //
                    .put(OTP, "otp") //
                    .put(OTS, "ots") //
                    .put(OTG, "otg") //
                    .put(HTML, "html") //
                    .put(MediaType.HTML_UTF_8, "html") //
                    .put(RTF, "rtf") //
                    .put(NUMBERS, "numbers") //
                    .put(PAGES, "pages") //
                    .put(KEYNOTE, "key") //
                    .put(MediaType.MP4_VIDEO, "mp4") //
                    .put(MKV, "mkv") //
                    .put(MediaType.ANY_VIDEO_TYPE, "webm") //
                    .put(MediaType.FLV_VIDEO, "flv") //
                    .put(VOB, "vob") //
                    .put(MediaType.OGG_VIDEO, "ogg") //
                    .put(AVI, "avi") //
                    .put(MediaType.WMV, "wmv") //
                    .put(MediaType.MPEG_VIDEO, "mpeg") //
                    .put(MediaType.THREE_GPP_VIDEO, "3gp") //
                    .put(MediaType.THREE_GPP2_VIDEO, "3g2") //
                    .build();

    /**
     * <p>
     * Use this method if the source has access to more information then just the name (e.g. the actual object file on a filesystem is available).
     * </p>
     * <p>
     * To determine the mime type using just the file name in case you don't have a source, see {@link FileMetaInfoUtil#getMimeType(String, String)} instead.
     * </p>
     *
     * @param filename
     *            name of the file
     * @param source
     *            {@link ByteSource} to read the mime type from.
     * @return a string representation of the mime type (same as {@link MediaType#toString()}).
     */
    public static String getMimeTypeFromSource(final String filename, final ByteSource source) {
        // An IOException from opening, reading or closing the stream lands in the catch and falls
        // back to detection by name only.
        try (final InputStream stream = source.openStream();) {
            final TikaInputStream tikaInputStream = TikaInputStream.get(stream);

            final Metadata metadata = new Metadata();
            // Gives Tika the filename as a hint alongside the content bytes, so both sources
            // inform detection.
            metadata.set("resourceName", filename);

            final String mimeTypeString = TIKA.detect(tikaInputStream, metadata);
            // Tika's answer is passed on as a candidate, so an octet-stream verdict still falls
            // back to the filename's extension.
            return getMimeType(filename, mimeTypeString);
        } catch (final IOException exception) {
            // this is ok:
            // if we can not read the source we just can not determine the mime type from the source
            return getMimeType(filename, null);
        }
    }

    /**
     * Determines the mime type using just the filename.
     * <p>
     * Only use this method if your source has no access to more information then just the name.
     * </p>
     * <p>
     * In case you already have a {@link ByteSource} see {@link FileMetaInfoUtil#getMimeTypeFromSource(String, ByteSource)} for method to determine the mime type from that.
     * </p>
     *
     * @param filename
     *            name of the file to determine the mime type from
     * @return a string representation of the mime type (same as {@link MediaType#toString()}).
     */
    @VisibleForTesting
    protected static String getMimeType(final String filename, final @Nullable String mimeType) {
        // The given type wins unless it is null, unparseable or octet-stream; e.g.
        // application/ms-excel is rewritten to application/vnd.ms-excel and returned as that.
        final MediaType parsedMimeType = parse(mimeType);
        if (parsedMimeType != null && parsedMimeType != MediaType.OCTET_STREAM) {
            return parsedMimeType.toString();
        }

        // Name fallback: report.PDF gives pdf and so application/pdf; a name with no extension, or
        // an unknown one, ends in octet-stream.
        final String fileExtension = getFileExtension(filename);
        if (FILE_EXTENSION_TO_MIME_TYPE.containsKey(fileExtension)) {
            return FILE_EXTENSION_TO_MIME_TYPE.get(fileExtension).toString();
        }

        return MediaType.OCTET_STREAM.toString();
    }

    /**
     * An extension taken from the name always wins, even when it disagrees with mimeType; e.g.
     * photo.png with image/jpeg still returns png.
     */
    public static String getFileExtension(final String filename, final @Nullable String mimeType) {
        final String fileExtension = getFileExtension(filename);
        if (!Strings.isNullOrEmpty(fileExtension)) {
            return fileExtension;
        }

        // Without an extension in the filename, fall back to the one known for the mime type.
        final MediaType parsedMimeType = parse(mimeType);
        // Example: scan with image/jpeg gives jpg; scan with application/ms-excel is first
        // rewritten to the standard Excel type and gives xls.
        if (parsedMimeType != null && MIME_TYPE_TO_FILE_EXTENSION.containsKey(parsedMimeType)) {
            return MIME_TYPE_TO_FILE_EXTENSION.get(parsedMimeType);
        }
        // Returns an empty string, not null, when neither the name nor the type yields an
        // extension, including when mimeType is null or unparseable.
        return "";
    }

    /**
     * Returns the lowercased, sanitized extension; Guava yields an empty string when the last path
     * segment of the name contains no dot.
     */
    private static String getFileExtension(final String filename) {
        // Lowercases and trims before Guava takes the text after the last dot, e.g. " Notes.TXT "
        // gives txt; trimming first keeps trailing spaces out of the extension.
        final var unsafeExtension = Files.getFileExtension(filename.toLowerCase(FILENAME_LOCALE).trim());
        return FileExtensionSanitizer.stripNonAlphanumericContent(unsafeExtension);
    }

    /**
     * Null in gives null out, and malformed strings that make MediaType.parse throw
     * IllegalArgumentException also give null, so callers treat both as no type.
     */
    private static @Nullable MediaType parse(final @Nullable String mimeTypeString) {
        if (mimeTypeString == null) {
            return null;
        }
        try {
            final MediaType parsedMimeType = MediaType.parse(mimeTypeString);
            // Known nonstandard types are swapped for their standard form; any other type passes
            // through unchanged.
            return ALTERNATIVE_MIME_TYPE_TO_ACTUAL_MIME_TYPE.getOrDefault(parsedMimeType, parsedMimeType);
        } catch (final IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Checks each FileType in the order values() returns them, so the first match wins if two
     * claim the same type. MISC is skipped in the loop and used only as the fallback, including
     * for unparseable input.
     */
    public static FileType getFileType(final String mimeType) {
        final MediaType parsedMimeType = parse(mimeType);
        if (parsedMimeType != null) {
            for (final var fileType : FileType.values()) {
                if (fileType != FileType.MISC && fileType.contains(parsedMimeType)) {
                    return fileType;
                }
            }
        }
        return FileType.MISC;
    }
}
