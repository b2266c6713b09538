/*
 * Adapts an Apache Commons FileUpload FileItem to a Guava ByteSource, so upload content can be
 * read through the ByteSource API.
 */
package de.braretix.drive.rest.util;

import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItem;

public class FileItemByteSource extends ByteSource {
    private final FileItem _fileItem;

    public FileItemByteSource(FileItem fileItem) {
        _fileItem = fileItem;
    }

    @Override
    public InputStream openStream() throws IOException {
        // Each call asks the item for a new stream.
        return _fileItem.getInputStream();
    }

    @Override
    public long size() {
        return _fileItem.getSize();
    }
}
