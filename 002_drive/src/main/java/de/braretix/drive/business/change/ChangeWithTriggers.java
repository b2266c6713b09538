package de.braretix.drive.business.change;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.time.Instant;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** Groups the data of a {@link ChangeBO} with the respective {@link ChangeTrigger}s. */
public class ChangeWithTriggers {

    /**
     * Held as a set, so triggers that are equal under their own equals appear only once.
     */
    private final ImmutableSet<? extends ChangeTrigger> _triggers;

    private final DocumentVersionId _changeId;

    private final ItemId _itemId;

    private final int _version;

    private final @Nullable PersonId _executedBy;

    private final Instant _changeDate;

    /**
     * Not final because only the ChangeBO-based constructor sets it; the other constructor leaves
     * it null.
     */
    private @Nullable String _purpose;

    /** Creates a new {@link ChangeWithTriggers} with the given arguments. */
    public ChangeWithTriggers(final ChangeBO change,
            final ImmutableSet<? extends ChangeTrigger> triggers, final @Nullable String purpose,
            final @Nullable PersonId executedBy, final Instant changeDate) {
        // The ChangeBO is not kept; only its id, item id and version are copied out of it.
        this(change.getId(), change.getItemId(), change.getVersion(), triggers, executedBy,
            changeDate);
        // Set after delegation because the delegated constructor has no purpose parameter.
        _purpose = purpose;
    }

    /** Creates a new {@link ChangeWithTriggers} with the given arguments. */
    public ChangeWithTriggers(final DocumentVersionId changeId, final ItemId itemId,
            final int version, final ImmutableSet<? extends ChangeTrigger> triggers,
            final @Nullable PersonId executedBy, final Instant changeDate) {
        _changeId = changeId;
        _itemId = itemId;
        _version = version;
        _triggers = triggers;
        _executedBy = executedBy;
        _changeDate = changeDate;
    }

    /** The {@link ChangeBO#getId()}. */
    public DocumentVersionId getId() {
        return _changeId;
    }

    /**
     * The {@link ChangeBO#getItemId()}.
     */
    public ItemId getItemId() {
        return _itemId;
    }

    /**
     * The {@link ChangeBO#getVersion()}.
     */
    public int getVersion() {
        return _version;
    }

    /**
     * The triggers of this change.
     */
    public ImmutableSet<? extends ChangeTrigger> getChangeTriggers() {
        return _triggers;
    }

    /** Free text describing the purpose of this change, if any. */
    public @Nullable String getPurpose() {
        return _purpose;
    }

    /**
     * The person who executed this change, if known.
     */
    public Optional<PersonId> getExecutedBy() {
        // The field may be null, so an empty Optional means the executor is unknown.
        return Optional.ofNullable(_executedBy);
    }

    /**
     * Returns point in time of this change.
     */
    public Instant getChangeDate() {
        return _changeDate;
    }

    @Override
    public String toString() {
        // Purpose and change date are left out of this output.
        return MoreObjects.toStringHelper(this).add("changeId", _changeId).add("itemId", _itemId)
                .add("version", _version).add("triggers", _triggers).add("executedBy", _executedBy)
                .toString();
    }

}
