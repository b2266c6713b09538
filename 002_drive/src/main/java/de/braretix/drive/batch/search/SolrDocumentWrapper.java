/*
 * Lets each search field group write named single or multiple string values into a search document
 * being built, without handling the Solr document type itself.
 */
package de.braretix.drive.batch.search;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface SolrDocumentWrapper {

  void setValue(final String fieldName, @Nullable final String value);

  void setValues(final String fieldName, final Iterable<String> values);

}
