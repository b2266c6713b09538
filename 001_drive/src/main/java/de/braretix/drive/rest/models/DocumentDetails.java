/*
 * Contract for a detail response: the document entry, its path and a total download count,
 * implemented by file and folder variants.
 */
package de.braretix.drive.rest.models;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface DocumentDetails {
	@Nonnull
	DocumentPath getDocumentPath();

	@Nonnull
	DocumentListEntry getDocument();

	int getOverallDownloads();
}
