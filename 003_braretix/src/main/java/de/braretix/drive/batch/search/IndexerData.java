/*
 * Read-only lookups into the data loaded for one index batch, keyed by document, version, item or
 * person ids. Getters marked CheckForNull may return null when an entry is absent, and the loader
 * treats such nulls as missing data, not errors. Path, visibilities and file versions are declared
 * non-null collections.
 */
package de.braretix.drive.batch.search;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.authorization.model.Role;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonBO;
import de.braretix.drive.common.person.model.PersonId;

import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNullableByDefault;

@ParametersAreNullableByDefault
public interface IndexerData {

    @CheckForNull
    DocumentVersionBO getCurrentDocumentVersion(DocumentId documentId);

    /**
     * Ids along the version's folder path. The loader removes the version itself and entries that
     * do not resolve to folders.
     */
    @Nonnull
    ImmutableCollection<DocumentVersionId> getPath(DocumentVersionId documentVersionId);

    /**
     * Null when the version is not a folder, such as a file on the path.
     */
    @CheckForNull
    FolderVersionBO getFolder(DocumentVersionId documentVersionId);

    @CheckForNull
    ChangeBO getNewestPublicChangePerItem(ItemId itemId);

    @CheckForNull
    ChangeBO getChange(DocumentVersionId documentVersionId);

    /**
     * Roles allowed to perform the action on the item.
     */
    @Nonnull
    ImmutableSet<Role> getVisibilities(final ItemId itemId, final StaticAction action);

    @CheckForNull
    DocumentBO getDocument(DocumentId documentId);

    @CheckForNull
    PersonBO getPerson(PersonId personId);

    @CheckForNull
    ItemBO getItem(ItemId itemId);

    @Nonnull
    List<FileVersionBO> getAllFileVersions(DocumentId documentId);
}
