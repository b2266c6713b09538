/*
 * Adapts a Spring MultipartFile to a Guava ByteSource and is package-private, so MultipartUtil
 * builds it.
 */
package de.braretix.drive.rest.util;

import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.web.multipart.MultipartFile;

class MultipartFileByteSource extends ByteSource {
    private final MultipartFile _multipartFile;

    public MultipartFileByteSource(MultipartFile multipartFile) {
        _multipartFile = multipartFile;
    }

    @Override
    public InputStream openStream() throws IOException {
        // Each call fetches a fresh stream from the file, since a ByteSource may be opened several
        // times.
        return _multipartFile.getInputStream();
    }

    @Override
    public long size() {
        return _multipartFile.getSize();
    }
}
