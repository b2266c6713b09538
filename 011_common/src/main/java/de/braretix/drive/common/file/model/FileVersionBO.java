/*
 * A document version that is a file: adds storage id, MIME type, size and a deleted flag to the
 * shared version fields. Both accept overloads resolve to the file branch. contentEquals compares
 * only content fields, so two versions can match while their ids, version numbers, owners or
 * change dates differ.
 */
package de.braretix.drive.common.file.model;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import de.braretix.drive.common.NullPermeableFunction;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentListEntryBO;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

@ParametersAreNonnullByDefault
public class FileVersionBO extends DocumentVersionBO {

    /**
     * Unlike the base class constants, built by wrapping a method reference with
     * NullPermeableFunction.wrap.
     */
    public static final Function<FileVersionBO, StorageId> GET_STORAGE_ID =
            NullPermeableFunction.wrap(FileVersionBO::getStorageId);

    /**
     * Getters compared by contentEquals, in this order; a field counts for content equality only
     * if its getter is listed here. Size and deleted come back boxed, so they are compared through
     * equals.
     */
    private final static FluentIterable<Function<FileVersionBO, ?>> CONTENT_EQUALS_FUNCTIONS =
            FluentIterable.from(ImmutableList.of(
                    DocumentVersionBO::getName,
                    FileVersionBO::getStorageId,
                    FileVersionBO::getMimeType,
                    FileVersionBO::getFileSize,
                    FileVersionBO::isDeleted
            ));

    private final String _mimeType;
    private final long _fileSize;
    private final boolean _deleted;

    private final StorageId _storageId;

    public FileVersionBO(final DocumentVersionId id,
                         final DocumentId fileId,
                         final int version,
                         final String name,
                         final DocumentVersionId changeId,
                         final PersonId owner,
                         final DateTime changeDate,
                         final ItemId itemId,
                         @Nullable final DocumentVersionId firstPublicChange,
                         final StorageId storageId,
                         final String mimeType,
                         final long fileSize,
                         final boolean deleted) {
        super(id, fileId, version, name, changeId, owner, changeDate, itemId, firstPublicChange);
        this._storageId = storageId;
        this._mimeType = mimeType;
        this._fileSize = fileSize;
        this._deleted = deleted;
    }

    @Nonnull
    public StorageId getStorageId() {
        return _storageId;
    }

    @Nonnull
    public String getMimeType() {
        return _mimeType;
    }

    public long getFileSize() {
        return _fileSize;
    }

    public boolean isDeleted() {
        return _deleted;
    }

    /**
     * Final; visit(this) resolves at compile time to the FileVersionBO overload of
     * DocumentListEntryBO.Visitor.
     */
    @Override
    public final <R> R accept(final DocumentListEntryBO.Visitor<R> visitor) {
        return visitor.visit(this);
    }

    /**
     * Always applies fileFunction; folderFunction is never called for a file.
     */
    @Override
    public <R> R accept(
            final Function<FileVersionBO, R> fileFunction,
            final Function<FolderVersionBO, R> folderFunction
    ) {
        return fileFunction.apply(this);
    }

    /**
     * allMatch stops at the first differing getter. Example: two versions with equal name, storage
     * id, MIME type, size and deleted flag but versions 1 and 3 give true. other must not be null,
     * since the first getter call on it would throw NullPointerException.
     */
    public boolean contentEquals(final FileVersionBO other) {
        return CONTENT_EQUALS_FUNCTIONS.allMatch((final Function<FileVersionBO, ?> f) ->
                Objects.equals(f.apply(this), f.apply(other))
        );
    }

    /**
     * Appends the file fields after the base version fields.
     */
    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
        return super.toStringHelper()
                .add("storageId", _storageId)
                .add("mimeType", _mimeType)
                .add("fileSize", _fileSize)
                .add("deleted", _deleted);
    }
}
