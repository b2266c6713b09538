package de.braretix.drive.business.change;

/**
 * Used to start compaction of the history.
 */
public interface HistoryCompactorJobStarter {
    /**
     * Starts history compaction right away rather than waiting for a schedule.
     */
    void startNow();

}
