/*
 * Builds per-folder caches that hand out names unique within one folder. forFolder finds the
 * folder's latest published or private version, lists its entries and keeps a map from document id
 * to name. makeUnique first cleans a name with checkName, then looks for a free name against that
 * map and records the result. Later calls on the same cache therefore also avoid names handed out
 * earlier. NameValidation picks whether bad, empty or taken names are repaired or rejected with a
 * business exception.
 */
package de.braretix.drive.business.document.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import de.braretix.drive.business.document.IllegalCharDocumentNameBusinessException;
import de.braretix.drive.business.document.IllegalDuplicateDocumentNameBusinessException;
import de.braretix.drive.business.document.IllegalEmptyDocumentNameBusinessException;
import de.braretix.drive.business.document.NameValidation;
import de.braretix.drive.business.document.UniqueNameService;
import de.braretix.drive.business.exception.UnknownResourceBusinessException;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link UniqueNameService}
 */
@ParametersAreNonnullByDefault
@Service
public class UniqueNameServiceImpl
    implements UniqueNameService
{
    /**
     * pattern for splitting a file name into his name and the file extension
     */
    private static final Pattern SPLIT_FILE = Pattern.compile("([^.]*)(\\..*)?");

    /**
     * Each character of a name is tested for membership here with indexOf; a hit is either
     * replaced by '_' or rejected.
     */
    private static final String FORBIDDEN_CHARS = "/<>\\:?*\"|";

    private final FolderService _folderService;

    @Autowired
    public UniqueNameServiceImpl(final FolderService folderService)
    {
        _folderService = folderService;
    }

    @Override
    public UniqueNameCache forFolder(final DocumentId folderId,
                                     final NameValidation nameValidation)
    {
        // A lookup for a single folder; a missing entry means the folder has no current version
        // and ends in UnknownResourceBusinessException.
        final DocumentVersionId versionId =
            _folderService.getLastVersionsOfDocuments(
                ImmutableSet.of(folderId),
                PublishedFilter.PUBLISHED_OR_PRIVATE)
                .get(folderId);

        if (versionId == null)
        {
            throw new UnknownResourceBusinessException(
                "Found no current version of folder with ID " + folderId.toString());
        }

        final ImmutableList<DocumentVersionBO> folderEntries =
            _folderService.getFolderContents(ImmutableSet.of(versionId))
            .get(versionId);

        // Maps.uniqueIndex throws IllegalArgumentException if two entries share a document id.
        final ImmutableMap<DocumentId, DocumentVersionBO> byDocumentId =
            Maps.uniqueIndex(folderEntries,
                DocumentVersionBO.GET_DOCUMENT_ID);

        // transformValues is a lazy view; the cache constructor copies it into its own HashMap.
        final Map<DocumentId, String> entriesByName =
            Maps.transformValues(byDocumentId, version -> version.getName());

        return new UniqueNameCacheImpl(entriesByName,
                                       nameValidation);
    }

    /**
     * A null name is treated like an empty one. Names blank after trimming become "no name" or
     * throw. Each forbidden character becomes '_', but never right after another '_'. Example:
     * "a<>b" gives "a_b", since '<' adds '_' and '>' is dropped. "a_<b" also gives "a_b", because
     * the literal '_' already set the flag. "a<_b" gives "a__b", since a real underscore is always
     * kept.
     */
    @Nonnull
    @VisibleForTesting
    static String checkName(@Nullable final String name, final NameValidation nameValidation)
    {
        final String s = Strings.nullToEmpty(name).trim();
        final StringBuilder newName = new StringBuilder();

        if (s.isEmpty())
        {
            switch (nameValidation)
            {
                case CLEAN_NAME:
                    return "no name";
                case THROW_EXCEPTION:
                    throw new IllegalEmptyDocumentNameBusinessException();
            }
        }

        // True while newName ends with '_', whether appended for a forbidden character or copied
        // from the input.
        boolean lastUnderscore = false;
        for (final char c : s.toCharArray())
        {
            // if in forbidden_Chars --> replace through '_' if not already
            if (FORBIDDEN_CHARS.indexOf(c) != -1)
            {
                switch (nameValidation)
                {
                    case CLEAN_NAME:
                        if (!lastUnderscore)
                        {
                            // lastUnderscore as guard against multiple consecutive '_'
                            lastUnderscore = true;
                            newName.append('_');
                        }
                        break;
                    case THROW_EXCEPTION:
                        throw new IllegalCharDocumentNameBusinessException(c);
                }
            }
            else
            {
                newName.append(c);
                lastUnderscore = c == '_';
            }
        }

        return newName.toString();
    }

    @ParametersAreNonnullByDefault
    private static class UniqueNameCacheImpl
            implements UniqueNameCache
    {
        /**
         * Document id to its current name in the folder. It is changed by makeUnique, so the cache
         * remembers names it has handed out.
         */
        private final HashMap<DocumentId, String> _namesMap;
        private final NameValidation _nameValidation;

        public UniqueNameCacheImpl(final Map<DocumentId, String> names, final NameValidation nameValidation)
        {
            _nameValidation = nameValidation;
            _namesMap = new HashMap<>(names);
        }

        /**
         * Removing the document's own entry before the search lets a document keep its present
         * name; re-adding it afterwards makes later calls see the new name. Example: a folder with
         * doc1 "a.txt" and doc2 "b.txt". makeUnique(doc1, "a.txt") returns "a.txt", while
         * makeUnique(doc2, "a.txt") returns "a (1).txt".
         */
        @Override
        public String makeUnique(final DocumentId documentId, final String oldName)
        {

            final String cleanedName = checkName(oldName, _nameValidation);
            _namesMap.remove(documentId);
            final String newName = findUniqueName(cleanedName);
            _namesMap.put(documentId, newName);
            return newName;
        }

        /**
         * Finds a name, which is unique in the given folder.
         *
         * @param oldName an attempted name
         * @return the oldName, or the oldName with a suffix like " (1)" before the extension
         * @throws IllegalDuplicateDocumentNameBusinessException if the name is taken and the
         *         validation is {@link NameValidation#THROW_EXCEPTION}
         */
        @Nonnull
        private String findUniqueName(final String oldName)
        {
            // A set is used because several documents may share a name in the map.
            final ImmutableSet<String> namesSet = ImmutableSet.copyOf(_namesMap.values());
            if (!namesSet.contains(oldName))
            {
                return oldName;
            }

            switch (_nameValidation)
            {
                case CLEAN_NAME:
                    // SPLIT_FILE splits at the first dot, so "report.tar.gz" becomes "report" plus
                    // ".tar.gz", which gives "report (1).tar.gz". ".profile" has an empty base,
                    // which gives " (1).profile".
                    final Matcher m = SPLIT_FILE.matcher(oldName);
                    m.matches();
                    final String filename = m.group(1); // filename without extension
                    // Group 2 is null when the name has no dot; the extension is then empty, so
                    // "notes" becomes "notes (1)".
                    final String extension =
                            m.groupCount() >= 2 && m.group(2) != null
                                    ? m.group(2)
                                    : ""; // extension of the file
                    // Counts up from 1 and returns the first free number. With "a.txt" and "a
                    // (1).txt" taken, the result is "a (2).txt". The loop ends because the set of
                    // names is finite.
                    int i = 1; // iterator over all copies of the attempted name
                    while (true)
                    {
                        final String result = filename + " (" + i + ")" + extension;

                        if (!namesSet.contains(result))
                        {
                            return result;
                        }
                        i++;
                    }
                // Any exact match with an existing name is rejected, with no attempt to number it.
                case THROW_EXCEPTION:
                    throw new IllegalDuplicateDocumentNameBusinessException();
                default:
                    throw new UnsupportedOperationException(
                            "no case implemented for " + _nameValidation);
            }
        }
    }
}
