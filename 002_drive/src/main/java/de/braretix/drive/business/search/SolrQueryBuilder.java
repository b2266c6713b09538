/*
 * Builds Solr filter and sort clause strings from DriveSolrSearchField names, escaping every value
 * with ClientUtils so query syntax characters in it are matched literally.
 */
package de.braretix.drive.business.search;

import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;

import de.braretix.drive.common.NullPermeableFunction;
import de.braretix.drive.common.model.SortDirection;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.util.ClientUtils;

@ParametersAreNonnullByDefault
public final class SolrQueryBuilder {

  private SolrQueryBuilder() {
  }

  /**
   * Produces field:value with the value backslash-escaped, e.g. field name f and value "a b" give
   * f:a\ b, because whitespace is escaped too.
   */
  static @Nonnull String getFilterQuery(final DriveSolrSearchField field, final String value) {
    return field._solrFieldName + ":" + ClientUtils.escapeQueryChars(value);
  }

  /**
   * Zero values throw; one value falls back to getFilterQuery; more values give f:(x OR y OR z),
   * with each value escaped and joined in the set's iteration order.
   */
  static @Nonnull String orFilterQuery(final DriveSolrSearchField field, final Set<String> values) {
    switch (values.size()) {
    case 0:
      throw new IllegalStateException("empty is not allowed!");
    case 1:
      return getFilterQuery(field, Iterables.getOnlyElement(values));
    default:
      return field._solrFieldName + ":(" + FluentIterable.from(values)
          .transform(new NullPermeableFunction<String, String>() {
            @Override
            protected String applySafe(final String input) {
              return ClientUtils.escapeQueryChars(input);
            }
          })
          .join(Joiner.on(" OR ")) + ")";
    }
  }

  static @Nonnull SolrQuery.SortClause toSolrSortClause(final SearchSortParams searchSortParams) {
    // The visitor maps each sort option to its Solr field, and relevance uses Solr's score
    // pseudo-field.
    final String searchField = searchSortParams._field.accept(
        new SearchSortParams.SearchSortField.Visitor<String>() {
          @Override
          public String visitRelevance() {
            return "score";
          }

          @Override
          public String visitDocumentName() {
            return DriveSolrSearchField.DOCUMENT_NAME_SORT._solrFieldName;
          }

          @Override
          public String visitModifyDate() {
            return DriveSolrSearchField.CHANGE_DATE._solrFieldName;
          }

          @Override
          public String visitDocumentOwner() {
            return DriveSolrSearchField.OWNER_NAME_SORT._solrFieldName;
          }

          @Override
          public String visitSize() {
            return DriveSolrSearchField.FILE_SIZE._solrFieldName;
          }
        });
    // Only ASC sorts ascending; every other direction, a null one included, sorts descending.
    return new SolrQuery.SortClause(
        searchField,
        searchSortParams._direction == SortDirection.ASC
            ? SolrQuery.ORDER.asc
            : SolrQuery.ORDER.desc);
  }
}
