/*
 * Holds the search indexing settings read from Spring properties. The defaults are no soft commit,
 * 1000 queue entries per fetch and 20 minutes in process. The batch service reads them on each run
 * to size batches, build the queue cutoff and choose the commit type.
 */
package de.braretix.drive.batch.search.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SearchIndexConfiguration {
  private final boolean _useSoftCommit;
  private final int _fetchsize;
  private final int _maxMinutesInProcess;

  /**
   * Values are injected once at construction into final fields; unset properties fall back to the
   * defaults given in the annotations.
   */
  @Autowired
  public SearchIndexConfiguration(
      @Value("${just.drive.solr.useSoftCommit:false}")
          boolean useSoftCommit,
      @Value("${just.drive.search.queue.fetchsize:1000}")
          int fetchsize,
      @Value("${just.drive.search.queue.maxMinutesInPocess:20}")
          int maxMinutesInProcess)
  {
    this._useSoftCommit = useSoftCommit;
    this._fetchsize = fetchsize;
    this._maxMinutesInProcess = maxMinutesInProcess;
  }

  public boolean isUseSoftCommit() {
    return _useSoftCommit;
  }

  public int getFetchsize() {
    return _fetchsize;
  }

  public int getMaxMinutesInProcess() {
    return _maxMinutesInProcess;
  }
}
