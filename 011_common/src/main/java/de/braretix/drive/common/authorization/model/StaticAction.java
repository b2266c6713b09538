/*
 * Fixed set of four actions. Each constant overrides accept to call its own method on a Visitor,
 * so callers branch on the action through a visitor that must implement every case. The Visitor is
 * also a Guava Function, so it can be applied directly to collections of actions.
 */
package de.braretix.drive.common.authorization.model;

import com.google.common.base.Function;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public enum StaticAction implements Action {

	SHARE_MANAGE {

		@Override
		public <R> R accept(final Visitor<R> visitor) {
			return visitor.visitShareManage();
		}
	},
	DOCUMENT_READ {

		@Override
		public <R> R accept(final Visitor<R> visitor) {
			return visitor.visitDocumentRead();
		}
	},
	DOCUMENT_WRITE {

		@Override
		public <R> R accept(final Visitor<R> visitor) {
			return visitor.visitDocumentWrite();
		}
	},
	DOCUMENT_READ_PRIVATE {

		@Override
		public <R> R accept(final Visitor<R> visitor) {
			return visitor.visitDocumentReadPrivate();
		}
	};

	public interface Visitor<R> extends Function<StaticAction, R> {

		@Nonnull
		R visitShareManage();

		@Nonnull
		R visitDocumentRead();

		@Nonnull
		R visitDocumentWrite();

		@Nonnull
		R visitDocumentReadPrivate();

		@Override
		default R apply(final StaticAction input) {
			// A null input yields null instead of throwing, even though the visit methods are
			// marked non-null.
			return input != null ? input.accept(this) : null;
		}
	}

	@Nonnull
	public abstract <R> R accept(Visitor<R> visitor);
}
