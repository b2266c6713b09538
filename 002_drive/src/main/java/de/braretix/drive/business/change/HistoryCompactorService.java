package de.braretix.drive.business.change;

/**
 * Service used to compact the change-history.
 */
public interface HistoryCompactorService {

    /**
     * Runs compaction across every item, not just a single one.
     */
    void compactAllItems();

    /**
     * An interface field, so it is implicitly public, static and final.
     */
    int MINIMUM_HISTORY_SIZE = 15;

}
