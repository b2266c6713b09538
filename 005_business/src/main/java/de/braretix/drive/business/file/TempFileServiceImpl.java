/*
 * Keeps uploaded files as temporary entries until they are attached to an item or deleted by age.
 * Uploading stores each byte source in file storage and then records all of them in the temp file
 * table with one insert. Moving reads those records back, turns them into file infos and adds them
 * to the document of the target item's current folder version, then drops the records. Deletion by
 * age works in chunks, removing stored content before the rows that point to it.
 */
package de.braretix.drive.business.file;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.document.ByteSourceWithFilename;
import de.braretix.drive.business.document.DocumentTreeModificationService;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.item.ItemWriteService;
import de.braretix.drive.common.NullPermeableFunction;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FileInfo;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.file.model.TempFileBO;
import de.braretix.drive.common.file.model.TempFileId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.file.TempFileCreateModel;
import de.braretix.drive.persistence.file.TempFileDAO;
import de.braretix.toolbox.clock.Clock;

import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class TempFileServiceImpl implements TempFileService {

	/**
	 * Copies the storage id, name, MIME type and size of a temp file into a FileInfo, the form the
	 * document tree takes when files are added.
	 */
	public static final Function<TempFileBO, FileInfo> BO_TO_FILE_INFO
			= new NullPermeableFunction<TempFileBO, FileInfo>() {
				@Override
				protected FileInfo applySafe(TempFileBO tmp) {
					return new FileInfo(tmp.getStorageId(),
							tmp.getName(),
							tmp.getMimeType(),
							tmp.getFileSize());
				}
	};

	/**
	 * Number of old temp files fetched and deleted per round in deleteTempfilesOlderThan, which
	 * bounds how many rows one query loads.
	 */
	private static final int DELETE_CHUNK_SIZE = 100;

	private final FileStorageService _fileStorageService;

	private final TempFileDAO _tempFileDAO;

	private final DocumentTreeModificationService _documentTreeService;

	private final ChangeModificationService _changeModificationService;

	private final FolderService _folderService;

	private final ItemWriteService _itemWriteService;
        
        private final Clock _clock;

	@Autowired
	public TempFileServiceImpl(
			TempFileDAO tempFileDAO,
			FileStorageService fileStorageService,
			DocumentTreeModificationService documentTreeModificationService,
			ChangeModificationService changeModificationService,
			FolderService folderService,
			ItemWriteService itemWriteService,
                        Clock clock) {
		this._tempFileDAO = tempFileDAO;
		this._fileStorageService = fileStorageService;
		this._documentTreeService = documentTreeModificationService;
		this._changeModificationService = changeModificationService;
		this._folderService = folderService;
		this._itemWriteService = itemWriteService;
                this._clock = clock;
	}


	/**
	 * Returns each new temp file id mapped to the source it came from. Every file is stored before
	 * any row is written, so the single batch insert comes last; if storing or inserting throws,
	 * the content stored for the models built so far is deleted silently and the exception is
	 * rethrown.
	 */
	public ImmutableMap<TempFileId, ByteSourceWithFilename> addTempFiles(
			Iterable<ByteSourceWithFilename> sources,
			PersonId owner) {

		ImmutableList.Builder<TempFileCreateModel> tempFiles
				= ImmutableList.builder();
		ImmutableMap.Builder<TempFileId, ByteSourceWithFilename> resultBuilder
				= ImmutableMap.builder();
		try {
			for (ByteSourceWithFilename source : sources) {
				FileInfo info = this._fileStorageService.storeFile(source);
				// The id is read from the create model before the insert, so the result map can be
				// filled inside the loop; the upload time comes from the injected clock.
				TempFileCreateModel createModel
						= this._tempFileDAO.tempFileCreateModel()
						.setFilesize(info.getFileSize())
						.setMimeType(info.getMimeType())
						.setName(info.getName())
						.setStorageId(info.getStorageId())
                                               .setOwner(owner)
                                                .setUploadDate(this._clock.now());
						
				tempFiles.add(createModel);
				resultBuilder.put(createModel.getId(), source);
			}

			this._tempFileDAO.insertTempFiles(tempFiles.build());
		} catch (RuntimeException e) {
			this._fileStorageService.deleteFilesSilently(
					FluentIterable.from(tempFiles.build())
					.transform(TempFileCreateModel.TO_STORAGE_ID)
					.toSet());
			throw e;
		}

		return resultBuilder.build();
	}

	/**
	 * Returns, for each temp file that was found and saved, the resulting file version. The parent
	 * is set first, then the newest published change of the item is fetched or created; its id
	 * also identifies the folder version whose document receives the files.
	 */
	public ImmutableMap<TempFileId, FileVersionBO> moveTempFilesToItem(
			Set<TempFileId> tempFileIds,
			ItemId targetItemId,
			ItemId parentItemId,
			PersonId owner) {
                
		// A null parent becomes an absent Optional.
		this._itemWriteService.setParents(ImmutableMap.of(
				targetItemId,
				Optional.fromNullable(parentItemId)));

		ChangeBO itemChange = _changeModificationService.getOrCreateNewestChange(
				targetItemId,
				owner,
				PublishedFilter.ONLY_PUBLISHED,
				null);

		FolderVersionBO folderVersionBO = this._folderService.
				getFolderVersionsByIds(ImmutableSet.of(itemChange.getId()))
				.get(itemChange.getId());

		ImmutableMap<TempFileId, TempFileBO> tempFiles = this.getTempFiles(tempFileIds);
		// Results come back keyed by storage id, so temp files are matched to their file versions
		// through that id.
		ImmutableMap<StorageId, FileVersionBO> saveResult = this._documentTreeService.addFileInfos(
				folderVersionBO.getDocumentId(),
				Iterables.transform(tempFiles.values(), BO_TO_FILE_INFO),
				owner,
				null);

		// Only the table rows are removed here; the stored content stays, because the new file
		// versions were built from the same storage ids.
		this.deleteTempFileReferences(tempFileIds);
		// Temp files without a saved file version are filtered out, and ids that getTempFiles did
		// not find never appear.
		return ImmutableMap.copyOf(
				Maps.filterValues(Maps.transformValues(tempFiles,
						(tempFile) -> {
							return saveResult.get(tempFile.getStorageId());
						}), Predicates.notNull())
		);
	}

	public void deleteTempFileReferences(Set<TempFileId> tempFileIds) {
		this._tempFileDAO.deleteTempFiles(tempFileIds);
	}

	/**
	 * Deletes stored content silently first and the rows second, so if the row delete throws, rows
	 * remain whose content is already gone.
	 */
	@VisibleForTesting
	void deleteTempFiles(ImmutableMap<TempFileId, TempFileBO> tempFilesMap) {
		ImmutableSet<StorageId> storageIds = FluentIterable.from(tempFilesMap.values())
				.transform(tempFile -> tempFile.getStorageId())
				.toSet();
		this._fileStorageService.deleteFilesSilently(storageIds);
		this._tempFileDAO.deleteTempFiles(tempFilesMap.keySet());
	}

	public ImmutableMap<TempFileId, TempFileBO> getTempFiles(
			Set<TempFileId> tempFileIds) {
		return this._tempFileDAO.getByIds(tempFileIds);
	}

	/**
	 * Deletes all temp files older than the given date, in chunks.
	 * @param date the cutoff date.
	 */
	public void deleteTempfilesOlderThan(DateTime date) {
		// Each round removes the files it fetched, so the next query returns the next batch of up
		// to 100; the loop ends only when no file older than the date remains.
		while (true) {
			ImmutableMap<TempFileId, TempFileBO> files
					= this._tempFileDAO.getOlderThan(DELETE_CHUNK_SIZE, date);
			if (files.isEmpty()) {
				return;
			}
			this.deleteTempFiles(files);
		}

	}

}
