package de.braretix.drive.business.change;

import de.braretix.drive.business.document.DocumentVersionTree;
import de.braretix.drive.common.change.model.ChangeBO;

/**
 * Groups a {@link ChangeBO} with the respective {@link DocumentVersionTree}.
 */
public class ChangeWithTree {

    /**
     * Both fields are stored exactly as passed; the constructor does no null check and makes no
     * copy.
     */
    private final ChangeBO _change;

    private final DocumentVersionTree _tree;

    /**
     * Creates a new {@link ChangeWithTree} with the given arguments.
     */
    public ChangeWithTree(final ChangeBO change, final DocumentVersionTree tree) {
        _change = change;
        _tree = tree;
    }

    /**
     * Returns the change of given tree.
     */
    public ChangeBO getChange() {
        return _change;
    }

    /**
     * Returns the whole tree of the version as of the change.
     */
    public DocumentVersionTree getTree() {
        // This is the tree captured for this change, not necessarily the current one.
        return _tree;
    }

}
