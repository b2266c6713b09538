// Stand-in for the maker's search-service client library (de.braretix.search.shared).
package de.braretix.search.shared.config;

import de.braretix.search.shared.SearchServiceInternalConnector;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Creates the {@link SearchServiceInternalConnector}: it writes to the Solr core at {@code just.drive.solr.writeUrl} and
 * searches the one at {@code just.drive.solr.readUrl} (default: the same); core URLs, e.g.
 * {@code http://localhost:8983/solr/common}.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(EnabledSearchServiceInternalConnector.Config.class)
public @interface EnabledSearchServiceInternalConnector {

    @Configuration(proxyBeanMethods = false)
    class Config {

        @Bean
        public SearchServiceInternalConnector searchServiceInternalConnector(
                @Value("${just.drive.solr.readUrl:${just.drive.solr.writeUrl}}") final String readUrl,
                @Value("${just.drive.solr.writeUrl}") final String writeUrl) {
            return new SearchServiceInternalConnector(new HttpSolrClient.Builder(readUrl).build(),
                    new HttpSolrClient.Builder(writeUrl).build());
        }
    }
}
