package de.braretix.drive.business.document.impl;

import de.braretix.drive.business.document.BaseDocumentTreeModificationService;

/**
 * Document tree modifications without item locking, used as delegate by the
 * {@link LockingDocumentTreeModificationServiceImpl}.
 */
public interface NonLockingDocumentTreeModificationService extends BaseDocumentTreeModificationService {
}
