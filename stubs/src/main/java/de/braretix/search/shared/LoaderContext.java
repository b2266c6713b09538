// Stand-in for the maker's search-service client library (de.braretix.search.shared).
package de.braretix.search.shared;

import java.util.ArrayList;
import java.util.List;

/** What a loader wants done once the documents it loaded went to the search index. */
public final class LoaderContext {

    private final List<Runnable> _afterSend = new ArrayList<>();

    LoaderContext() {
    }

    public void doAfterSendToSearchService(final Runnable action) {
        _afterSend.add(action);
    }

    void sentToSearchService() {
        _afterSend.forEach(Runnable::run);
    }
}
