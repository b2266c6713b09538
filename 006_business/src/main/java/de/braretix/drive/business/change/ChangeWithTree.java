/*
 * Pairs a change with its document version tree; ChangeService returns these when loading changes
 * together with their trees. Both values are fixed at construction and returned unchanged.
 */
package de.braretix.drive.business.change;

import de.braretix.drive.business.document.DocumentVersionTree;
import de.braretix.drive.common.change.model.ChangeBO;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ChangeWithTree
{
  public ChangeWithTree(ChangeBO change, DocumentVersionTree tree)
  {
    _change = change;
    _tree = tree;
  }

  private final ChangeBO _change;

  private final DocumentVersionTree _tree;

  @Nonnull
  public ChangeBO getChange()
  {
    return _change;
  }

  @Nonnull
  public DocumentVersionTree getTree()
  {
    return _tree;
  }
}
