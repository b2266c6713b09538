package de.braretix.drive.common.change.model;

import com.google.common.base.MoreObjects;

import de.braretix.drive.common.document.model.DocumentVersionId;

import java.time.Instant;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Immutable set of values to write to the change named by changeId. It can only be created through
 * the builder. Unlike ChangeBO, empty strings are kept as given and are not turned into null.
 */
@ParametersAreNonnullByDefault
public final class ChangeVersionUpdateModel {

  private final DocumentVersionId _changeId;
  private final Instant _firstPublishedDate;
  private final Instant _expirationDate;
  private final String _firstPublishedVersion;
  private final String _firstVersion;

  /**
   * Copies the builder's fields once. Later calls on the builder do not affect a model that has
   * already been built.
   */
  private ChangeVersionUpdateModel(ChangeVersionUpdateModelBuilder builder) {
    super();
    _changeId = builder._changeId;
    _firstPublishedDate = builder._firstPublishedDate;
    _firstPublishedVersion = builder._firstPublishedVersion;
    _firstVersion = builder._firstVersion;
    _expirationDate = builder._expirationDate;
  }

  /**
   * changeId is the only required value. Every other field defaults to null.
   */
  @Nonnull
  public static ChangeVersionUpdateModelBuilder builder(DocumentVersionId changeId) {
    return new ChangeVersionUpdateModelBuilder(changeId);
  }

  @Nonnull
  public DocumentVersionId getChangeId() {
    return _changeId;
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
   * Null if the value was never set on the builder.
   */
  @CheckForNull
  public String getFirstVersion() {
    return _firstVersion;
  }

  /**
   * Null if the value was never set on the builder.
   */
  @CheckForNull
  public Instant getExpirationDate() {
    return _expirationDate;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("changeId", _changeId)
        .add("firstPublishedDate", _firstPublishedDate)
        .add("firstPublishedVersion", _firstPublishedVersion)
        .add("firstVersion", _firstVersion)
        .add("expirationDate", _expirationDate)
        .toString();
  }

  /**
   * A field that is never set stays null in the built model. The model therefore cannot tell "not
   * set" apart from "explicitly set to null".
   */
  @ParametersAreNonnullByDefault
  public static final class ChangeVersionUpdateModelBuilder {
    private final DocumentVersionId _changeId;
    private Instant _firstPublishedDate = null;
    private String _firstPublishedVersion = null;
    private String _firstVersion = null;
    private Instant _expirationDate = null;

    private ChangeVersionUpdateModelBuilder(DocumentVersionId changeId) {
      super();
      _changeId = changeId;
    }

    @Nonnull
    public ChangeVersionUpdateModelBuilder setFirstPublishedDate(@Nullable Instant firstPublishedDate) {
      _firstPublishedDate = firstPublishedDate;
      return this;
    }

    @Nonnull
    public ChangeVersionUpdateModelBuilder setFirstVersion(@Nullable String firstVersion) {
      _firstVersion = firstVersion;
      return this;
    }

    @Nonnull
    public ChangeVersionUpdateModelBuilder setExpirationDate(@Nullable Instant expirationDate) {
      _expirationDate = expirationDate;
      return this;
    }

    @Nonnull
    public ChangeVersionUpdateModelBuilder setFirstPublishedVersion(@Nullable String firstPublishedVersion) {
      _firstPublishedVersion = firstPublishedVersion;
      return this;
    }

    /**
     * Each call creates a new model from the builder's current state. The builder can be changed
     * and built again.
     */
    @Nonnull
    public ChangeVersionUpdateModel build() {
      return new ChangeVersionUpdateModel(this);
    }
  }
}
