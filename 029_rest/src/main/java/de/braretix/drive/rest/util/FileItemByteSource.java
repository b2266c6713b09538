/*
 * Adapts a commons-fileupload FileItem to Guava's ByteSource so upload content can be read through
 * the ByteSource API; MultipartUtil.fileItemToByteSource wraps items with it.
 */
package de.braretix.drive.rest.util;

import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.fileupload.FileItem;

/**
 * extendable {@link ByteSource} helper for a {@link FileItem}
 */
@ParametersAreNonnullByDefault
public class FileItemByteSource extends ByteSource {
    private final FileItem _fileItem;

    public FileItemByteSource(final FileItem fileItem) {
        this._fileItem = fileItem;
    }

    @Override
    public InputStream openStream() throws IOException {
        return this._fileItem.getInputStream();
    }

    @Override
    public long size() {
        // Returns the item's reported size directly instead of ByteSource's default of reading the
        // whole stream to count bytes.
        return this._fileItem.getSize();
    }
}
