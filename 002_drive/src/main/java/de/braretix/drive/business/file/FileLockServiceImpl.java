/*
 * Spring service that implements FileLockService by passing each call straight to FileLockDAO. It
 * holds no state beyond the DAO, and its only added logic is stamping each new lock with the
 * current time.
 */
package de.braretix.drive.business.file;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.file.model.FileLockBO;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.file.FileLockDAO;

import java.time.Instant;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FileLockServiceImpl implements FileLockService {

    private final FileLockDAO _fileLockDAO;

    @Autowired
    public FileLockServiceImpl(final FileLockDAO fileLockDAO) {
        _fileLockDAO = fileLockDAO;
    }

    @Override
    public void lockFile(final DocumentId fileId, final PersonId lockBy) {
        // The lock time comes from the server clock when the call runs; callers cannot supply it.
        _fileLockDAO.lockFile(fileId, lockBy, Instant.now());
    }

    @Override
    public void release(final DocumentId fileId) {
        _fileLockDAO.release(fileId);
    }

    @Override
    public ImmutableMap<DocumentId, FileLockBO> getLocks(final Set<DocumentId> fileIds) {
        return _fileLockDAO.getLocks(fileIds);
    }
}
