/*
 * Turns requested document names into valid names that are unique within one folder. forFolder
 * loads the latest published-or-private version of the folder and its contents, maps each child
 * document to its name and returns a cache over that map. makeUnique on the cache first cleans the
 * name with checkName, then keeps it, rejects it or appends a counter, depending on the
 * NameValidation mode. It records the result, so later calls on the same cache avoid that name
 * too.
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

@ParametersAreNonnullByDefault()
@Service
public class UniqueNameServiceImpl implements UniqueNameService {

    /**
     * Splits at the first dot: group 1 is everything before it and group 2 the dot and the rest,
     * so report.tar.gz gives report and .tar.gz.
     */
    private static final Pattern SPLIT_FILE = Pattern.compile("([^.]*)(\\..*)?");
    private static final String FORBIDDEN_CHARS = "/<>\\:?*\"|";

    private final FolderService _folderService;

    @Autowired
    public UniqueNameServiceImpl(final FolderService folderService) {
        _folderService = folderService;
    }

    @Override
    public UniqueNameCache forFolder(final DocumentId folderId, final NameValidation nameValidation) {
        // A missing entry means the folder has no current version, and the lookup fails with
        // UnknownResourceBusinessException.
        final DocumentVersionId versionId = _folderService.getLastVersionsOfDocuments(ImmutableSet.of(folderId), PublishedFilter.PUBLISHED_OR_PRIVATE).get(folderId);
        if (versionId == null) {
            throw new UnknownResourceBusinessException("Found no current version of folder with ID " + folderId.toString());
        }

        final ImmutableList<DocumentVersionBO> contents = _folderService.getFolderContents(ImmutableSet.of(versionId)).get(versionId);
        final ImmutableMap<DocumentId, DocumentVersionBO> byId;
        // uniqueIndex throws IllegalArgumentException if two entries carry the same DocumentId.
        byId = Maps.uniqueIndex(contents, DocumentVersionBO.GET_DOCUMENT_ID);
        // transformValues gives a view, which the cache copies into its own HashMap.
        final Map<DocumentId, String> names = Maps.transformValues(byId, DocumentVersionBO.GET_NAME);
        return new UniqueNameCacheImpl(names, nameValidation);
    }

    @Nonnull
    @VisibleForTesting
    static String checkName(@Nullable final String name, final NameValidation nameValidation) {
        final String trimmed = Strings.nullToEmpty(name).trim();
        final StringBuilder result = new StringBuilder();
        // With THROW_EXCEPTION a blank name fails; with CLEAN_NAME it becomes no name and skips
        // the character check.
        if (trimmed.isEmpty()) {
            switch (nameValidation) {
                case CLEAN_NAME:
                    return "no name";
                case THROW_EXCEPTION:
                    throw new IllegalEmptyDocumentNameBusinessException();
            }
        }

        // Tracks whether the last character written is an underscore, so a run of forbidden
        // characters, or one after an underscore, becomes a single underscore: a//b and a_/b both
        // give a_b.
        boolean lastUnderscore = false;
        for (final char ch : trimmed.toCharArray()) {
            if (FORBIDDEN_CHARS.indexOf(ch) != -1) {
                switch (nameValidation) {
                    case CLEAN_NAME:
                        if (!lastUnderscore) {
                            lastUnderscore = true;
                            result.append('_');
                        }
                        break;
                    case THROW_EXCEPTION:
                        throw new IllegalCharDocumentNameBusinessException(ch);
                }
            } else {
                result.append(ch);
                lastUnderscore = ch == '_';
            }
        }
        return result.toString();
    }

    @ParametersAreNonnullByDefault
    private static class UniqueNameCacheImpl implements UniqueNameCache {

        /**
         * Mutable copy of the folder's names; makeUnique updates it, so names chosen by earlier
         * calls on the same cache count as taken.
         */
        private final HashMap<DocumentId, String> _namesMap;
        private final NameValidation _nameValidation;

        public UniqueNameCacheImpl(final Map<DocumentId, String> names, final NameValidation nameValidation) {
            _nameValidation = nameValidation;
            _namesMap = new HashMap<>(names);
        }

        @Override
        public String makeUnique(final DocumentId documentId, final String oldName) {
            final String cleanedName = checkName(oldName, _nameValidation);
            // The document's own entry is removed first, so keeping its current name does not
            // clash with itself.
            _namesMap.remove(documentId);
            final String newName = findUniqueName(cleanedName);
            _namesMap.put(documentId, newName);
            return newName;
        }

        @Nonnull
        private String findUniqueName(final String oldName) {
            // Comparison is exact and case-sensitive.
            final ImmutableSet<String> namesSet = ImmutableSet.copyOf(_namesMap.values());
            if (!namesSet.contains(oldName)) {
                return oldName;
            }

            switch (_nameValidation) {
                case CLEAN_NAME:
                    break;
                case THROW_EXCEPTION:
                    throw new IllegalDuplicateDocumentNameBusinessException();
                default:
                    throw new UnsupportedOperationException("no case implemented for " + _nameValidation);
            }

            final Matcher m = SPLIT_FILE.matcher(oldName);
            m.matches();
            final String fileName = m.group(1);
            // A name without a dot has no group 2 and gets an empty extension, so notes becomes
            // notes (1).
            final String extention = m.groupCount() >= 2 && m.group(2) != null ? m.group(2) : "";

            // Counts up from 1 until the candidate is free: with report.pdf and report (1).pdf
            // taken, report.pdf becomes report (2).pdf. A name that starts with a dot has an empty
            // group 1, so .env becomes " (1).env".
            for (int i = 1; ; i++) {
                final String result = fileName + " (" + i + ")" + extention;
                if (!namesSet.contains(result)) {
                    return result;
                }
            }
        }
    }
}
