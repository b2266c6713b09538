/*
 * Decides whether one document version tree can be merged into another by comparing the files each
 * tree holds. Files are keyed by their document version id and only the files the target has and
 * the source lacks are checked. Each such file must either be at version 1 or be absent, by
 * document id, from an optional latest change tree.
 */
package de.braretix.drive.business.change.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import de.braretix.drive.business.change.ChangeMergeDetector;
import de.braretix.drive.business.document.DocumentVersionTree;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;

import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.stereotype.Service;

@ParametersAreNonnullByDefault
@Service
public class ChangeMergeDetectorImpl implements ChangeMergeDetector {

  @Override
  public boolean canMerge(DocumentVersionTree source, DocumentVersionTree target) {
    // With no latest change tree, only target-only files at version 1 pass. One target-only file
    // at version 2 makes the result false.
    return canMerge(source, target, Optional.empty());
  }

  public boolean canMerge(
      DocumentVersionTree source,
      DocumentVersionTree target,
      Optional<DocumentVersionTree> latestChange) {
    // uniqueIndex rejects duplicate keys, so a tree that lists two files with the same document
    // version id makes this throw instead of returning.
    ImmutableMap<DocumentVersionId, FileVersionBO> sourceIndex =
        source.getAllFiles().uniqueIndex(DocumentVersionBO::getId);
    ImmutableMap<DocumentVersionId, FileVersionBO> targetIndex =
        target.getAllFiles().uniqueIndex(DocumentVersionBO::getId);

    MapDifference<DocumentVersionId, FileVersionBO> difference =
        Maps.difference(sourceIndex, targetIndex);

    // Files present in both trees are ignored, even if their versions differ. An empty target-only
    // set makes allMatch return true, so a target that adds nothing is always mergeable.
    return difference
        .entriesOnlyOnRight()
        .values()
        .stream()
        .allMatch(
            fileVersionBO ->
                fileVersionBO.getVersion() == 1
                    || latestChange
                        .map(
                            latestChangeTree ->
                                latestChangeDoesNotContainFile(latestChangeTree, fileVersionBO))
                        .orElse(false));
  }

  private boolean latestChangeDoesNotContainFile(
      DocumentVersionTree latestChange, FileVersionBO search) {
    // Matches on document id, not version id, so any version of the same document in the latest
    // change counts as found.
    boolean searchedFileFound =
        latestChange
            .getAllFiles()
            .anyMatch(file -> search.getDocumentId().equals(file.getDocumentId()));
    return !searchedFileFound;
  }
}
