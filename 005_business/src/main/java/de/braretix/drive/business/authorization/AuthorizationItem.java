/*
 * Base of the items that authorization checks run over, each holding a typed id that getId and
 * toString expose. Behaviour per item kind is added from outside through a visitor: concrete items
 * implement accept to pick a visit method. Callers that care about only a few kinds extend
 * DefaultVisitor, which sends every kind they don't override to one fallback.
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
import de.braretix.toolbox.model.AbstractImmutableEqualsObject;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public abstract class AuthorizationItem<I extends AbstractId<?>> extends AbstractImmutableEqualsObject {

	@ParametersAreNonnullByDefault
	public interface Visitor<R> {
		@Nonnull
		R visitFileVersion(FileVersionItem file);

		@Nonnull
		R visitFolderVersion(FolderVersionItem file);

		@Nonnull
		R visitConversation(Item item);

		@Nonnull
		R visitFile(FileItem item);

		@Nonnull
		R visitFolder(FolderItem item);

		@Nonnull
		R visitItem(Item item);

		@Nonnull
		R visitDependentItem(DependentItem item);

	}

	/**
	 * Every visit method falls through to visitDefault, so an implementation overrides only the
	 * kinds it treats differently; a visitor overriding just visitItem handles files, folders and
	 * versions through visitDefault.
	 */
	@ParametersAreNonnullByDefault
	public interface DefaultVisitor<R> extends Visitor<R> {

		@Override
		default R visitFileVersion(FileVersionItem file) {
			return visitDefault(file);
		}

		@Override
		default R visitFolderVersion(FolderVersionItem file) {
			return visitDefault(file);
		}

		@Override
		default R visitConversation(Item item) {
			return visitDefault(item);
		}

		@Override
		default R visitFile(FileItem item) {
			return visitDefault(item);
		}

		@Override
		default R visitFolder(FolderItem item) {
			return visitDefault(item);
		}

		@Override
		default R visitItem(Item item) {
			return visitDefault(item);
		}

		@Override
		default R visitDependentItem(DependentItem item) {
			return visitDefault(item);
		}

		@Nonnull
		R visitDefault(AuthorizationItem<?> item);
	}

	@Nonnull
	public abstract <R> R accept(Visitor<R> visitor);

	private final I _id;

	protected AuthorizationItem(I id) {
		super();
		_id = id;
	}

	@Override
	public String toString() {
		return toStringHelper().toString();
	}

	@Nonnull
	public I getId() {
		return _id;
	}

	/**
	 * Subclasses can add their own fields to the returned helper, and because toString builds on
	 * it, those fields show up in the output.
	 */
	@Nonnull
	protected MoreObjects.ToStringHelper toStringHelper() {
		return MoreObjects.toStringHelper(this).add("id", _id);
	}
}
