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

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The item that is used to check whether an user is authorized to access a resource.
 *
 * @param <I>
 *          the class of the id
 */
@ParametersAreNonnullByDefault
public abstract class AuthorizationItem<I extends AbstractId<?>>
    extends AbstractImmutableEqualsObject
{
  /**
   * Expected non-null under the package's nonnull default; getId returns it as is.
   */
  private final I _id;

  /**
   * Create a new authorization item with the given id.
   *
   * @param id
   *          the id of the resource
   */
  protected AuthorizationItem(final I id)
  {
    _id = id;
  }

  /**
   * @return the id of the item
   */
  @Nonnull
  public I getId()
  {
    return _id;
  }

  @Override
  public String toString()
  {
    // Subclasses add their fields by overriding toStringHelper rather than toString, so the id
    // entry stays part of the output.
    return toStringHelper().toString();
  }

  /**
   * @return a ToStringHelper, which is extended by subclasses to add their own values
   */
  @Nonnull
  protected MoreObjects.ToStringHelper toStringHelper()
  {
    // toStringHelper(this) names the runtime class, so each subclass shows under its own name.
    return MoreObjects.toStringHelper(this)
        .add("id", _id);
  }

  /**
   * Dispatch on the actual subclass of the {@link AuthorizationItem}.
   *
   * @param visitor
   *          the visitor
   * @param <R>
   *          the result of the visitor
   * @return the result of the visitor
   */
  @Nonnull
  public abstract <R> R accept(Visitor<R> visitor);

  /**
   * The visitor for calling methods on concrete items.
   *
   * @param <R>
   *          the result of the methods
   */
  @ParametersAreNonnullByDefault
  public interface Visitor<R>
  {
    /**
     * Handle file version items specially.
     *
     * @param item
     *          the item
     * @return the result
     */
    @Nonnull
    R visitFileVersion(FileVersionItem item);

    /**
     * Handle folder version items specially.
     *
     * @param item
     *          the item
     * @return the result
     */
    @Nonnull
    R visitFolderVersion(FolderVersionItem item);

    /**
     * Handle conversation items specially.
     *
     * @param item
     *          the item
     * @return the result
     */
    @Nonnull
    R visitConversation(Item item);

    /**
     * Handle chat items specially.
     *
     * @param item
     *          the item
     * @return the result
     */
    @Nonnull
    R visitChat(Item item);

    /**
     * Handle file items specially.
     *
     * @param fileItem
     *          the file item
     * @return the result
     */
    @Nonnull
    R visitFile(FileItem fileItem);

    /**
     * Handle folder items specially.
     *
     * @param folderItem
     *          the folder item
     * @return the result
     */
    @Nonnull
    R visitFolder(FolderItem folderItem);

    /**
     * Handle item items specially.
     *
     * @param item
     *          the item item
     * @return the result
     */
    @Nonnull
    R visitItem(Item item);

    /**
     * Handle dependent items specially.
     *
     * @param dependentItem
     *          the dependent item
     * @return the result
     */
    @Nonnull
    R visitDependentItem(DependentItem dependentItem);
  }

  /**
   * Extended visitor, that has a default behaviour.
   *
   * @param <R>
   *          the result type of the visitor
   */
  @ParametersAreNonnullByDefault
  public interface DefaultVisitor<R> extends Visitor<R>
  {
    /**
     * Handle file version items specially.
     *
     * @param item
     *          the item
     * @return the result
     */
    @Override
    default R visitFileVersion(final FileVersionItem item)
    {
      // Every visit method except visitChat falls back to visitDefault. Implementers of
      // DefaultVisitor must still write visitChat themselves.
      return visitDefault(item);
    }

    /**
     * Handle folder version items specially.
     *
     * @param item
     *          the item
     * @return the result
     */
    @Override
    default R visitFolderVersion(final FolderVersionItem item)
    {
      return visitDefault(item);
    }

    /**
     * Handle conversation items specially.
     *
     * @param item
     *          the item
     * @return the result
     */
    @Override
    default R visitConversation(final Item item)
    {
      // Conversation, chat and plain items all arrive typed as Item, and only the method called
      // tells them apart. This default discards that distinction before visitDefault sees the
      // item.
      return visitDefault(item);
    }

    /**
     * Handle file items specially.
     *
     * @param fileItem
     *          the item
     * @return the result
     */
    @Override
    default R visitFile(final FileItem fileItem)
    {
      return visitDefault(fileItem);
    }

    /**
     * Handle folder items specially.
     *
     * @param folderItem
     *          the item
     * @return the result
     */
    @Override
    default R visitFolder(final FolderItem folderItem)
    {
      return visitDefault(folderItem);
    }

    /**
     * Handle item items specially.
     *
     * @param item
     *          the item
     * @return the result
     */
    @Override
    default R visitItem(final Item item)
    {
      return visitDefault(item);
    }

    /**
     * Handle dependent items specially.
     *
     * @param dependentItem
     *          the item
     * @return the result
     */
    @Override
    default R visitDependentItem(final DependentItem dependentItem)
    {
      return visitDefault(dependentItem);
    }

    /**
     * Default handling of items.
     *
     * @param item
     *          the item
     * @return the result
     */
    @Nonnull
    R visitDefault(AuthorizationItem<?> item);
  }
}
