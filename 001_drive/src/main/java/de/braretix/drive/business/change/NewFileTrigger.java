/*
 * Records a new file version with its document and version ids, name, size, MIME type, version
 * number, owner and change date. It can be built directly from a FileVersionBO or from the
 * individual values, and it is dispatched to a ChangeTrigger visitor through accept.
 */
package de.braretix.drive.business.change;

import com.google.common.base.MoreObjects;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.util.AbstractImmutableEqualsObject;

import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class NewFileTrigger extends AbstractImmutableEqualsObject implements ChangeTrigger
{
    private final DocumentId _documentId;
    private final DocumentVersionId _versionId;
    private final String _newName;
    private final long _fileSize;
    private final int _version;
    private final PersonId _owner;
    private final Instant _changeDate;
    private final String _mimeType;

    /**
     * Reads each value from the file version and forwards it; the MIME type comes before the
     * version number here, matching the full constructor's parameter list.
     */
    public NewFileTrigger(final FileVersionBO fileVersion)
    {
        this(
                fileVersion.getDocumentId(),
                fileVersion.getId(),
                fileVersion.getName(),
                fileVersion.getFileSize(),
                fileVersion.getMimeType(),
                fileVersion.getVersion(),
                fileVersion.getOwner(),
                fileVersion.getChangeDate());
    }

    /**
     * The parameter order differs from the field declaration order: mimeType sits between fileSize
     * and version, so positional callers must follow this list.
     */
    public NewFileTrigger(
            final DocumentId documentId,
            final DocumentVersionId versionId,
            final String newName,
            final long fileSize,
            final String mimeType,
            final int version,
            final PersonId owner,
            final Instant changeDate)
    {
        // Only the first six values go to the superclass constructor; owner and change date are
        // stored here but not handed to it.
        super(documentId, versionId, newName, fileSize, mimeType, version);
        _documentId = documentId;
        _versionId = versionId;
        _newName = newName;
        _fileSize = fileSize;
        _mimeType = mimeType;
        _version = version;
        _owner = owner;
        _changeDate = changeDate;
    }

    @Nonnull
    public DocumentId getDocumentId()
    {
        return _documentId;
    }

    @Nonnull
    public DocumentVersionId getVersionId()
    {
        return _versionId;
    }

    @Nonnull
    public String getNewName()
    {
        return _newName;
    }

    public long getFileSize()
    {
        return _fileSize;
    }

    @Nonnull
    public String getMimeType()
    {
        return _mimeType;
    }

    public int getVersion()
    {
        return _version;
    }

    @Nonnull
    public PersonId getOwner()
    {
        return _owner;
    }

    @Nonnull
    public Instant getChangeDate()
    {
        return _changeDate;
    }

    /**
     * Resolves to the visitor's overload for NewFileTrigger, since this has that static type.
     */
    @Override
    public <T> T accept(final ChangeTrigger.Visitor<T> visitor)
    {
        return visitor.visit(this);
    }

    @Override
    public String toString()
    {
        // Includes all eight fields, so log output shows the owner and change date as well.
        return MoreObjects.toStringHelper(this)
                .add("documentId", _documentId)
                .add("versionId", _versionId)
                .add("newName", _newName)
                .add("fileSize", _fileSize)
                .add("mimeType", _mimeType)
                .add("version", _version)
                .add("owner", _owner)
                .add("changeDate", _changeDate)
                .toString();
    }
}
