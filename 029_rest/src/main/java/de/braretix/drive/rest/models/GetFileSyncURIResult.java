/*
 * Wraps a single file sync URI string for a response; the value may be null, and no check is made
 * on its form.
 */
package de.braretix.drive.rest.models;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class GetFileSyncURIResult {
    private final String _fileSyncURI;

    public GetFileSyncURIResult(@Nullable final String fileSyncURI) {
        super();
        _fileSyncURI = fileSyncURI;
    }

    @CheckForNull
    public String getFileSyncURI() {
        return _fileSyncURI;
    }
}
