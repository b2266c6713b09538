/*
 * Mutable builder for a temporary upload record. A random TempFileId is fixed at construction and
 * can never change afterwards. Chained setters fill in the MIME type, size, storage id, name,
 * owner and upload date. Only the id and the storage id have getters, so the other package-private
 * fields are reachable only from this package. TO_STORAGE_ID maps a model to its storage id for
 * use with Guava function-based transforms.
 */
package de.braretix.drive.persistence.file;

import com.google.common.base.Function;

import de.braretix.drive.common.NullPermeableFunction;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.file.model.TempFileId;
import de.braretix.drive.common.person.model.PersonId;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

/**
 * BO used to create new temp files. Use {@link TempFileDAO} to create an
 * instance of this class.
 * <p>
 * See {@link TempFileBO} for documentation of attributes.
 * <p>
 */
@ParametersAreNonnullByDefault
public class TempFileCreateModel {

	/**
	 * The result can be null when setStorageId was never called, since getStorageId is marked
	 * CheckForNull.
	 */
	public static final Function<TempFileCreateModel, StorageId> TO_STORAGE_ID = new NullPermeableFunction<TempFileCreateModel, StorageId>() {

		@Override
		protected StorageId applySafe(TempFileCreateModel input) {
			return input.getStorageId();
		}
	};

	final TempFileId _id;

	String _mimeType;

	/**
	 * Stays 0 until setFilesize is called, because a long field defaults to zero.
	 */
	long _fileSize;

	StorageId _storageId;

	String _name;

	PersonId _owner;

	DateTime _uploadDate;

	/**
	 * Package-private, so instances can be created only from this package; the private constructor
	 * keeps the id choice confined to the random one drawn here.
	 */
	TempFileCreateModel() {
		this(TempFileId.random());
	}

	private TempFileCreateModel(TempFileId id) {
		_id = id;
	}

	@Nonnull
	public TempFileCreateModel setMimeType(String mimeType) {
		_mimeType = mimeType;
		return this;
	}

	@Nonnull
	public TempFileCreateModel setFilesize(long filesize) {
		_fileSize = filesize;
		return this;
	}

	@Nonnull
	public TempFileCreateModel setStorageId(StorageId storageId) {
		_storageId = storageId;
		return this;
	}

	@Nonnull
	public TempFileCreateModel setName(String name) {
		_name = name;
		return this;
	}

	@Nonnull
	public TempFileCreateModel setOwner(PersonId owner) {
		_owner = owner;
		return this;
	}

	@Nonnull
	public TempFileId getId() {
		return _id;
	}

	@CheckForNull
	public StorageId getStorageId() {
		return _storageId;
	}

	@Nonnull
	public TempFileCreateModel setUploadDate(DateTime now) {
		_uploadDate = now;
		return this;
	}
}
