/*
 * Folder entry in a listing. It adds no fields or behavior to Document; its only difference is the
 * FOLDER type name used by Jackson. A parent folder id of null marks a root folder, which File
 * does not allow.
 */
package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

@ParametersAreNonnullByDefault
@JsonTypeName("FOLDER")
public class Folder extends Document {

    public Folder(
            DocumentId id,
            DocumentVersionId versionId,
            String name,
            Person owner,
            DateTime lastModified,
            int version,
            ImmutableSet<StaticAction> allowedActions,
            @Nullable DocumentId parentFolderId,
            boolean isPublic
    ) {
        // Pass-through; the nullable parent id is stored as given.
        super(id, versionId, name, owner, lastModified, version, allowedActions, parentFolderId, isPublic);
    }
}
