package de.braretix.drive.common.document.model;

/**
 * Filter on the published state of the documents.
 */
public enum PublishedFilter {
  /**
   * Only show published documents.
   */
  ONLY_PUBLISHED,

  /**
   * Show both published documents and documents that are not published yet.
   */
  PUBLISHED_OR_PRIVATE
}
