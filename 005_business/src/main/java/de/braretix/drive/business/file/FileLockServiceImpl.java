/*
 * Thin service over FileLockDAO for per-file locks: locking records the owner and the current
 * time, while release and lock lookup pass straight through to the DAO.
 */
package de.braretix.drive.business.file;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.file.model.FileLockBO;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.file.FileLockDAO;

import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class FileLockServiceImpl implements FileLockService {
    private final FileLockDAO _fileLockDAO;

    @Autowired
    public FileLockServiceImpl(FileLockDAO fileLockDAO) {
        _fileLockDAO = fileLockDAO;
    }

    @Override
    public void lockFile(DocumentId fileId, PersonId owner) {
        // The lock time comes from the server clock at the moment of the call; callers cannot
        // supply it.
        _fileLockDAO.lockFile(fileId, owner, DateTime.now());
    }

    @Override
    public void release(DocumentId fileId) {
        _fileLockDAO.release(fileId);
    }

    @Override
    public ImmutableMap<DocumentId, FileLockBO> getLocks(Set<DocumentId> fileIds) {
        // The result is keyed by file id, so callers look up each requested id in the returned
        // map.
        return _fileLockDAO.getLocks(fileIds);
    }
}
