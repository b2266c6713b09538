/*
 * Carries the identity and version number of one change as an immutable pair, built either from
 * explicit values or from a ChangeBO whose id and version it copies.
 */
package de.braretix.drive.rest.internal.models;

import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentVersionId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class InternalDriveRestoreChangeResponse {

    private final DocumentVersionId _changeId;

    private final int _version;

    public InternalDriveRestoreChangeResponse(final DocumentVersionId changeId, final int changeVersion) {
        _changeId = changeId;
        _version = changeVersion;
    }

    /**
     * Delegates to the two-argument constructor, so a ChangeBO with id X and version 3 yields
     * getChangeId() X and getVersion() 3.
     */
    public InternalDriveRestoreChangeResponse(final ChangeBO result) {
        this(result.getId(), result.getVersion());
    }

    @Nonnull
    public DocumentVersionId getChangeId() {
        return _changeId;
    }

    public int getVersion() {
        return _version;
    }

}
