/*
 * Declares requests for the data an index batch will need, one method per kind of lookup that
 * mirrors the getters of IndexerData: newest public change per item, a change, visibilities for an
 * item and action, a document, a person, an item, and all file versions.
 */
package de.braretix.drive.batch.search;

import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import javax.annotation.ParametersAreNullableByDefault;

@ParametersAreNullableByDefault
public interface IndexRequirementsCollector {

    void requestGetNewestPublicChangePerItem(ItemId itemId);

    void requestGetChange(DocumentVersionId documentVersionId);

    void requestGetVisibilities(final ItemId itemId, final StaticAction action);

    void requestGetDocument(DocumentId documentId);

    void requestGetPerson(PersonId personId);

    void requestGetItem(ItemId itemId);

    void requestGetAllFileVersions(DocumentId documentId);
}
