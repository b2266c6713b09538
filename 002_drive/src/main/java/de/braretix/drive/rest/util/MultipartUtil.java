/*
 * Turns uploaded files, either a Spring MultipartFile or a FileUpload FileItem, into a
 * ByteSourceWithFilename. The content is wrapped in a ByteSource adapter. The client-sent name is
 * MIME-decoded and then cut down to its last path segment. A missing content type becomes an
 * absent Optional.
 */
package de.braretix.drive.rest.util;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import de.braretix.drive.business.document.ByteSourceWithFilename;
import de.braretix.drive.common.NullPermeableFunction;

import jakarta.mail.internet.MimeUtility;

import java.io.UnsupportedEncodingException;

import org.apache.commons.fileupload.FileItem;
import org.springframework.web.multipart.MultipartFile;

public final class MultipartUtil {

    /**
     * Exposes multipartFileToByteSource as a Guava Function.
     */
    public static final Function<MultipartFile, ByteSourceWithFilename> MULTIPART_FILE_TO_BYTESOURCE = new NullPermeableFunction<MultipartFile, ByteSourceWithFilename>() {
        @Override
        protected ByteSourceWithFilename applySafe(MultipartFile input) {
            return multipartFileToByteSource(input);
        }
    };

    private MultipartUtil() {
    }

    @VisibleForTesting
    static String cleanFilename(String filename) {
        // return part after the last slash (unix) or backslash (windows)
        int lastSlash = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
        if (lastSlash == -1) {
            // no need for copy
            return filename;
        }
        return filename.substring(lastSlash + 1);
    }

    public static ByteSourceWithFilename multipartFileToByteSource(MultipartFile input) {
        return new ByteSourceWithFilename(
                new MultipartFileByteSource(input),
                cleanFilename(decodeString(Preconditions.checkNotNull(input.getOriginalFilename()))),
                Optional.fromNullable(input.getContentType()));
    }

    public static ByteSourceWithFilename fileItemToByteSource(FileItem fileItem) {
        return new ByteSourceWithFilename(
                new FileItemByteSource(fileItem),
                cleanFilename(decodeString(Preconditions.checkNotNull(fileItem.getName()))),
                Optional.fromNullable(fileItem.getContentType()));
    }

    private static String decodeString(String text) {
        try {
            // Decodes RFC 2047 encoded-words; an unknown charset is rethrown unchecked.
            return MimeUtility.decodeText(text);
        } catch (UnsupportedEncodingException uee) {
            throw new IllegalStateException(uee);
        }
    }
}
