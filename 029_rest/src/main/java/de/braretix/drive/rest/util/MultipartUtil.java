package de.braretix.drive.rest.util;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import de.braretix.drive.business.document.ByteSourceWithFilename;
import de.braretix.drive.common.NullPermeableFunction;

import java.io.UnsupportedEncodingException;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.mail.internet.MimeUtility;

import org.apache.commons.fileupload.FileItem;
import org.springframework.web.multipart.MultipartFile;

/**
 * Provide Functions to convert {@link MultipartFile}s to {@link ByteSourceWithFilename}
 */
@ParametersAreNonnullByDefault
public final class MultipartUtil {
    private MultipartUtil() {

    }

    /**
     * A {@link Function} to convert a {@link MultipartFile} to a {@link ByteSourceWithFilename}
     */
    public static final Function<MultipartFile, ByteSourceWithFilename> MULTIPART_FILE_TO_BYTESOURCE = new NullPermeableFunction<MultipartFile, ByteSourceWithFilename>() {
        @Override
        protected ByteSourceWithFilename applySafe(final MultipartFile input) {
            return multipartFileToByteSource(input);
        }
    };

    /**
     * Cleanes a filename by stripping off fake paths and remove different separators
     *
     * @param filename The filename to clean
     * @return A possible "real" filename
     */
    @Nonnull
    @VisibleForTesting
    static String cleanFilename(final String filename) {
        // remove everything up to the last slash or backslash
        int lastSlash = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
        // No separator of either kind: the name is already bare.
        if (lastSlash == -1) {
            return filename;
        }
        // Example: "C:\fakepath\report.pdf" gives "report.pdf". A name ending in a separator, like
        // "dir/", gives an empty string.
        return filename.substring(lastSlash + 1);
    }

    /**
     * Converts a {@link MultipartFile} to a {@link ByteSourceWithFilename}
     *
     * @param input A {@link MultipartFile}
     * @return A {@link ByteSourceWithFilename} with the decoded and cleaned original filename
     */
    @Nonnull
    public static ByteSourceWithFilename multipartFileToByteSource(final MultipartFile input) {
        // Decoding runs before cleaning, so separators inside an encoded-word are stripped as
        // well. A null original filename throws NullPointerException, and a null content type
        // becomes an absent Optional.
        return new ByteSourceWithFilename(new MultipartFileByteSource(input),
                cleanFilename(decodeString(Preconditions.checkNotNull(input.getOriginalFilename()))),
                Optional.<String>fromNullable(input.getContentType()));
    }

    /**
     * Converts a {@link org.apache.commons.fileupload.FileItem} to a {@link ByteSourceWithFilename}
     *
     * @param fileItem a {@link FileItem}
     * @return A {@link ByteSourceWithFilename} with the decoded and cleaned original filename
     */
    @Nonnull
    public static ByteSourceWithFilename fileItemToByteSource(final FileItem fileItem) {
        // Same order and null handling as for a MultipartFile.
        return new ByteSourceWithFilename(new FileItemByteSource(fileItem),
                cleanFilename(decodeString(Preconditions.checkNotNull(fileItem.getName()))),
                Optional.<String>fromNullable(fileItem.getContentType()));
    }

    @Nonnull
    private static String decodeString(final String text) {
        try {
            // Decodes RFC 2047 encoded-words of the form "=?charset?B?...?=" and returns plain
            // text unchanged.
            return MimeUtility.decodeText(text);
        } catch (UnsupportedEncodingException uee) {
            // An unsupported charset makes the whole conversion fail with an unchecked exception.
            throw new IllegalStateException(uee);
        }
    }
}
