/*
 * Builds one sorted page of a folder's listing, plus the people who own what it shows.
 * getCurrentDocumentList resolves a folder id to its newest version under a published filter.
 * getDocumentList then loads and checks the folder's path, builds the content list and hands it to
 * orderDocuments. orderDocuments sorts with an Ordering made from the sort field and direction,
 * then cuts out the requested page. A CachingMapLoader, created once per call, batches person
 * lookups for the path and content owners, and its entries make up the result's person map.
 */
package de.braretix.drive.business.document.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.change.ChangeService;
import de.braretix.drive.business.common.CachingMapLoader;
import de.braretix.drive.business.document.DocumentListService;
import de.braretix.drive.business.exception.UnknownResourceBusinessException;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.person.PersonService;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentListBO;
import de.braretix.drive.common.document.model.DocumentListEntryBO;
import de.braretix.drive.common.document.model.DocumentListEntryBO.Visitor;
import de.braretix.drive.common.document.model.DocumentSortField;
import de.braretix.drive.common.document.model.DocumentSortParams;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.MicroblogEntryBO;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.person.model.PersonBO;
import de.braretix.drive.common.person.model.PersonId;

import java.text.Collator;
import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@ParametersAreNonnullByDefault
@Service
public class DocumentListServiceImpl implements DocumentListService
{

    /**
     * Microblog entries have no owner, so they yield absent; the OWNER ordering turns absent into
     * null and places those entries first.
     */
    private static final Visitor<Optional<PersonId>> GET_OWNER_ID =
        new Visitor<Optional<PersonId>>()
        {

            @Override
            public Optional<PersonId> visit(final FileVersionBO file)
            {
                return Optional.of(file.getOwner());
            }

            @Override
            public Optional<PersonId> visit(final FolderVersionBO folder)
            {
                return Optional.of(folder.getOwner());
            }

            @Override
            public Optional<PersonId> visit(final MicroblogEntryBO microblogListEntry)
            {
                return Optional.absent();
            }
        };

    /**
     * Absent for microblog entries; LAST_MODIFIED maps absent to null, so these entries come
     * before every dated entry in ascending order.
     */
    private static final Visitor<Optional<DateTime>> GET_CHANGE_DATE =
        new Visitor<Optional<DateTime>>()
        {

            @Override
            public Optional<DateTime> visit(final FileVersionBO file)
            {
                return Optional.of(file.getChangeDate());
            }

            @Override
            public Optional<DateTime> visit(final FolderVersionBO folder)
            {
                return Optional.of(folder.getChangeDate());
            }

            @Override
            public Optional<DateTime> visit(final MicroblogEntryBO microblogListEntry)
            {
                return Optional.absent();
            }
        };

    /**
     * Microblog entries return a constant, so nameOrdering needs no null handling and can be the
     * tie-breaker for every sort field.
     */
    private static final Visitor<String> GET_NAME =
        new Visitor<String>()
        {

            @Override
            public String visit(final FileVersionBO file)
            {

                return file.getName();
            }

            @Override
            public String visit(final FolderVersionBO folder)
            {

                return folder.getName();
            }

            @Override
            public String visit(final MicroblogEntryBO microblogListEntry)
            {
                return "";
            }
        };

    /**
     * Folders and microblog entries map to the smallest long, so an ascending SIZE sort puts them
     * before files; ties among them fall through to nameOrdering.
     */
    private static final Visitor<Long> GET_SIZE =
        new Visitor<Long>()
        {

            @Override
            public Long visit(final FileVersionBO file)
            {
                return file.getFileSize();
            }

            @Override
            public Long visit(final FolderVersionBO folder)
            {
                return Long.MIN_VALUE;
            }

            @Override
            public Long visit(final MicroblogEntryBO microblogListEntry)
            {
                return Long.MIN_VALUE;
            }
        };

    final FolderService _folderService;

    final PersonService _personService;

    final ChangeModificationService _changeModificationService;

    final ChangeService _changeService;

    @Autowired
    public DocumentListServiceImpl(final FolderService folderService, final PersonService personService,
        final ChangeModificationService changeModificationService,
        final ChangeService changeService)
    {
        _folderService = folderService;
        _personService = personService;
        _changeModificationService = changeModificationService;
        _changeService = changeService;
    }

    public DocumentListBO getCurrentDocumentList(final DocumentId folderId, final DocumentSortParams sortParams,
        final PublishedFilter publishedFilter)
    {
        // Looked up through a one-element set; a missing key means the folder is unknown or is
        // excluded by publishedFilter.
        final ImmutableMap<DocumentId, DocumentVersionId> lastVersions =
            _folderService.getLastVersionsOfDocuments(ImmutableSet.of(folderId), publishedFilter);

        final DocumentVersionId newestVersion = lastVersions.get(folderId);
        if (newestVersion == null)
        {
            throw new UnknownResourceBusinessException("Could not load document list for folder id " + folderId);
        }

        return getDocumentList(newestVersion, sortParams, publishedFilter);
    }

    @VisibleForTesting
    @Nonnull
    DocumentListBO getDocumentList(final DocumentVersionId folderVersionId, final DocumentSortParams sortParams,
        final PublishedFilter publishedFilter)
    {

        final ChangeBO changeBO = _changeService.getChangesByIds(ImmutableSet.of(folderVersionId)).
                get(folderVersionId);

        final ImmutableSet<DocumentVersionId> ids = ImmutableSet.of(folderVersionId);

        // get the path first so we don't have to load the versions if it turns out that the id does not even exist.
        final ImmutableList<DocumentVersionId> pathIds = _folderService.getPath(ids, publishedFilter).
            get(folderVersionId);

        // An empty path means the version cannot be resolved, so we fail before loading any folder
        // versions.
        final ImmutableSet<DocumentVersionId> pathIdSet = ImmutableSet.copyOf(pathIds);
        if (pathIdSet.isEmpty())
        {
            throw new UnknownResourceBusinessException("No path found for folder version " + folderVersionId);
        }

        // A file id in the path, or a path entry with no folder version, makes this key set differ
        // from pathIdSet, which the next check rejects.
        final ImmutableMap<DocumentVersionId, FolderVersionBO> folderVersionById =
            _folderService.getFolderVersionsByIds(pathIdSet);

        // if the ids don't fit the path contains ids of files or the folder path contains gaps. We cannot do anything.
        if (!pathIdSet.equals(folderVersionById.keySet()))
        {
            throw new UnknownResourceBusinessException(
                "Not a folder version or path contains gaps " + folderVersionId);
        }

        // Maps ids back in getPath order; forMap would throw on an unknown id, but the set
        // equality above guarantees every id is present.
        final ImmutableList<FolderVersionBO> path = FluentIterable.from(pathIds).
            transform(Functions.forMap(folderVersionById)).
            toList();

        final ImmutableList.Builder<DocumentListEntryBO> folderContentsBuilder = ImmutableList.builder();

        // If there is a changemodification attached to the folder -> add to folderContents
        if (changeBO != null && changeBO.getItemId().getType().equals(ItemType.ENTITY))
        {
            // Added to the builder first, so the microblog entry comes before the folder's own
            // entries in the unsorted list.
            folderContentsBuilder.add(new MicroblogEntryBO(changeBO.getItemId()));
        }

        // folderContents.size() is taken before paging and passed to DocumentListBO as the total
        // entry count.
        folderContentsBuilder.addAll(_folderService.getFolderContents(ids).get(folderVersionId));
        final ImmutableList<DocumentListEntryBO> folderContents = folderContentsBuilder.build();

        // Created for this call only; each addMissing call fetches the ids not yet cached in one
        // getPersonsByIds batch.
        final CachingMapLoader<PersonId, PersonBO> personCache =
            new CachingMapLoader<>(_personService::getPersonsByIds);
        final ImmutableSet<PersonId> pathOwners =
            FluentIterable.from(path).transform(DocumentVersionBO.GET_OWNER).toSet();
        // Path owners are always part of the result, so they are loaded at once.
        personCache.addMissing(pathOwners);

        // The memoized supplier loads the owners of the whole folder in one batch, and only when
        // an ordering calls get(), which only the OWNER case does, and at most once.
        final ImmutableList<DocumentListEntryBO> orderDocuments = orderDocuments(folderContents, sortParams,
            Suppliers.memoize(new Supplier<Function<PersonId, PersonBO>>()
            {
                @Override
                public Function<PersonId, PersonBO> get()
                {
                    personCache.addMissing(FluentIterable.from(folderContents).
                        filter(DocumentVersionBO.class).
                        transform(DocumentVersionBO.GET_OWNER));
                    return personCache;
                }
            }));

        // Only owners on the returned page are added here; after an OWNER sort they are already
        // cached, otherwise this batch is smaller than the whole folder.
        final ImmutableSet<PersonId> contentOwners =
            FluentIterable.from(orderDocuments).
            filter(DocumentVersionBO.class).
            transform(DocumentVersionBO.GET_OWNER).
            toSet();
        personCache.addMissing(contentOwners);

        // The person map is limited to path and page owners, even when an OWNER sort cached owners
        // of entries outside the page.
        return new DocumentListBO(path, folderContents.size(), orderDocuments,
            ImmutableMap.copyOf(personCache.get(Sets.union(pathOwners, contentOwners))));
    }

    @VisibleForTesting
    @Nonnull
    ImmutableList<DocumentListEntryBO> orderDocuments(
        final Collection<? extends DocumentListEntryBO> folderContents, final DocumentSortParams sortParams,
        final Supplier<? extends Function<PersonId, PersonBO>> personCache)
    {

        // An offset past the end returns at once without sorting; an offset equal to the size goes
        // on, and the skip then yields an empty list.
        if (folderContents.size() < sortParams.getOffset())
        {
            return ImmutableList.of();
        }

        final Ordering<DocumentListEntryBO> order = ordering(sortParams, personCache);

        // leastOf keeps only the limit + offset smallest entries without fully sorting; e.g. 45
        // entries, offset 20, limit 10: keep the 30 smallest, skip 20, return ranks 21 to 30.
        return ImmutableList.copyOf(Iterables.skip(
            order.leastOf(folderContents,
                sortParams.getLimit() + sortParams.getOffset()),
            sortParams.getOffset()));
    }

    @Nonnull
    private Ordering<DocumentListEntryBO> ordering(final DocumentSortParams sortParams,
        final Supplier<? extends Function<PersonId, PersonBO>> personCache)
    {
        final Ordering<DocumentListEntryBO> fieldOrdering = fieldOrdering(sortParams, personCache);

        // DESC reverses the whole compound ordering, so the name tie-break and the null-first
        // placement are reversed as well.
        switch (sortParams.getSortDirection())
        {
            case ASC:
                return fieldOrdering;
            case DESC:
                return fieldOrdering.reverse();
            default:
                return fieldOrdering;
        }
    }

    @Nonnull
    private Ordering<DocumentListEntryBO> fieldOrdering(final DocumentSortParams sortParams,
        final Supplier<? extends Function<PersonId, PersonBO>> personCache)
    {
        // Built per call from the request locale, so names compare by that language's rules.
        final Collator collator = Collator.getInstance(sortParams.getLocale());
        // the Collator's strength configures, which part of the text is used for sorting. We currently
        // only sort by "primary" strength, which only considers the base character: key < kat < Kälte
        collator.setStrength(Collator.PRIMARY);

        // Used alone for NAME and as the tie-breaker for every other field.
        final Ordering<DocumentListEntryBO> nameOrdering =
            Ordering.from(collator).onResultOf(GET_NAME);

        final DocumentSortField field = sortParams.getSortField();
        switch (field)
        {
            case OWNER:
                // Calling personCache.get() here triggers the memoized bulk load of content
                // owners; the owner's sort name is then compared with the collator.
                final Function<PersonId, String> f1 = Functions.compose(PersonBO.SORT_NAME, personCache.get());
                // Absent owners become null; nullsFirst is applied to the PersonId before f1, so
                // f1 is never called with a null id.
                final Function<DocumentListEntryBO, PersonId> f3 =
                    Functions.compose(Optional::orNull, GET_OWNER_ID);
                return Ordering.from(collator).onResultOf(f1)
                .nullsFirst().onResultOf(f3).compound(nameOrdering);

            case SIZE:
                // GET_SIZE never returns absent, so no null handling is needed here.
                return Ordering.<Long>natural().onResultOf(GET_SIZE).compound(nameOrdering);

            case LAST_MODIFIED:
                return Ordering.<DateTime>natural().nullsFirst().
                    onResultOf(Functions.compose(Optional::orNull, GET_CHANGE_DATE)).
                    compound(nameOrdering);

            case NAME:
                return nameOrdering;

            default:
                // Reached for any enum constant not listed above.
                throw new UnsupportedOperationException("no function defined for " + field);
        }
    }
}
