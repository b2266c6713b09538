package de.braretix.drive.common.change.model;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import de.braretix.drive.common.NullPermeableFunction;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;

import java.time.Instant;
import java.util.Comparator;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Immutable record of one item's change within a document version, with its first-version and
 * publication data. Blank version strings are stored as null, never as empty.
 */
@ParametersAreNonnullByDefault
public class ChangeBO {

  /**
   * Orders changes by version number, ascending. Changes with equal versions compare as equal, and
   * no secondary key breaks the tie.
   */
  public static final Comparator<ChangeBO> VERSION_COMPARATOR = Comparator.comparingInt(ChangeBO::getVersion);

  /**
   * Guava function that maps a change to its item id, for use in collection transforms.
   */
  public static final Function<ChangeBO, ItemId> GET_ITEM_ID = new NullPermeableFunction<>() {
    @Override
    protected ItemId applySafe(ChangeBO input) {
      return input.getItemId();
    }
  };

  /**
   * Version numbering starts at 1, not 0.
   */
  public static final int FIRST_VERSION = 1;

  private final DocumentVersionId _folderVersionId;
  private final ItemId _itemId;
  private final int _version;
  private final String _firstVersion;
  private final String _firstPublishedVersion;
  private final Instant _firstPublishedDate;
  private final Instant _expirationDate;

  /**
   * Public for tests. Only the two version strings are normalised; the dates are stored exactly as
   * given.
   */
  @VisibleForTesting
  public ChangeBO(DocumentVersionId folderVersionId,
           ItemId itemId,
           int version,
           @Nullable String firstVersion,
           @Nullable String firstPublishedVersion,
           @Nullable Instant firstPublishedDate,
           @Nullable Instant expirationDate) { // NOSONAR
    super();
    _folderVersionId = folderVersionId;
    _itemId = itemId;
    _version = version;
    // An empty string becomes null, so "" and null both read as "not available". For example, ""
    // gives null, but " " is kept unchanged.
    _firstVersion = Strings.emptyToNull(firstVersion);
    _firstPublishedVersion = Strings.emptyToNull(firstPublishedVersion);
    _firstPublishedDate = firstPublishedDate;
    _expirationDate = expirationDate;
  }

  /**
   * Returns the same value as getDocumentVersionId(). Both accessors must stay in step if the
   * field changes.
   */
  @Nonnull
  public DocumentVersionId getId() {
    return _folderVersionId;
  }

  @Nonnull
  public DocumentVersionId getDocumentVersionId() {
    return _folderVersionId;
  }

  @Nonnull
  public ItemId getItemId() {
    return _itemId;
  }

  public int getVersion() {
    return _version;
  }

  /**
   * Returns the first version of this item. The first version is the workflow name, or if there is none the
   * name of the item.
   * <p>
   * The first version will never change for a specific item, but may change for the whole document, e.g., if the
   * document is regrouped.
   *
   * @return the first version or null, if not available yet (because the item has not been signaled yet)
   */
  @CheckForNull
  public String getFirstVersion() {
    return _firstVersion;
  }

  /**
   * Returns the first published version of the document in which the item was regrouped. The first published
   * version is the workflow name, or if there is none the name of the item.
   * <p>
   * The first version will never change for a specific item, but may change for the whole document, e.g., if the
   * document is regrouped.
   *
   * @return the first published version or null, if the item is not public
   */
  @CheckForNull
  public String getFirstPublishedVersion() {
    return _firstPublishedVersion;
  }

  /**
   * Returns the date of the first publishing of this item.
   * <p>
   * Will only be not-null after the item has first become public and will remain there until the item itself is signaled again.
   *
   * @return the first publishing date or null, if the item is not public
   */
  @CheckForNull
  public Instant getFirstPublishedDate() {
    return _firstPublishedDate;
  }

  /**
   * Returns the date of the expiration date of the content of this item.
   * <p>
   * Will only be not-null after the item has set the property and is not overwritten by a later item.
   *
   * @return the expiration date or null, if the item has no expiration date set
   */
  @CheckForNull
  public Instant getExpirationDate() {
    return _expirationDate;
  }

  /**
   * The public state depends only on the first published date. The first published version is not
   * consulted, so the two can disagree.
   */
  public boolean isPublic() {
    final Instant firstPublishedDate = getFirstPublishedDate();
    return firstPublishedDate != null;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("folderVersionId", _folderVersionId)
        .add("itemId", _itemId)
        .add("version", _version)
        .add("firstVersion", _firstVersion)
        .add("firstPublishedVersion", _firstPublishedVersion)
        .add("firstPublishedDate", _firstPublishedDate)
        .add("expirationDate", _expirationDate)
        .toString();
  }
}
