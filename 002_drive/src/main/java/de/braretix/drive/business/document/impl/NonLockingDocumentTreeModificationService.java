package de.braretix.drive.business.document.impl;

import de.braretix.drive.business.document.BaseDocumentTreeModificationService;

/**
 * A special marker service that denotes that the implementations of this
 * interface are not safe to execute without locking the affected folders and
 * files. The user of this interface is expected to lock the required items.<br>
 * <br>
 * The public behavior of this service is defined by
 * {@link DocumentTreeModificationService}.
 */
interface NonLockingDocumentTreeModificationService
    extends BaseDocumentTreeModificationService {

}
