/*
 * Represents a MICROBLOG entry in a document list that points at a root item. The constructor
 * derives the microblog entry id from that same root item, so both getters describe one item and
 * neither changes afterwards.
 */
package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonTypeName;

import de.braretix.drive.common.document.model.MicroblogEntryId;
import de.braretix.drive.common.item.model.ItemId;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Model for a link to microblog attachments in a document list
 */
@ParametersAreNonnullByDefault
@JsonTypeName("MICROBLOG")
@Schema(description = "Model for a link to microblog attachments in a document list")
public class MicroblogEntry implements DocumentListEntry
{
  private final MicroblogEntryId _microblogEntryId;
  private final ItemId _rootItemId;

  public MicroblogEntry(ItemId rootItemId)
  {
    _rootItemId = rootItemId;
    // Deriving the id from rootItemId here keeps the two fields consistent without a separate
    // argument.
    _microblogEntryId = new MicroblogEntryId(rootItemId);
  }

  @Nonnull
  @Schema(required = true)
  public ItemId getRootItemId()
  {
    return _rootItemId;
  }

  /**
   * The JSON property is named versionId after this getter, and it carries the microblog entry id.
   */
  @Nonnull
  @Schema(required = true)
  public MicroblogEntryId getVersionId()
  {
    return _microblogEntryId;
  }
}
