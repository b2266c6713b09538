// Stand-in for the maker's search-service client library (de.braretix.search.shared).
package de.braretix.search.shared.model;

/** The id of an indexed thing: its type and its value; the canonical id (the Solr id) is {@code type,value}. */
public record SearchableId(String value, String type) {

    /** Kotlin's companion object, as Java sees it. */
    public static final Companion Companion = new Companion();

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public String toCanonicalId() {
        return type + "," + value;
    }

    @Override
    public String toString() {
        return toCanonicalId();
    }

    public static final class Companion {

        private Companion() {
        }

        public SearchableId fromCanonicalId(final String canonicalId) {
            final int comma = canonicalId.indexOf(',');
            if (comma < 0) {
                throw new IllegalArgumentException("Not a canonical id: " + canonicalId);
            }
            return new SearchableId(canonicalId.substring(comma + 1), canonicalId.substring(0, comma));
        }
    }
}
