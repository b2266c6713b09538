/*
 * Holds the immutable fields shared by a document version (ids, version number, name, owner,
 * change date, item and first public change) and routes callers to file- or folder-specific code
 * through accept. A subclass implements the two-function accept, and the Visitor overload adapts a
 * visitor into that pair of lambdas, so the branch is chosen in one place per subclass. toString
 * renders toStringHelper, which subclasses extend with their own fields. The static Function
 * constants wrap single getters for use with Guava transforms.
 */
package de.braretix.drive.common.document.model;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;

import de.braretix.drive.common.NullPermeableFunction;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Objects;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

@ParametersAreNonnullByDefault
public abstract class DocumentVersionBO implements DocumentListEntryBO {

    /**
     * Each of the four Function constants below reads exactly one getter inside applySafe, so a
     * list of versions can be mapped to names, owners, document ids or change ids.
     */
    public static final Function<DocumentVersionBO, String> GET_NAME = new NullPermeableFunction<DocumentVersionBO, String>() {

        @Override
        protected String applySafe(final DocumentVersionBO input) {
            return input.getName();
        }
    };

    public static final Function<DocumentVersionBO, PersonId> GET_OWNER = new NullPermeableFunction<DocumentVersionBO, PersonId>() {

        @Override
        protected PersonId applySafe(final DocumentVersionBO input) {
            return input.getOwner();
        }
    };

    public static final Function<DocumentVersionBO, DocumentId> GET_DOCUMENT_ID = new NullPermeableFunction<DocumentVersionBO, DocumentId>() {

        @Override
        protected DocumentId applySafe(final DocumentVersionBO input) {
            return input.getDocumentId();
        }
    };

    public static final Function<DocumentVersionBO, DocumentVersionId> GET_CHANGE_ID = new NullPermeableFunction<DocumentVersionBO, DocumentVersionId>() {

        @Override
        protected DocumentVersionId applySafe(final DocumentVersionBO input) {
            return input.getChangeId();
        }
    };

    /**
     * Constant 1 named as the first version number; the constructor does not compare _version
     * against it.
     */
    public static final int FIRST_VERSION = 1;

    private final DocumentVersionId _id;
    private final DocumentId _documentId;
    private final int _version;
    private final String _name;

    /**
     * Id of the change this version belongs to; isRoot compares it with _id.
     */
    private final DocumentVersionId _changeId;
    private final DateTime _changeDate;
    private final PersonId _owner;
    private final ItemId _itemId;
    /**
     * The only field allowed to be null; isPublic is derived from it.
     */
    private final DocumentVersionId _firstPublicChange;

    public DocumentVersionBO(final DocumentVersionId id,
                             final DocumentId documentId,
                             final int version,
                             final String name,
                             final DocumentVersionId changeId,
                             final PersonId owner,
                             final DateTime changeDate,
                             final ItemId item,
                             @Nullable final DocumentVersionId firstPublicChange) {
        _id = id;
        _documentId = documentId;
        _version = version;
        _name = name;
        _changeId = changeId;
        _owner = owner;
        _changeDate = changeDate;
        _itemId = item;
        _firstPublicChange = firstPublicChange;
    }

    @Nonnull
    public DocumentVersionId getId() {
        return this._id;
    }

    @Nonnull
    public DocumentId getDocumentId() {
        return _documentId;
    }

    public int getVersion() {
        return _version;
    }

    @Nonnull
    public String getName() {
        return _name;
    }

    @Nonnull
    public PersonId getOwner() {
        return _owner;
    }

    @Nonnull
    public DateTime getChangeDate() {
        return _changeDate;
    }

    @Nonnull
    public DocumentVersionId getChangeId() {
        return this._changeId;
    }

    /**
     * The first public version id, if any. A non-null value means that the
     * document has been published.
     */
    @CheckForNull
    public DocumentVersionId getFirstPublicChange() {
        return this._firstPublicChange;
    }

    /**
     * Example: a version built with firstPublicChange null returns false; with any id there it
     * returns true, whatever that id is.
     */
    public boolean isPublic() {
        return getFirstPublicChange() != null;
    }

    @Nonnull
    public ItemId getItemId() {
        return _itemId;
    }

    /**
     * True when the change id equals this version's own id, judged by DocumentVersionId.equals;
     * Objects.equals also covers a null on either side. Example: id v1 with changeId v1 gives
     * true, changeId v0 gives false.
     */
    public boolean isRoot() {
        return Objects.equals(_changeId, _id);
    }

    /**
     * Two visit overloads; which one runs is fixed at compile time by the static type of the
     * argument, not by the runtime class.
     */
    @ParametersAreNonnullByDefault
    public interface Visitor<R> {
        @Nonnull
        R visit(FileVersionBO file);

        @Nonnull
        R visit(FolderVersionBO folder);
    }

    /**
     * Final so every subclass shares this adaptation; the typed lambda parameters make each lambda
     * call the matching visit overload, then the subclass's two-function accept picks which lambda
     * to run.
     */
    @Nonnull
    public final <R> R accept(Visitor<R> visitor) {
        return accept(
                (final FileVersionBO v) -> visitor.visit(v),
                (final FolderVersionBO v) -> visitor.visit(v)
        );
    }

    /**
     * FileVersionBO implements this by applying fileFunction to itself; a subclass is expected to
     * call the function for its own kind.
     */
    @Nonnull
    public abstract <R> R accept(Function<FileVersionBO, R> fileFunction,
                                 Function<FolderVersionBO, R> folderFunction);

    @Override
    public String toString() {
        return toStringHelper().toString();
    }

    /**
     * Returns the helper unrendered so an overriding subclass can append its fields after these;
     * toString renders the final result.
     */
    @Nonnull
    protected MoreObjects.ToStringHelper toStringHelper() {
        return MoreObjects.toStringHelper(this)
                .add("id", _id)
                .add("documentId", _documentId)
                .add("version", _version)
                .add("name", _name)
                .add("changeDate", _changeDate)
                .add("owner", _owner)
                .add("changeId", _changeId)
                .add("itemId", _itemId)
                .add("firstPublicChange", _firstPublicChange);
    }
}
