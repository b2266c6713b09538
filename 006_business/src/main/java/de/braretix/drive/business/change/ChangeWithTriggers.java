/*
 * Read-only record of one change with its triggers, purpose, executor and date. It can be built
 * from a ChangeBO, which supplies the id, item, version and public flag, or from every field
 * directly. Purpose and executor may be null: the executor getter wraps the value in an Optional,
 * while the purpose getter returns it as nullable.
 */
package de.braretix.drive.business.change;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Optional;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

@ParametersAreNonnullByDefault
public class ChangeWithTriggers
{
  /**
   * The wildcard type lets a set of any ChangeTrigger subtype, such as only DeleteFileTrigger
   * instances, be stored as is.
   */
  private final ImmutableSet<? extends ChangeTrigger> _triggers;

  private final DocumentVersionId _changeId;

  private final ItemId _itemId;

  private final int _version;

  private final String _purpose;

  private final boolean _isPublic;

  private final PersonId _executedBy;

  private final DateTime _changeDate;

  public ChangeWithTriggers(ChangeBO change,
    ImmutableSet<? extends ChangeTrigger> triggers,
    @Nullable String purpose, @Nullable PersonId executedBy, DateTime changeDate)
  {
    // Reads the id, item id, version and public flag from the change once, here, and does not keep
    // the ChangeBO itself.
    this(change.getId(), change.getItemId(), change.getVersion(), triggers, purpose, change.isPublic(), executedBy, changeDate);
  }

  public ChangeWithTriggers(DocumentVersionId changeId, ItemId itemId, int version, ImmutableSet<? extends ChangeTrigger> triggers, @Nullable String purpose, boolean isPublic, @Nullable PersonId executedBy, DateTime changeDate)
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

  @Nonnull
  public ImmutableSet<? extends ChangeTrigger> getChangeTriggers()
  {
    return _triggers;
  }

  @CheckForNull
  public String getPurpose()
  {
    return _purpose;
  }

  public boolean isPublic()
  {
    return _isPublic;
  }

  @Nonnull
  public Optional<PersonId> getExecutedBy()
  {
    // A null executedBy becomes an empty Optional, whereas getPurpose returns null directly.
    return Optional.ofNullable(_executedBy);
  }

  @Nonnull
  public DateTime getChangeDate()
  {
    return _changeDate;
  }

  @Override
  public String toString()
  {
    // The change date is left out of the string output.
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
