package de.braretix.drive.persistence.file;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FilePreviewInfoBO;
import de.braretix.drive.common.file.model.PreviewId;
import de.braretix.drive.common.file.model.StorageId;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface FileVersionPreviewDAO {

	/**
	 * Use create for a storage id without a preview entry yet. Use update to change the status of
	 * an existing one.
	 */
	public void create(FileVersionPreviewCreateModel model);

	public void update(FileVersionPreviewCreateModel model);

	/**
	 * Keyed by storage id, because previews are created per storage id.
	 */
	@Nonnull
	public ImmutableMap<StorageId, FilePreviewInfoBO> getPreviewInfos(Set<StorageId> ids);

	/**
	 * Loads the first ids of the preview queue. These ids are reserved for processing by the caller by setting their
	 * status to {@link FilePreviewStatus#GENERATING}.
	 *
	 * @param batchSize the number of ids to load
	 * @return the ids loaded from the queue
	 */
	@Nonnull
	public List<DocumentVersionId> getNextQueueEntries(int batchSize);

	/**
	 * Reverse lookup for callers that hold only the preview id handed to other services.
	 */
	@Nonnull
	public ImmutableMap<PreviewId, FilePreviewInfoBO> getPreviewInfosByPreviewId(Set<PreviewId> id);

	/**
	 * Loads the ids of created previews. Since preview generation happens based on storage ids, the given version ids
	 * must have one or more file versions with equal storage id, else the result will contain a random one of the file
	 * versions.
	 *
	 * @param ids the versions to load previews for
	 * @return the preview ids available for the given file versions
	 */
	@Nonnull
	public ImmutableMap<DocumentVersionId, PreviewId> getPreviewIdByFileVersionId(Set<DocumentVersionId> ids);
}
