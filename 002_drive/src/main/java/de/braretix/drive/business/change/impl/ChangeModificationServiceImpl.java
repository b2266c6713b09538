package de.braretix.drive.business.change.impl;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.document.DocumentTreeModificationService;
import de.braretix.drive.business.exception.UnknownResourceBusinessException;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.change.ChangeDAO;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ChangeModificationServiceImpl implements ChangeModificationService {

    private final ChangeDAO _changeDAO;

    private final DocumentTreeModificationService _documentTreeModificationService;

    @Autowired
    public ChangeModificationServiceImpl(
            final DocumentTreeModificationService documentTreeModificationService,
            final ChangeDAO changeDAO) {
        _documentTreeModificationService = documentTreeModificationService;
        _changeDAO = changeDAO;
    }

    /** {@inheritDoc} */
    @Override
    public ChangeBO getOrCreateNewestChange(final ItemId itemId, final PersonId owner) {
        final ChangeBO newestChange = _changeDAO.getNewestChangePerItem(ImmutableSet.of(itemId))
                .get(itemId);
        if (newestChange != null) {
            return newestChange;
        }
        _documentTreeModificationService
                .createRootFolders(ImmutableMap.<ItemId, PersonId> of(itemId, owner));
        return UnknownResourceBusinessException.checkNotNull(
            _changeDAO.getNewestChangePerItem(ImmutableSet.of(itemId)).get(itemId),
            "Created a new change but it can't be loaded " + itemId);
    }

    @Override
    public void createRootFoldersIfNecessary(final Map<ItemId, PersonId> owners) {
        final ImmutableMap<ItemId, ChangeBO> existing = _changeDAO.getNewestChangePerItem(owners.keySet());
        final Map<ItemId, PersonId> ownersOfMissing = Maps.filterKeys(owners, Predicates.not(Predicates.in(existing.keySet())));
        _documentTreeModificationService.createRootFolders(ownersOfMissing);
    }
}
