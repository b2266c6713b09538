/*
 * Holds the triggers stored for one change together with that change's metadata: id, item,
 * version, purpose, public flag, executor and date. All fields are final and set once by the
 * constructors, and the getters return them as stored, except that the executor is wrapped in an
 * Optional.
 */
package de.braretix.drive.business.change;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.time.Instant;
import java.util.Optional;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/** All triggers of a change together with the meta information of the change. */
@ParametersAreNonnullByDefault
public class ChangeWithTriggers
{
    private final ImmutableSet<? extends ChangeTrigger> _triggers;
    private final DocumentVersionId _changeId;
    private final ItemId _itemId;
    private final int _version;
    private final String _purpose;
    private final boolean _isPublic;
    private final PersonId _executedBy;
    private final Instant _changeDate;

    /**
     * Copies the id, item id, version and public flag from the change and delegates to the full
     * constructor; purpose and executor may be null.
     */
    public ChangeWithTriggers(
            final ChangeBO change,
            final ImmutableSet<? extends ChangeTrigger> triggers,
            @Nullable final String purpose,
            @Nullable final PersonId executedBy,
            final Instant changeDate)
    {
        // The public flag is copied into a primitive field here, so a later change to the change's
        // publicity is not reflected in this object.
        this(change.getId(), change.getItemId(), change.getVersion(), triggers, purpose, change.isPublic(), executedBy, changeDate);
    }

    public ChangeWithTriggers(
            final DocumentVersionId changeId,
            final ItemId itemId, final int version,
            final ImmutableSet<? extends ChangeTrigger> triggers,
            @Nullable final String purpose,
            final boolean isPublic,
            @Nullable final PersonId executedBy,
            final Instant changeDate)
    {
        _changeId = changeId;
        _itemId = itemId;
        _version = version;
        _triggers = triggers;
        _purpose = purpose;
        _isPublic = isPublic;
        _executedBy = executedBy;
        _changeDate = changeDate;
    }

    @Nonnull
    public DocumentVersionId getId()
    {
        return _changeId;
    }

    @Nonnull
    public ItemId getItemId()
    {
        return _itemId;
    }

    public int getVersion()
    {
        return _version;
    }

    /** @return the document triggers which are stored for the change. */
    @Nonnull
    public ImmutableSet<? extends ChangeTrigger> getChangeTriggers()
    {
        return _triggers;
    }

    /**
     * Returns null when no purpose was given, since both constructors accept a null purpose.
     */
    @CheckForNull
    public String getPurpose()
    {
        return _purpose;
    }

    public boolean isPublic()
    {
        return _isPublic;
    }

    /**
     * A null executor passed to a constructor comes back as an empty Optional rather than null.
     */
    @Nonnull
    public Optional<PersonId> getExecutedBy()
    {
        return Optional.ofNullable(_executedBy);
    }

    @Nonnull
    public Instant getChangeDate()
    {
        return _changeDate;
    }

    @Override
    public String toString()
    {
        // Lists every field except the change date.
        return MoreObjects.toStringHelper(this)
                .add("changeId", _changeId)
                .add("itemId", _itemId)
                .add("version", _version)
                .add("triggers", _triggers)
                .add("purpose", _purpose)
                .add("isPublic", _isPublic)
                .add("executedBy", _executedBy)
                .toString();
    }
}
