package de.braretix.drive.business.change;

/**
 * This service can be called to merge all uncommited changes that are at the
 * same document-version to one.
 */
public interface ChangeMergeService
{
  /**
   * Covers every item. See the type comment for what gets merged.
   */
  void performMergeForAllItems();
}
