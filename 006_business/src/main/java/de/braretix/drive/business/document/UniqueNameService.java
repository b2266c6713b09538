/*
 * Two-step name handling: forFolder prepares a cache for a folder and validation mode, failing for
 * an unknown folder, then makeUnique turns each proposed name into a usable one or throws for an
 * illegal name.
 */
package de.braretix.drive.business.document;

import de.braretix.drive.business.exception.UnknownResourceBusinessException;
import de.braretix.drive.common.document.model.DocumentId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface UniqueNameService {
    @Nonnull
    UniqueNameCache forFolder(DocumentId folderId, NameValidation nameValidation)
            throws UnknownResourceBusinessException;

    @FunctionalInterface
    @ParametersAreNonnullByDefault
    interface UniqueNameCache {
        @Nonnull
        String makeUnique(DocumentId folderId, String name) throws IllegalDocumentNameBusinesException;
    }
}
