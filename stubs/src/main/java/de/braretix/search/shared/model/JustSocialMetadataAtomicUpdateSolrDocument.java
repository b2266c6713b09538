// Stand-in for the maker's search-service client library (de.braretix.search.shared).
package de.braretix.search.shared.model;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Sets the metadata fields of an indexed document. The fields and additional fields go to the Solr fields of their
 * names, after the named ones (so {@code drive_parent_folder_id} among the additional fields wins).
 */
public final class JustSocialMetadataAtomicUpdateSolrDocument extends JustSocialSolrDocument {

    public JustSocialMetadataAtomicUpdateSolrDocument(final SearchableId id, final String title, final JustApp app,
            final SearchType type, final Instant modifyDate, final Instant publicationDate,
            final @Nullable Instant expirationDate, final @Nullable TenantId tenantId,
            final @Nullable SearchableId parentId, final boolean isFolder, final @Nullable Set<String> visibleForRoles,
            final @Nullable SearchableId shareId, final String nameSort, final @Nullable SearchableId driveParentFolderId,
            final List<String> tags, final Map<String, String> fields, final Map<String, List<String>> additionalFields) {
        super(id, true);
        _fields.put("title", title);
        _fields.put("just_app_id", app);
        _fields.put("search_type", type);
        _fields.put("modify_date", modifyDate);
        _fields.put("publication_date", publicationDate);
        _fields.put("expiration_date", expirationDate);
        _fields.put("tenant_id", tenantId);
        _fields.put("parent_id", parentId);
        _fields.put("is_folder", isFolder);
        _fields.put("visible_for_roles", visibleForRoles);
        _fields.put("share_id", shareId);
        _fields.put("name_sort", nameSort);
        _fields.put("drive_parent_folder_id", driveParentFolderId);
        _fields.put("tags", tags);
        _fields.putAll(fields);
        _fields.putAll(additionalFields);
    }

    public JustSocialFullUpdateSolrDocument toFullUpdateSolrDocument(final @Nullable String content) {
        return new JustSocialFullUpdateSolrDocument(this, content);
    }
}
