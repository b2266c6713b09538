package de.braretix.drive.batch.search;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Wraps a Solr input document.
 */
@ParametersAreNonnullByDefault
public interface SolrDocumentWrapper {

  /**
   * Adds a single property to the document.
   *
   * @param field name of the field
   * @param value value of the field
   */
  void setValue(final String field, @Nullable final String value);

  /**
   * Adds multiple properties to the document.
   *
   * @param field name of the field
   * @param values values for the field
   */
  void setValues(final String field, Iterable<String> values);

}
