/*
 * Spring configuration declaring shared beans for the drive business layer: a system clock, a
 * named Guava EventBus, a REST-based DocumentManager, the RestTemplateFactory it uses, and a Solr
 * client for reads. Spring passes the restTemplateFactory bean into judoDocumentManager as a
 * parameter, and readSolrClient hands its URL to the injected SolrClientFactory.
 */
package de.braretix.drive.business.context;

import com.google.common.eventbus.EventBus;

import de.braretix.drive.business.search.SolrClientFactory;
import de.braretix.jdoc.rest.service.client.DocumentManager;
import de.braretix.jdoc.service.RESTDocumentManagerImpl;
import de.braretix.jdoc.service.RestTemplateFactory;

import java.time.Clock;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.solr.client.solrj.SolrClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ParametersAreNonnullByDefault
public class DriveBusinessConfiguration
{
    /**
     * Field-injected factory, used only by readSolrClient to turn the configured URL into a
     * client.
     */
    @Autowired
    private SolrClientFactory _solrClientFactory;


    @Bean
    @Nonnull
    public Clock clock()
    {
        // The zone follows the JVM default, so date-time values derived from this clock change
        // with the host's zone setting.
        return Clock.systemDefaultZone();
    }


    @Bean
    @Nonnull
    public EventBus eventBus()
    {
        // Guava's plain EventBus calls subscribers on the posting thread; the identifier names
        // this bus, for example in its logging.
        return new EventBus("just-drive-event-bus");
    }


    @Bean
    @Nonnull
    public DocumentManager judoDocumentManager(
        @Value("${just.drive.judo.url}") final String judoUrl,
        final RestTemplateFactory restTemplateFactory)
    {
        // The placeholder has no default, so startup fails when just.drive.judo.url is missing.
        return new RESTDocumentManagerImpl(judoUrl, restTemplateFactory);
    }


    @Bean
    @Nonnull
    public RestTemplateFactory restTemplateFactory()
    {
        return new RestTemplateFactory();
    }


    /**
     * Spring calls close on the client when the context shuts down, releasing its connections.
     */
    @Bean(destroyMethod = "close")
    @Nonnull
    public SolrClient readSolrClient(
        @Value("${just.drive.solr.readUrl}") final String solrUrl)
    {
        return _solrClientFactory.createSolrClient(solrUrl);
    }
}
