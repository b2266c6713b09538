/*
 * Builds frontend file locks in two bulk steps: it fetches the locks for all requested ids, then
 * resolves every distinct lock owner to a frontend person with one lookup. Each lock is then
 * paired with its owner's person and lock date. The result is keyed by the same document ids that
 * the lock lookup returned.
 */
package de.braretix.drive.rest.file.impl;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import de.braretix.drive.business.file.FileLockService;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.file.model.FileLockBO;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.rest.file.FileLockFrontendService;
import de.braretix.drive.rest.models.FileLock;
import de.braretix.drive.rest.models.Person;
import de.braretix.drive.rest.person.PersonFrontendService;

import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FileLockFrontendServiceImpl implements FileLockFrontendService {

    private final FileLockService _fileLockService;
    private final PersonFrontendService _personFrontendService;

    @Autowired
    public FileLockFrontendServiceImpl(final FileLockService fileLockService,
        final PersonFrontendService personFrontendService) {
        _fileLockService = fileLockService;
        _personFrontendService = personFrontendService;
    }

    @Override
    public ImmutableMap<DocumentId, FileLock> getFileLocks(final Set<DocumentId> fileIds) {
        final ImmutableMap<DocumentId, FileLockBO> locks =
            _fileLockService.getLocks(fileIds);
        // Collecting owners into a set removes duplicates, so one person holding ten locks is
        // resolved once.
        final ImmutableSet<PersonId> personIds =
            FluentIterable.from(locks.values()).transform(
                    FileLockBO::getOwner).toSet();
        final ImmutableMap<PersonId, Person> persons =
            _personFrontendService.getFrontendPersons(personIds);

        // transformValues is a lazy view; copying it into an ImmutableMap performs every person
        // lookup now. If the person lookup returned no entry for an owner, requireNonNull throws
        // instead of building a lock with no owner.
        return ImmutableMap.copyOf(Maps.transformValues(locks, input ->
            new FileLock(Objects.requireNonNull(persons.get(input.getOwner())),
                    input.getLockDate())));
    }
}
