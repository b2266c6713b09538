/*
 * Builder for a new folder version, reusing the generic document-version builder with itself as
 * the fluent type so that chained setters keep returning FolderVersionCreateModel.
 */
package de.braretix.drive.persistence.folder;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.persistence.document.DocumentVersionCreateModel;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class FolderVersionCreateModel
    extends DocumentVersionCreateModel<FolderVersionCreateModel> {
    /**
     * Package-private, so outside callers get instances from
     * FolderVersionDAOImpl.folderVersionCreateModel, each with a random version id.
     */
    FolderVersionCreateModel() {
        super(DocumentVersionId.random());
    }

    @VisibleForTesting
    public FolderVersionCreateModel(final DocumentVersionId id) {
        super(id);
    }

    @Override
    protected FolderVersionCreateModel self() {
        return this;
    }

    @Nonnull
    public FolderVersionCreateModel setIsRoot(final boolean published) {
        return setChangeId(getId())
            .setName("root")
            .setFirstPublishedChangeId(published ? getId() : null);
    }

    @Nonnull
    public FolderVersionCreateModel newVersionOf(final FolderVersionBO
                                                     businessObject) {
        return super.newVersionOf(businessObject);
    }
}
