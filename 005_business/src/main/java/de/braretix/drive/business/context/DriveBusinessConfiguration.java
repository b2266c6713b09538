package de.braretix.drive.business.context;

import com.google.common.eventbus.EventBus;

import de.braretix.drive.business.search.SolrClientFactory;
import de.braretix.jdoc.rest.service.client.DocumentManager;
import de.braretix.jdoc.service.impl.RESTDocumentManagerImpl;
import de.braretix.jdoc.service.impl.RestTemplateFactory;
import de.braretix.toolbox.clock.Clock;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.solr.client.solrj.SolrClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration for the Drive business layer.
 * 
 */
@Configuration
@ParametersAreNonnullByDefault
public class DriveBusinessConfiguration {

    @Autowired
    private SolrClientFactory _solrClientFactory;

    /**
     * Creates a {@link Clock}, which should be used for getting the current time.
     * 
     * @return a Clock, which should be used for getting the current time.
     */
    @Bean
    @Nonnull
    public Clock clock() {
        // Beans should take this Clock rather than reading system time directly, so the time
        // source can be replaced in one place.
        return Clock.systemDefaultZone();
    }

    /**
     * Creates a {@link EventBus}, can be used as an event-observation-bus in the
     * application.
     * 
     * @return a newly created EventBus instance
     */
    @Bean
    @Nonnull
    public EventBus eventBus() {
        // One bus is shared across the application. Guava uses the identifier in its logging of
        // subscriber exceptions.
        return new EventBus("just-drive-event-bus");
    }

    /**
     * Creates a {@link DocumentManager} that talks to the judo backend via REST.
     * 
     * 
     * @param judoUrl
     *            base URL of the judo backend as defined in the properties file.
     * @param restTemplateFactory
     *            RestTemplateFactory, as provided by the
     *            {@link #restTemplateFactory()} method of this configuration.
     * @return a new DocumentManager for the judo backend.
     */
    @Bean
    @Nonnull
    public DocumentManager judoDocumentManager(@Value("${just.drive.judo.url}") String judoUrl,
            RestTemplateFactory restTemplateFactory) {
        // Spring resolves restTemplateFactory to the singleton produced by restTemplateFactory()
        // below.
        return new RESTDocumentManagerImpl(judoUrl, restTemplateFactory);
    }

    /**
     * Creates new RestTemplate instances for external services.
     * 
     * @return new RestTemplateFactory for external services.
     */
    @Bean
    @Nonnull
    public RestTemplateFactory restTemplateFactory() {
        return new RestTemplateFactory();
    }

    /**
     * Creates a new Solr client for read purpose.
     * 
     * @param solrUrl
     *            solr read URL of the Solr backend as defined in the properties
     *            file.
     * @return SolrClient created with Spring factory
     */
    @Bean(destroyMethod = "close")
    @Nonnull
    public SolrClient readSolrClient(@Value("${just.drive.solr.readUrl}") String solrUrl) {
        // destroyMethod closes the client when the context shuts down, releasing its connections.
        return _solrClientFactory.createSolrClient(solrUrl);
    }

}
