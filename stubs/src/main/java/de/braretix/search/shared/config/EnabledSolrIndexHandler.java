// Stand-in for the maker's search-service client library (de.braretix.search.shared).
package de.braretix.search.shared.config;

import de.braretix.search.shared.DefaultSolrIndexDataLoader;
import de.braretix.search.shared.SearchServiceInternalConnector;
import de.braretix.search.shared.SolrIndexHandler;
import de.braretix.search.shared.SolrIndexQueue;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Creates the {@link SolrIndexHandler}, which works off the {@link SolrIndexQueue} with the app's
 * {@link DefaultSolrIndexDataLoader} beans and writes through the {@link SearchServiceInternalConnector}.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(EnabledSolrIndexHandler.Config.class)
public @interface EnabledSolrIndexHandler {

    @Configuration(proxyBeanMethods = false)
    class Config {

        @Bean
        public SolrIndexHandler solrIndexHandler(final SolrIndexQueue queue,
                final ObjectProvider<DefaultSolrIndexDataLoader> loaders,
                final SearchServiceInternalConnector connector) {
            return new SolrIndexHandler(queue, loaders.orderedStream().toList(), connector);
        }
    }
}
