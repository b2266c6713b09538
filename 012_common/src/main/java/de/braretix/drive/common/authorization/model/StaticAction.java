/*
 * Defines the fixed authorization actions and dispatches each one to its own visitor callback, so
 * handlers cover every action without a switch. Each constant overrides accept to call exactly one
 * Visitor method. Visitor also acts as a Guava Function, so it can be passed to transforms.
 */
package de.braretix.drive.common.authorization.model;

import com.google.common.base.Function;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public enum StaticAction implements Action {
    SHARE_MANAGE {
        @Override
        @Nonnull
        public <R> R accept(Visitor<R> visitor) {
            return visitor.visitShareManage();
        }
    },
    DOCUMENT_READ {
        @Override
        @Nonnull
        public <R> R accept(Visitor<R> visitor) {
            return visitor.visitDocumentRead();
        }
    },
    DOCUMENT_READ_PRIVATE {
        @Override
        @Nonnull
        public <R> R accept(Visitor<R> visitor) {
            return visitor.visitDocumentReadPrivate();
        }
    },
    DOCUMENT_WRITE {
        @Override
        @Nonnull
        public <R> R accept(Visitor<R> visitor) {
            return visitor.visitDocumentWrite();
        }
    },
    DOCUMENT_DELETE {
        @Override
        @Nonnull
        public <R> R accept(Visitor<R> visitor) {
            return visitor.visitDocumentDelete();
        }
    },
    DOCUMENT_DELETE_BY_OWNER {
        @Override
        @Nonnull
        public <R> R accept(Visitor<R> visitor) {
            return visitor.visitDocumentDeleteByOwner();
        }
    },
    DOCUMENT_DOWNLOAD {
        @Override
        @Nonnull
        public <R> R accept(Visitor<R> visitor) {
            return visitor.visitDocumentDownload();
        }
    };

    /** Managing a share: the permission service's "MANAGE" on it. */
    public static final StaticAction MANAGE = SHARE_MANAGE;

    /** Reading a share: the permission service's "READ" on it. */
    public static final StaticAction READ = DOCUMENT_READ;

    /**
     * Every constant must override this, so adding a constant also means adding a matching Visitor
     * method and implementing it in every visitor.
     */
    @Nonnull
    public abstract <R> R accept(Visitor<R> visitor);

    public interface Visitor<R> extends Function<StaticAction, R> {
        @Nonnull
        R visitDocumentRead();

        @Nonnull
        R visitShareManage();

        @Nonnull
        R visitDocumentReadPrivate();

        @Nonnull
        R visitDocumentWrite();

        @Nonnull
        R visitDocumentDelete();

        default R apply(StaticAction input) {
            return input != null
                    ? input.accept(this)
                    : null;
        }

        @Nonnull
        R visitDocumentDeleteByOwner();

        @Nonnull
        R visitDocumentDownload();
    }
}
