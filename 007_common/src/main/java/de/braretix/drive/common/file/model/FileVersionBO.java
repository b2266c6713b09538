/*
 * Immutable description of one version of a file document, adding storage, content and virus-scan
 * data to the fields that DocumentVersionBO keeps. Every value is set once in the constructor and
 * exposed through plain getters, and the parameters marked @Nullable are the ones callers may pass
 * as null. Both accept overloads dispatch to the file branch: the visitor form calls the visitor's
 * FileVersionBO overload, and the function form applies only the file function.
 */
package de.braretix.drive.common.file.model;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;

import de.braretix.drive.common.NullPermeableFunction;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentListEntryBO;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.VideoTeaserId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.common.util.ObjectUtil;

import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class FileVersionBO extends DocumentVersionBO {

    /**
     * Ready-made Guava Function that maps a version to its storage id, built by wrapping the
     * getStorageId method reference with NullPermeableFunction.
     */
    public static final Function<FileVersionBO, StorageId> GET_STORAGE_ID =
        NullPermeableFunction.wrap(FileVersionBO::getStorageId);

    /**
     * All fields are final and assigned only in the constructor, so a version never changes after
     * creation; each value is stored exactly as passed.
     */
    private final StorageId _storageId;
    private final String _mimeType;
    private final long _fileSize;
    private final boolean _deleted;
    private final VideoTeaserId _videoTeaserId;
    private final VirusScanStatus _virusScanStatus;
    private final TenantId _tenantId;

    public FileVersionBO(
        DocumentVersionId id,
        DocumentId fileId,
        int version,
        String name,
        DocumentVersionId changeId,
        PersonId owner,
        Instant changeDate,
        ItemId itemId,
        @Nullable DocumentVersionId firstPublicChange,
        StorageId storageId,
        String mimeType,
        long fileSize,
        boolean deleted,
        @Nullable VideoTeaserId videoTeaserId,
        VirusScanStatus virusScanStatus,
        @Nullable TenantId tenantId) {
        // The first nine arguments go unchanged to DocumentVersionBO, where firstPublicChange may
        // be null.
        super(id, fileId, version, name, changeId, owner, changeDate, itemId,
            firstPublicChange);
        _storageId = storageId;
        _mimeType = mimeType;
        _fileSize = fileSize;
        _deleted = deleted;
        _videoTeaserId = videoTeaserId;
        _virusScanStatus = virusScanStatus;
        _tenantId = tenantId;
    }

    /**
     * the {@link StorageId} of the file content
     */
    @Nonnull
    public StorageId getStorageId() {
        return _storageId;
    }

    /**
     * the mime type of the file
     */
    @Nonnull
    public String getMimeType() {
        return _mimeType;
    }

    /**
     * the actual size of the file in bytes
     */
    public long getFileSize() {
        return _fileSize;
    }

    /**
     * {@code true} if this version represents a deleted file, {@code false}
     * otherwise
     */
    public boolean isDeleted() {
        return _deleted;
    }

    public VirusScanStatus getVirusScanStatus() {
        return _virusScanStatus;
    }

    /**
     * The {@link VideoTeaserId} is set, when this file is the video of the new
     * version of a videoteaser.
     */
    @Nullable
    public VideoTeaserId getVideoTeaserId() {
        return _videoTeaserId;
    }

    /**
     * The tenant of the item the file belongs to, {@code null} if unknown.
     */
    @Nullable
    public TenantId getTenantId() {
        return _tenantId;
    }

    /**
     * Final so subclasses cannot change the dispatch: passing this with its static type
     * FileVersionBO selects the visitor's file overload, never a folder or generic one.
     */
    @Override
    public final <R> R accept(final DocumentListEntryBO.Visitor<R> visitor) {
        return visitor.visit(this);
    }

    /**
     * Appends the file-specific fields to the parent's toString output in the listed order, for
     * example storageId=…, mimeType=…, fileSize=1024, deleted=false.
     */
    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
        return super.toStringHelper()
            .add("storageId", _storageId)
            .add("mimeType", _mimeType)
            .add("fileSize", _fileSize)
            .add("deleted", _deleted)
            .add("videoTeaserId", _videoTeaserId)
            .add("virusScanStatus", _virusScanStatus);
    }

    /**
     * The folder function is never called for a file version; only fileFunction is applied to
     * this, and its result is passed through ObjectUtil.checkNotNull before being returned.
     */
    @Override
    public <R> R accept(
        final Function<FileVersionBO, R> fileFunction,
        final Function<FolderVersionBO, R> folderFunction) {
        return ObjectUtil.checkNotNull(fileFunction.apply(this));
    }

}
