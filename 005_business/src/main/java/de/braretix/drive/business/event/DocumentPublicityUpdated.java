/*
 * Document-change event that also carries the item IDs whose expiration dates were updated,
 * alongside the document version map held by DocumentsChangedEvent.
 */
package de.braretix.drive.business.event;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DocumentPublicityUpdated extends DocumentsChangedEvent {

    private final ImmutableSet<ItemId> _expirationDateUpdates;

    public DocumentPublicityUpdated(
            final ImmutableMap<DocumentId, DocumentVersionId> documentVersions,
            final ImmutableSet<ItemId> expirationDateUpdates) {
        super(documentVersions);
        // Only the version map reaches the base constructor. The expiration set lives in this
        // field alone, and the inherited toString leaves it out.
        _expirationDateUpdates = expirationDateUpdates;
    }

    @Nonnull
    public ImmutableSet<ItemId> getExpirationDateUpdates() {
        return _expirationDateUpdates;
    }

}
