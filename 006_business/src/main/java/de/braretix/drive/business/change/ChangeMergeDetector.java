/*
 * Decides whether two document version trees can be merged, either on their own or together with
 * an optional base tree.
 */
package de.braretix.drive.business.change;

import de.braretix.drive.business.document.DocumentVersionTree;

import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface ChangeMergeDetector {

  boolean canMerge(DocumentVersionTree a, DocumentVersionTree b);

  boolean canMerge(DocumentVersionTree a, DocumentVersionTree b, Optional<DocumentVersionTree> base);

}
