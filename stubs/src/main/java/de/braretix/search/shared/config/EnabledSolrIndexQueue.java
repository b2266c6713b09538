// Stand-in for the maker's search-service client library (de.braretix.search.shared).
package de.braretix.search.shared.config;

import de.braretix.search.shared.SolrIndexQueue;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/** Creates the {@link SolrIndexQueue}. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(EnabledSolrIndexQueue.Config.class)
public @interface EnabledSolrIndexQueue {

    @Configuration(proxyBeanMethods = false)
    class Config {

        @Bean
        public SolrIndexQueue solrIndexQueue() {
            return new SolrIndexQueue();
        }
    }
}
