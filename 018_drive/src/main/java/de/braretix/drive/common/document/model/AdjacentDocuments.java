/*
 * Holds one document id together with the ids on either side of it; either neighbour may be null.
 */
package de.braretix.drive.common.document.model;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public record AdjacentDocuments(@Nullable DocumentId previous, DocumentId current, @Nullable DocumentId next) {
}
