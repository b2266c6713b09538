/*
 * Document tree modification service that adds nothing to its base interface.
 */
package de.braretix.drive.business.document;

public interface DocumentTreeModificationService
    extends BaseDocumentTreeModificationService {}
