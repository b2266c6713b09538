/*
 * Immutable description of a temporary file: its TempFileId, a name and a content type string. All
 * three are set once in the constructor and returned unchanged by the getters.
 */
package de.braretix.drive.rest.models;

import de.braretix.drive.common.file.model.TempFileId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class TempFile {
    private final TempFileId _id;
    private final String _name;
    private final String _contentType;

    /**
     * All three arguments are non-null by the class default; nothing here enforces it.
     */
    public TempFile(final TempFileId id, final String name, final String contentType) {
        _id = id;
        _name = name;
        _contentType = contentType;
    }

    @Nonnull
    public TempFileId getId() {
        return _id;
    }

    @Nonnull
    public String getName() {
        return _name;
    }

    @Nonnull
    public String getContentType() {
        return _contentType;
    }
}
