/*
 * Decides whether an authorization item counts as deleted for a given action. Each of the two enum
 * constants is both a visitor and a Guava predicate: apply sends the item through accept, and the
 * visit methods route file and folder items to visitDocumentItem, their versions to
 * visitDocumentVersion, and every other item kind to its own deleted flag. isDeleted picks the
 * constant whose view of versions fits the action.
 */
package de.braretix.drive.business.authorization.impl;

import com.google.common.base.Predicate;

import de.braretix.drive.business.authorization.AuthorizationItem;
import de.braretix.drive.business.authorization.item.DependentItem;
import de.braretix.drive.business.authorization.item.DocumentItem;
import de.braretix.drive.business.authorization.item.FileItem;
import de.braretix.drive.business.authorization.item.FileVersionItem;
import de.braretix.drive.business.authorization.item.FolderItem;
import de.braretix.drive.business.authorization.item.FolderVersionItem;
import de.braretix.drive.business.authorization.item.Item;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.document.model.DocumentVersionBO;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class ItemDeletionChecker {
	private ItemDeletionChecker() {
		// static methods only
	}

	@ParametersAreNonnullByDefault
	private static enum ItemDeletedVisitorPredicate
			implements AuthorizationItem.Visitor<Boolean>, Predicate<AuthorizationItem<?>> {
		/**
		 * Private content counts here: a version is never treated as deleted, and a file or folder
		 * only when it has no current private version.
		 */
		PRIVATE_ALLOWED {
			@Override
			protected boolean visitDocumentVersion(final DocumentVersionBO version) {
				return false;
			}

			@Override
			protected boolean visitDocumentItem(final DocumentItem<?> item) {
				return (item.getCurrentPrivateVersion() == null);
			}
		},

		/**
		 * Only public content counts: a non-public version is treated as deleted, and so is a file
		 * or folder with no current public version.
		 */
		ONLY_PUBLIC_ALLOWED {
			@Override
			protected boolean visitDocumentVersion(final DocumentVersionBO version) {
				return !version.isPublic();
			}

			@Override
			protected boolean visitDocumentItem(final DocumentItem<?> item) {
				return (item.getCurrentPublicVersion() == null);
			}
		};

		@Override
		public Boolean visitFileVersion(final FileVersionItem item) {
			return visitDocumentVersion(item.getFileVersion());
		}

		@Override
		public Boolean visitFolderVersion(final FolderVersionItem item) {
			return visitDocumentVersion(item.getFolderVersion());
		}

		protected abstract boolean visitDocumentVersion(final DocumentVersionBO version);

		@Override
		public Boolean visitFile(final FileItem fileItem) {
			return visitDocumentItem(fileItem);
		}

		@Override
		public Boolean visitFolder(final FolderItem folderItem) {
			return visitDocumentItem(folderItem);
		}

		protected abstract boolean visitDocumentItem(final DocumentItem<?> item);

		@Override
		public Boolean visitConversation(final Item conversationItem) {
			return visitItem(conversationItem);
		}

		@Override
		public Boolean visitChat(final Item chatItem) {
			return visitItem(chatItem);
		}

		@Override
		public Boolean visitItem(final Item item) {
			return item.isDeleted();
		}

		@Override
		public Boolean visitDependentItem(final DependentItem dependentItem) {
			return dependentItem.isDeleted();
		}

		/**
		 * A null item is reported as deleted.
		 */
		@Override
		public boolean apply(final AuthorizationItem<?> input) {
			return (input == null) || input.accept(this);
		}
	}

	@Nonnull
	public static Predicate<AuthorizationItem<?>> isDeleted(final StaticAction action) {
		// Only DOCUMENT_READ is limited to public content; every other action, whether listed or
		// reaching default, gets PRIVATE_ALLOWED.
		switch (action) {
		case DOCUMENT_READ:
			return ItemDeletedVisitorPredicate.ONLY_PUBLIC_ALLOWED;

		case DOCUMENT_READ_PRIVATE:
		case DOCUMENT_WRITE:
		case DOCUMENT_DELETE:
		case SHARE_MANAGE:
			return ItemDeletedVisitorPredicate.PRIVATE_ALLOWED;

		default:
			return ItemDeletedVisitorPredicate.PRIVATE_ALLOWED;
		}
	}
}
