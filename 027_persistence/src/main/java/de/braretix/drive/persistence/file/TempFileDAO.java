package de.braretix.drive.persistence.file;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.file.model.TempFileBO;
import de.braretix.drive.common.file.model.TempFileId;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

/**
 * DAO for temporary files. Temporary files are used during upload of new files.
 * Once a temporary file is imported as document version, it gets deleted and a
 * file version is created. If it is not imported within reasonable time, it
 * gets deleted.
 */
@ParametersAreNonnullByDefault
public interface TempFileDAO {

	/**
	 * Creates a new temp file BO. The BO must be inserted using
	 * {@link #insertTempFiles(Iterable)} in a transaction to have an effect.
	 *
	 * @return A mutable entity to create a new temp file
	 */
	@Nonnull
	public TempFileCreateModel tempFileCreateModel();

	/**
	 * Inserts the given temp files into the underlying storage. Must be called
	 * within a transaction or the insert will be rolled back.
	 *
	 * @param tempFiles
	 *            files to insert
	 */
	public void insertTempFiles(Iterable<TempFileCreateModel> tempFiles);
	
	/**
	 * Loads temp files by their ids. 
	 * @param tempFileIds the ids to load.
	 */
	@Nonnull
	public ImmutableMap<TempFileId, TempFileBO> getByIds(Set<TempFileId> tempFileIds);
	
	/**
	 * Deletes the temp files with the given ids if they exist. 
	 * @param ids the ids of the temp files to delete.
	 */
	public void deleteTempFiles(Set<TempFileId> ids);

	/**
	 * Gets temp files older than the given date. The amount of results is
	 * limited by <tt>limit</tt>.
	 *
	 * @param limit
	 *            maximum number of entries to load
	 * @param olderThan
	 *            the threshold date, entries must be older than this
	 * @return the loaded temp file BOs
	 */
	@Nonnull
	public ImmutableMap<TempFileId, TempFileBO> getOlderThan(int limit, DateTime olderThan);
}
