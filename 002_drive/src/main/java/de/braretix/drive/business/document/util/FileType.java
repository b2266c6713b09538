package de.braretix.drive.business.document.util;

import com.google.common.net.MediaType;

import de.braretix.search.shared.model.SearchDriveFileType;

/**
 * This class defines the different file types and for each defines the mime
 * types which apply to files of those types. For more details see
 * <a href="http://www.iana.org/assignments/media-types/media-types.xhtml">http://www.iana.org/assignments/media-types/media-types.xhtml</a>.
 */
public enum FileType {

    IMAGE(
        MediaType.ANY_IMAGE_TYPE),

    AUDIO(
        MediaType.ANY_AUDIO_TYPE),

    VIDEO(
        MediaType.ANY_VIDEO_TYPE),

    TEXT_DOCUMENT(
        MediaType.MICROSOFT_WORD,
        MediaType.OOXML_DOCUMENT,
        MediaType.OPENDOCUMENT_TEXT,
        FileMetaInfoUtil.PLAIN_TEXT,
        MediaType.PLAIN_TEXT_UTF_8,
        FileMetaInfoUtil.ALTERNATIVE_MICROSOFT_WORD,
        FileMetaInfoUtil.OTT,
        FileMetaInfoUtil.RTF,
        FileMetaInfoUtil.PAGES),

    PDF(
        MediaType.PDF),

    SPREADSHEET(
        MediaType.MICROSOFT_EXCEL,
        MediaType.OOXML_SHEET,
        MediaType.OPENDOCUMENT_SPREADSHEET,
        FileMetaInfoUtil.ALTERNATIVE_MICROSOFT_EXCEL,
        FileMetaInfoUtil.OTS,
        FileMetaInfoUtil.NUMBERS),

    PRESENTATION(
        MediaType.MICROSOFT_POWERPOINT,
        MediaType.OOXML_PRESENTATION,
        MediaType.OPENDOCUMENT_PRESENTATION,
        FileMetaInfoUtil.OTP,
        FileMetaInfoUtil.ALTERNATIVE_MICROSOFT_POWERPOINT,
        FileMetaInfoUtil.KEYNOTE),

    FOLDER(
        FileMetaInfoUtil.FOLDER),

    MISC(
        MediaType.ANY_TYPE);

    private final MediaType[] _correspondingMimeTypes;


    private FileType(MediaType... correspondingMimeTypes) {
        _correspondingMimeTypes = correspondingMimeTypes;
    }


    /**
     * True when the given type lies within any listed range. "text/plain; charset=utf-8" lies
     * within PLAIN_TEXT, while a bare "text/plain" matches PLAIN_TEXT but not PLAIN_TEXT_UTF_8.
     */
    public boolean contains(MediaType mimeType) {
        for (MediaType correspondingMimeType : _correspondingMimeTypes) {
            if (mimeType.is(correspondingMimeType)) {
                return true;
            }
        }
        return false;
    }


    public SearchDriveFileType toSearchDriveFileType() {
        switch (this) {
            case IMAGE:
                return SearchDriveFileType.IMAGE;
            case AUDIO:
                return SearchDriveFileType.AUDIO;
            case VIDEO:
                return SearchDriveFileType.VIDEO;
            case TEXT_DOCUMENT:
                return SearchDriveFileType.TEXT_DOCUMENT;
            case PDF:
                return SearchDriveFileType.PDF;
            case SPREADSHEET:
                return SearchDriveFileType.SPREADSHEET;
            case PRESENTATION:
                return SearchDriveFileType.PRESENTATION;
            case FOLDER:
                return SearchDriveFileType.FOLDER;
            case MISC:
                return SearchDriveFileType.MISC;
            default:
                // A constant added without a case here reaches this error at runtime.
                throw new AssertionError();
        }
    }
}
