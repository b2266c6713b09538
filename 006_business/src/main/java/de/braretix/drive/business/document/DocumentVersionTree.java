/*
 * Immutable tree of document versions where each node holds one version and the set of its child
 * subtrees. Nodes compare and hash only by version ID, so a children set holds at most one subtree
 * per version. getAllNodes walks the tree recursively through GET_ALL_NODES, getAllFiles narrows
 * that walk to file versions, and getOwner looks only at this node and its direct children.
 */
package de.braretix.drive.business.document;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Streams;

import de.braretix.drive.common.NullPermeableFunction;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Data structure for trees of {@link DocumentVersionBO} that is represented by
 * a children set.
 */

@ParametersAreNonnullByDefault
public class DocumentVersionTree {
    public static final Function<DocumentVersionTree, FluentIterable<DocumentVersionTree>> GET_ALL_NODES =
            new NullPermeableFunction<DocumentVersionTree, FluentIterable<DocumentVersionTree>>() {
                @Override
                protected FluentIterable<DocumentVersionTree> applySafe(DocumentVersionTree input) {
                    return input.getAllNodes();
                }
            };
    public static final Function<DocumentVersionTree, DocumentVersionBO> GET_DOCUMENT_VERSION =
            new NullPermeableFunction<DocumentVersionTree, DocumentVersionBO>() {
                @Override
                protected DocumentVersionBO applySafe(DocumentVersionTree input) {
                    return input.getDocumentVersion();
                }
            };

    private final DocumentVersionBO _documentVersion;
    private final ImmutableSet<DocumentVersionTree> _children;

    /**
     * Only the version is null-checked; the children set is stored as given, and an empty set
     * marks a leaf.
     */
    public DocumentVersionTree(DocumentVersionBO documentVersion, ImmutableSet<DocumentVersionTree> children) {
        _documentVersion = Preconditions.checkNotNull(documentVersion);
        _children = children;
    }

    @Nonnull
    public DocumentVersionBO getDocumentVersion() {
        return _documentVersion;
    }

    @Nonnull
    public ImmutableSet<DocumentVersionTree> getChildren() {
        return _children;
    }

    @Nonnull
    public DocumentVersionId getId() {
        return _documentVersion.getId();
    }

    /**
     * @return the owner, if this version and all its child versions of the same
     *         change have the same owner.
     */
    @Nonnull
    public Optional<PersonId> getOwner() {
        // This node's own version is always included, so the set holds at least one owner;
        // children join only when they share this version's change ID, and grandchildren are never
        // examined. Example: this version and a same-change child both owned by A, plus
        // another-change child owned by B, give {A} and so A; a same-change child owned by B gives
        // {A, B} and an empty result.
        final ImmutableSet<PersonId> owners = Streams.concat(Stream.of(_documentVersion),
                _children.stream()
                        .filter(Objects::nonNull)
                        .map(DocumentVersionTree::getDocumentVersion)
                        .filter(documentVersion -> documentVersion.getChangeId()
                                .equals(_documentVersion.getChangeId())))
                .map(DocumentVersionBO::getOwner) //
                .collect(ImmutableSet.toImmutableSet());
        return owners.size() == 1 //
                ? Optional.of(owners.iterator().next())
                : Optional.empty();
    }

    @Nonnull
    public FluentIterable<DocumentVersionTree> getAllNodes() {
        // Post-order and lazy: each child's subtree is listed before this node, which comes last.
        // Example: root R with children C1 (having child G) and C2 yields G, C1, C2, R, siblings
        // in the set's iteration order.
        return FluentIterable.from(_children).transformAndConcat(
                GET_ALL_NODES)
                    .append(this);
    }

    @Nonnull
    public FluentIterable<FileVersionBO> getAllFiles() {
        return getAllNodes().transform(GET_DOCUMENT_VERSION).filter(FileVersionBO.class);
    }

    @Override
    public boolean equals(Object obj) {
        return (this == obj) || (null != obj)
                && (obj instanceof DocumentVersionTree)
                && ((DocumentVersionTree)obj).getId().equals(getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }
}
