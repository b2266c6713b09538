/*
 * Adds no methods; it offers the base tree operations under this type.
 */
package de.braretix.drive.business.document;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface DocumentTreeModificationService extends BaseDocumentTreeModificationService {

}
