package de.braretix.drive.business.change;

/**
 * A ChangeTrigger signifies that some change has happened to a file or folder.
 */
public interface ChangeTrigger {

    /** Implementation of the visitor pattern. */
    <T> T accept(Visitor<T> visitor);

    /**
     * Describes a visitor usable to analyze a ChangeTrigger in relation to the
     * file it affects.
     */
    interface Visitor<T> {

        /** See {@link NewFileTrigger}. */
        T visit(NewFileTrigger trigger);

        /** See {@link DeleteFileTrigger}. */
        T visit(DeleteFileTrigger deleteOperation);

        /** See {@link NewFolderTrigger}. */
        T visit(NewFolderTrigger newFolderOperation);
    }

    /**
     * Redeclared so implementations define value equality; triggers are collected in sets, so
     * equal triggers collapse into one.
     */
    @Override
    boolean equals(Object other);
}
