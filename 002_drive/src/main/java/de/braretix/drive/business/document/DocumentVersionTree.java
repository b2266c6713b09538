/*
 * Immutable tree of document versions in which each node holds one version and its child nodes.
 * getAllNodes flattens the tree recursively through the GET_ALL_NODES function, and getAllFiles
 * narrows that flattened view to file versions. getOwner looks only at this node and its direct
 * children that share its change ID. Equality and hashing use only the version ID, so children
 * never affect set membership.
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

public class DocumentVersionTree {

  /**
   * Guava function wrapping getAllNodes, so the recursive flattening can be passed to
   * transformAndConcat.
   */
  public static final Function<DocumentVersionTree, FluentIterable<DocumentVersionTree>> GET_ALL_NODES
      = new NullPermeableFunction<DocumentVersionTree, FluentIterable<DocumentVersionTree>>() {

        @Override
        protected FluentIterable<DocumentVersionTree> applySafe(
            final DocumentVersionTree input) {
          return input.getAllNodes();
        }
      };

  public static final Function<DocumentVersionTree, DocumentVersionBO> GET_DOCUMENT_VERSION
      = new NullPermeableFunction<DocumentVersionTree, DocumentVersionBO>() {

        @Override
        protected DocumentVersionBO applySafe(
            final DocumentVersionTree input) {
          return input.getDocumentVersion();
        }
      };

  private final DocumentVersionBO _documentVersion;

  private final ImmutableSet<DocumentVersionTree> _children;

  /**
   * Creates a document version tree.
   *
   * @param documentVersion
   *     the version
   * @param children
   *     the child nodes
   */
  public DocumentVersionTree(
      final DocumentVersionBO documentVersion,
      final ImmutableSet<DocumentVersionTree> children) {
    // The version is required because getId, equals and hashCode all read from it.
    _documentVersion = Preconditions.checkNotNull(documentVersion);
    _children = children;
  }

  public DocumentVersionBO getDocumentVersion() {
    return _documentVersion;
  }

  public ImmutableSet<DocumentVersionTree> getChildren() {
    return _children;
  }

  public DocumentVersionId getId() {
    return _documentVersion.getId();
  }

  /**
   * Returns the user that caused the version. Returns empty iff there are
   * conflicting changers in a change group.
   *
   * @return the optional user
   */
  public Optional<PersonId> getOwner() {
    // Collects the owners of this version and of its direct children in the same change group into
    // a set. Deeper descendants are not included. For example, root owner A with a same-change
    // child owned by A gives {A}.
    ImmutableSet<PersonId> owners = Streams.concat(
        Stream.of(_documentVersion),
        _children.stream().filter(Objects::nonNull)
            .map(DocumentVersionTree::getDocumentVersion)
            .filter(
                documentVersion -> documentVersion.getChangeId()
                    .equals(_documentVersion.getChangeId())))
        .map(DocumentVersionBO::getOwner)
        .collect(ImmutableSet.toImmutableSet());
    // Exactly one distinct owner yields it. A same-change child owned by B next to root owner A
    // gives {A, B}, which yields empty.
    return owners.size() == 1
        ? Optional.of(owners.iterator().next())
        : Optional.empty();
  }

  /**
   * Returns all child nodes, and this node itself.
   *
   * @return all nodes
   */
  public FluentIterable<DocumentVersionTree> getAllNodes() {
    // Post-order listing: each child subtree comes first and this node comes last. For root R with
    // children C1 (child G) and C2, the result is G, C1, C2, R. The returned view is lazy and is
    // rebuilt each time it is iterated.
    return FluentIterable.from(_children).transformAndConcat(GET_ALL_NODES)
        .append(this);
  }

  /**
   * Returns all files, so {@link #getAllNodes()} which are files.
   *
   * @return all files
   */
  public FluentIterable<FileVersionBO> getAllFiles() {
    // Keeps the nodes whose version is a FileVersionBO instance, so folders drop out, while the
    // post-order is kept.
    return getAllNodes().transform(GET_DOCUMENT_VERSION)
        .filter(FileVersionBO.class);
  }

  @Override
  public boolean equals(final Object obj) {
    // Two trees with the same version ID are equal even if their children differ, so a set keeps
    // only one of them.
    return this == obj
        || obj != null
        && obj instanceof DocumentVersionTree
        && ((DocumentVersionTree) obj).getId().equals(getId());
  }

  @Override
  public int hashCode() {
    return getId().hashCode();
  }

}
