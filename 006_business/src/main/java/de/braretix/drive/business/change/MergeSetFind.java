/*
 * Finds pairs of document version trees that could be merged and returns each pair as a source and
 * target candidate. Candidates are value pairs compared on both trees, so a set holds each
 * source-target combination at most once.
 */
package de.braretix.drive.business.change;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.document.DocumentVersionTree;

import java.util.LinkedList;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface MergeSetFind {

  /**
   * returns an immutable set of tuples of trees that could be merged
   *
   * @param trees
   *     the trees to search the merge-partners for.
   * @return a set of source -> target-tuples that could be merged.
   */
  @Nonnull
  ImmutableSet<MergeCandidate> find(LinkedList<DocumentVersionTree> trees);

  @ParametersAreNonnullByDefault
  final class MergeCandidate {
    private final DocumentVersionTree _source;
    private final DocumentVersionTree _target;

    private MergeCandidate(DocumentVersionTree source, DocumentVersionTree target) {
      _source = source;
      _target = target;
    }

    @Nonnull
    public static MergeCandidate of(DocumentVersionTree source, DocumentVersionTree target) {
      return new MergeCandidate(source, target);
    }

    @Nonnull
    public static MergeCandidate of(DocumentVersionTree source) {
      // A single-tree candidate uses the same tree as both source and target, so
      // sourceIsDifferentFromTarget returns false for it.
      return new MergeCandidate(source, source);
    }

    public boolean sourceIsDifferentFromTarget() {
      // Uses the trees' equals, not identity, so two distinct but equal trees count as the same.
      return !getSource().equals(getTarget());
    }

    @Override
    public boolean equals(Object o) {
      if (this == o){
        return true;
      }
      if (o == null || getClass() != o.getClass()){
        return false;
      }
      MergeCandidate that = (MergeCandidate) o;
      // Order matters here: of(a, b) and of(b, a) are not equal, so both can appear in one set.
      return Objects.equals(_source, that._source) &&
          Objects.equals(_target, that._target);
    }

    @Override
    public int hashCode() {
      return Objects.hash(_source, _target);
    }

    @Nonnull
    public DocumentVersionTree getSource() {
      return _source;
    }
    @Nonnull
    public DocumentVersionTree getTarget() {
      return _target;
    }
  }
}
