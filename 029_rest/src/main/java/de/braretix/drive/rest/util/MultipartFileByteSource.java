/*
 * Package-private adapter from a Spring MultipartFile to Guava's ByteSource;
 * MultipartUtil.multipartFileToByteSource creates it together with the decoded, cleaned filename
 * and content type.
 */
package de.braretix.drive.rest.util;

import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

import org.springframework.web.multipart.MultipartFile;

/**
 * A {@link ByteSource} wrapper for a {@link MultipartFile}
 */
class MultipartFileByteSource extends ByteSource {
    private final MultipartFile _multipartFile;

    public MultipartFileByteSource(@Nonnull final MultipartFile multipartFile) {
        this._multipartFile = multipartFile;
    }

    @Override
    public InputStream openStream() throws IOException {
        return this._multipartFile.getInputStream();
    }

    @Override
    public long size() {
        // Uses the size Spring reports for the upload rather than reading the stream to the end,
        // as ByteSource would by default.
        return this._multipartFile.getSize();
    }
}
