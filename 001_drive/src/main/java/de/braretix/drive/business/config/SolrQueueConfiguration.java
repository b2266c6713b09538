/*
 * Spring configuration carrying @EnabledSolrIndexQueue that also supplies a SearchConfigProvider
 * bean, SuperopertyConnector, whose one flag comes from the property
 * just.common.nextSearchEnabled. Because the bean is @RefreshScope, a Spring Cloud context refresh
 * builds a new instance, so the constructor reads the property again.
 */
package de.braretix.drive.business.config;

import de.braretix.search.shared.SearchConfigProvider;
import de.braretix.search.shared.config.EnabledSolrIndexQueue;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Service;

/**
 * Enables the SolrIndexQueue features.
 */
@Configuration
@EnabledSolrIndexQueue
public class SolrQueueConfiguration
{
    /**
     * The {@link SearchConfigProvider} for the present system.
     */
    @RefreshScope
    @Service
    static class SuperopertyConnector implements SearchConfigProvider
    {
        /**
         * Fixed for the life of one bean instance; a changed property value only shows up after a
         * refresh builds a new instance.
         */
        private final boolean _nextSearchEnabled;


        /**
         * Constructor.
         */
        public SuperopertyConnector(
            @Value("${just.common.nextSearchEnabled:false}") final boolean nextSearchEnabled)
        {
            // An absent property gives false, from the default in the placeholder.
            _nextSearchEnabled = nextSearchEnabled;
        }


        @Override
        public boolean getNextSearchEnabled()
        {
            return _nextSearchEnabled;
        }
    }

}
