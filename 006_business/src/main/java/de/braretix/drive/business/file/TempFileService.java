package de.braretix.drive.business.file;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.business.document.ByteSourceWithFilename;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.TempFileBO;
import de.braretix.drive.common.file.model.TempFileId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

/**
 * Business service for handling temporary files.
 */
@ParametersAreNonnullByDefault
public interface TempFileService {

	/**
	 * Registers raw files as temp files and returns them by their IDs.
	 */
	@Nonnull
	ImmutableMap<TempFileId, ByteSourceWithFilename> addTempFiles(
		Iterable<ByteSourceWithFilename> files,
		PersonId modifier);

	/**
	 * Adds the given already-uploaded temp files to an item.
	 */
	@Nonnull
	ImmutableMap<TempFileId, FileVersionBO> moveTempFilesToItem(
		Set<TempFileId> tempFileIds,
		ItemId itemId,
		@Nullable ItemId previousItemId,
		PersonId modifier);

	/**
	 * Returns the {@link TempFileBO}s for the given IDs.
	 */
	@Nonnull
	ImmutableMap<TempFileId, TempFileBO> getTempFiles(Set<TempFileId> tempFileIds);

	/**
	 * Deletes the references to the given temp files.
	 */
	void deleteTempFileReferences(Set<TempFileId> tempFileIds);

	/**
	 * Deletes temp files that are older than the given date.
	 */
	void deleteTempfilesOlderThan(DateTime dateTime);
}
