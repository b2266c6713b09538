/*
 * Picks, for a given action, a predicate that decides whether an authorization item counts as
 * deleted. Both predicates are enum constants that also act as visitors: apply calls accept, which
 * routes each kind of item to its visit method. Plain items, conversations and dependent items
 * answer with their own deleted flag. File and folder items and their versions are judged by the
 * document's private or public versions, depending on the constant.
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
        // utility class
    }

    /**
     * A visitor/predicate to check the deleted state. Which items count as deleted depends on
     * the predicate.
     */
    @ParametersAreNonnullByDefault
    private enum ItemDeletedVisitorPredicate implements AuthorizationItem.Visitor<Boolean>, Predicate<AuthorizationItem<?>> {
        /**
         * Visits an item - private role may see all versions; a document counts as deleted
         * without a current private version.
         */
        PRIVATE_ALLOWED {
            // Under private visibility every version is visible, so no version counts as deleted.
            @Override
            protected boolean visitDocumentVersion(DocumentVersionBO version) {
                return false;
            }

            @Override
            protected boolean visitDocumentItem(DocumentItem<?> item) {
                // A file or folder counts as deleted when it has no current private version,
                // whatever else it holds.
                return item.getCurrentPrivateVersion() == null;
            }
        },
        /**
         * Visits an item - public role is only allowed to see public versions.
         */
        ONLY_PUBLIC_ALLOWED {

            @Override
            protected boolean visitDocumentVersion(DocumentVersionBO version) {
                // A version that is not public is treated as deleted for public readers.
                return !version.isPublic();
            }

            @Override
            protected boolean visitDocumentItem(DocumentItem<?> item) {
                // Without a current public version, a file or folder is deleted from a public
                // reader's point of view.
                return item.getCurrentPublicVersion() == null;
            }

        };

        /**
         * File and folder versions both go through visitDocumentVersion, so each constant needs
         * only one rule for versions.
         */
        @Override
        public Boolean visitFileVersion(FileVersionItem item) {
            return visitDocumentVersion(item.getFileVersion());
        }

        @Override
        public Boolean visitFolderVersion(FolderVersionItem item) {
            return visitDocumentVersion(item.getFolderVersion());
        }

        protected abstract boolean visitDocumentVersion(DocumentVersionBO version);

        /**
         * Files and folders are judged by visitDocumentItem; isDeleted is not consulted on this
         * path.
         */
        @Override
        public Boolean visitFile(FileItem fileItem) {
            return visitDocumentItem(fileItem);
        }

        @Override
        public Boolean visitFolder(FolderItem folderItem) {
            return visitDocumentItem(folderItem);
        }

        protected abstract boolean visitDocumentItem(DocumentItem<?> item);

        /**
         * Conversations share the generic item rule.
         */
        @Override
        public Boolean visitConversation(Item item) {
            return visitItem(item);
        }

        @Override
        public Boolean visitItem(Item item) {
            return item.isDeleted();
        }

        @Override
        public Boolean visitDependentItem(DependentItem dependentItem) {
            return dependentItem.isDeleted();
        }

        /**
         * A null input counts as deleted.
         */
        @Override
        public boolean apply(AuthorizationItem<?> input) {
            return input == null || input.accept(this);
        }

    }

    @Nonnull
    public static Predicate<AuthorizationItem<?>> isDeleted(StaticAction action) {
        // Only DOCUMENT_READ is limited to public versions. Every other action, including ones not
        // listed, falls back to PRIVATE_ALLOWED.
        switch (action) {
            case DOCUMENT_READ:
                return ItemDeletedVisitorPredicate.ONLY_PUBLIC_ALLOWED;
            case DOCUMENT_READ_PRIVATE:
            case DOCUMENT_WRITE:
            case SHARE_MANAGE:
                return ItemDeletedVisitorPredicate.PRIVATE_ALLOWED;
            default:
                return ItemDeletedVisitorPredicate.PRIVATE_ALLOWED;
        }
    }
}
