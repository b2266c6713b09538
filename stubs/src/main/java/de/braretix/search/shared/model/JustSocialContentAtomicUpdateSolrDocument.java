// Stand-in for the maker's search-service client library (de.braretix.search.shared).
package de.braretix.search.shared.model;

import org.jspecify.annotations.Nullable;

/** Sets the extracted text ({@code content}) of an indexed document. */
public final class JustSocialContentAtomicUpdateSolrDocument extends JustSocialSolrDocument {

    public JustSocialContentAtomicUpdateSolrDocument(final SearchableId id, final @Nullable String content) {
        super(id, true);
        _fields.put("content", content);
    }
}
