// Stand-in for the maker's search-service client library (de.braretix.search.shared).
package de.braretix.search.shared.model;

import org.jspecify.annotations.Nullable;

/** Replaces an indexed document: the metadata fields and the text. */
public final class JustSocialFullUpdateSolrDocument extends JustSocialSolrDocument {

    JustSocialFullUpdateSolrDocument(final JustSocialMetadataAtomicUpdateSolrDocument metadata,
            final @Nullable String content) {
        super(metadata.getId(), false);
        _fields.putAll(metadata._fields);
        _fields.put("content", content);
    }
}
