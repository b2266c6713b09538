/*
 * Base type for the items that authorization works on. It wraps a typed id and exposes accept, the
 * double-dispatch hook through which a Visitor branches on the concrete item kind. DefaultVisitor
 * sends the visits to one fallback, so a visitor overrides only the kinds it cares about.
 */
package de.braretix.drive.business.authorization;

import com.google.common.base.MoreObjects;

import de.braretix.drive.business.authorization.item.DependentItem;
import de.braretix.drive.business.authorization.item.FileItem;
import de.braretix.drive.business.authorization.item.FileVersionItem;
import de.braretix.drive.business.authorization.item.FolderItem;
import de.braretix.drive.business.authorization.item.FolderVersionItem;
import de.braretix.drive.business.authorization.item.Item;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.drive.common.util.AbstractImmutableEqualsObject;

public abstract class AuthorizationItem<I extends AbstractId<?>> extends AbstractImmutableEqualsObject {
  private final I _id;

  protected AuthorizationItem(final I id) {
    _id = id;
  }

  /**
   * Defaults to not deleted; only a subclass that overrides this can report deletion.
   */
  public boolean isDeleted() {
    // some sub classes might need this
    return false;
  }

  public I getId() {
    return _id;
  }

  @Override
  public String toString() {
    return toStringHelper().toString();
  }

  /**
   * Subclasses can add their own fields to this helper, so that toString lists them after id.
   */
  protected MoreObjects.ToStringHelper toStringHelper() {
    return MoreObjects.toStringHelper(this).add("id", _id);
  }

  public interface Visitor<R> {
    R visitFileVersion(FileVersionItem item);

    R visitFolderVersion(FolderVersionItem item);

    /**
     * Conversations and chats both arrive as a plain Item, so the method that is called, not the
     * argument type, tells them apart.
     */
    R visitConversation(Item item);

    R visitChat(Item item);

    R visitFile(FileItem item);

    R visitFolder(FolderItem item);

    R visitItem(Item item);

    R visitDependentItem(DependentItem dependentItem);
  }

  /**
   * visitChat has no default here, so every implementation must supply both visitChat and
   * visitDefault.
   */
  public interface DefaultVisitor<R> extends Visitor<R> {
    @Override
    default R visitFileVersion(final FileVersionItem item) {
      return visitDefault(item);
    }

    @Override
    default R visitFolderVersion(final FolderVersionItem item) {
      return visitDefault(item);
    }

    @Override
    default R visitConversation(final Item item) {
      return visitDefault(item);
    }

    @Override
    default R visitFile(final FileItem fileItem) {
      return visitDefault(fileItem);
    }

    @Override
    default R visitFolder(final FolderItem folderItem) {
      return visitDefault(folderItem);
    }

    @Override
    default R visitItem(final Item item) {
      return visitDefault(item);
    }

    @Override
    default R visitDependentItem(final DependentItem dependentItem) {
      return visitDefault(dependentItem);
    }

    R visitDefault(AuthorizationItem<?> item);
  }

  public abstract <R> R accept(Visitor<R> visitor);
}
