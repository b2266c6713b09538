/*
 * Stores and removes file locks by delegating to the lock mapper. Locks for many files are read at
 * once through the partition helper, which feeds the id set to the mapper's streaming query and
 * gathers the rows.
 */
package de.braretix.drive.persistence.file;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.file.model.FileLockBO;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.toolbox.mybatis.DAOSupport;

import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@ParametersAreNonnullByDefault
public class FileLockDAOImpl implements FileLockDAO {

	private final FileLockMapper _fileLockMapper;
	private final DAOSupport _daoSupport;

	@Autowired
	public FileLockDAOImpl(FileLockMapper fileLockMapper, DAOSupport daoSupport) {
		_fileLockMapper = fileLockMapper;
		_daoSupport = daoSupport;
	}

	@Override
	public void lockFile(DocumentId fileId, PersonId owner, DateTime lockDate) {
		_fileLockMapper.insertLock(fileId, owner, lockDate);
	}

	/**
	 * Removes every lock row of the file, whoever its owner is.
	 */
	@Override
	public void release(DocumentId fileId) {
		_fileLockMapper.deleteLock(fileId);
	}

	/**
	 * Each returned lock is indexed by its file id; a file without a lock is simply absent from
	 * the map.
	 */
	@Override
	public ImmutableMap<DocumentId, FileLockBO> getLocks(Set<DocumentId> fileIds) {
		return _daoSupport.partition(fileIds).index(FileLockBO::getFileId).asMap().query(_fileLockMapper::getLocks);
	}

}
