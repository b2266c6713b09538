// Stand-in for the maker's search-service client library (de.braretix.search.shared).
package de.braretix.search.shared.model;

import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.solr.common.SolrInputDocument;
import org.jspecify.annotations.Nullable;

/** A document for the search index: its id and its fields by Solr field name. */
public abstract class JustSocialSolrDocument {

    private final SearchableId _id;

    private final boolean _atomicUpdate;

    final Map<String, @Nullable Object> _fields = new LinkedHashMap<>();

    JustSocialSolrDocument(final SearchableId id, final boolean atomicUpdate) {
        _id = id;
        _atomicUpdate = atomicUpdate;
    }

    public SearchableId getId() {
        return _id;
    }

    /**
     * The document as Solr takes it, with the canonical id in {@code id}: an atomic update sets each of its fields (a
     * null removes the field), a full update replaces the stored document with the fields that are not null.
     */
    public SolrInputDocument toSolrInputDocument() {
        final SolrInputDocument document = new SolrInputDocument();
        document.setField("id", _id.toCanonicalId());
        _fields.forEach((name, value) -> {
            final Object solrValue = toSolrValue(value);
            if (_atomicUpdate) {
                document.setField(name, Collections.singletonMap("set", solrValue));
            } else if (solrValue != null) {
                document.setField(name, solrValue);
            }
        });
        return document;
    }

    private static @Nullable Object toSolrValue(final @Nullable Object value) {
        if (value instanceof Instant instant) {
            return Date.from(instant);
        }
        if (value instanceof SearchableId id) {
            return id.toCanonicalId();
        }
        if (value instanceof TenantId tenantId) {
            return tenantId.id().toString();
        }
        if (value instanceof Enum<?> constant) {
            return constant.name();
        }
        return value;
    }
}
