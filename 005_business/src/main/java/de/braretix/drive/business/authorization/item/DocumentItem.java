package de.braretix.drive.business.authorization.item;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import de.braretix.drive.business.authorization.AuthorizationItem;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Authorization view of a document: its current public and current private version. At least one
 * of them must be non-null.
 */
@ParametersAreNonnullByDefault
public abstract class DocumentItem<D extends DocumentVersionBO> extends
    AuthorizationItem<DocumentId> {

  /**
   * Published version of the document if public. `null` if the document is
   * private.
   */
  private final D _currentPublic;

  /**
   * Current version of the document.
   */
  private final D _currentPrivate;

  /**
   * Public version if present, else the private one. It supplies the document id passed to the
   * superclass, so it is never null.
   */
  private final D _any;

  public DocumentItem(@Nullable final D currentPublic,
      @Nullable final D currentPrivate) {
    // Throws NullPointerException when both versions are null.
    this(firstNonnull(currentPublic, currentPrivate), currentPublic,
        currentPrivate);
  }

  private DocumentItem(final D any, @Nullable final D currentPublic,
      @Nullable final D currentPrivate) {
    super(any.getDocumentId());
    _any = any;
    _currentPublic = currentPublic;
    _currentPrivate = currentPrivate;
  }

  @Nonnull
  private static <D> D firstNonnull(@Nullable final D currentPublic,
      @Nullable final D currentPrivate) {
    // Prefers the public version: with versions P and Q given, P wins; with null and Q given, Q is
    // used.
    return Preconditions.checkNotNull(currentPublic != null ? currentPublic : currentPrivate);
  }

  /**
   * Published version of the document if public. `null` if the document is
   * private.
   */
  @CheckForNull
  public D getCurrentPublicVersion() {
    return _currentPublic;
  }

  /**
   * Current version of the document.
   */
  @CheckForNull
  public D getCurrentPrivateVersion() {
    return _currentPrivate;
  }

  /**
   * Get any data on the document. Never `null`.
   */
  @Nonnull
  public D getAnyVersion() {
    return _any;
  }

  @Override
  public String toString() {
    return toStringHelper().toString();
  }

  /**
   * Subclasses can add fields to this helper before it is turned into a string.
   */
  @Override
  @Nonnull
  protected MoreObjects.ToStringHelper toStringHelper() {
    return MoreObjects.toStringHelper(this).add("currentPublic", _currentPublic)
        .add("currentPrivate", _currentPrivate).add("any", _any);
  }
}
