/*
 * Hands a file's stored content to indexing by document id, storage id and file size, after its
 * metadata is sent.
 */
package de.braretix.drive.batch.search;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.file.model.StorageId;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface SearchIndexPublisher {

    void publishIndexContent(DocumentId documentId, StorageId storageId, long fileSize);

}
