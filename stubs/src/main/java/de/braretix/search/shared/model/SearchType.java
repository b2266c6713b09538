// Stand-in for the maker's search-service client library (de.braretix.search.shared).
package de.braretix.search.shared.model;

import java.util.EnumSet;
import java.util.Set;

/** What a search result is, by the app that indexes it. */
public enum SearchType {
    DOCUMENT(JustApp.DRIVE),
    DRIVE_FILE(JustApp.DRIVE),
    DRIVE_FOLDER(JustApp.DRIVE),
    DRIVE_SHARE(JustApp.DRIVE);

    /** Kotlin's companion object, as Java sees it. */
    public static final Companion Companion = new Companion();

    private final JustApp _app;

    SearchType(final JustApp app) {
        _app = app;
    }

    public JustApp getApp() {
        return _app;
    }

    public static final class Companion {

        private Companion() {
        }

        public Set<SearchType> getByAppName(final JustApp app) {
            final Set<SearchType> types = EnumSet.noneOf(SearchType.class);
            for (final SearchType type : values()) {
                if (type._app == app) {
                    types.add(type);
                }
            }
            return types;
        }
    }
}
