/*
 * Builds RestTemplates on SimpleClientHttpRequestFactory with millisecond timeouts. One variant
 * scales connect and read timeouts with content length, limited to between ten seconds and one
 * hour. Another sets only a read timeout given in minutes. A default template with the minimum
 * timeout is created once and reused.
 */
package de.braretix.jdoc.service.impl;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@ParametersAreNonnullByDefault
@Service
public class RestTemplateFactory {

    private static final long ONE_HOUR_MAXIMUM_TIMEOUT = TimeUnit.HOURS.toMillis(1L);
    private static final long TEN_SECONDS_MINIMUM_TIMEOUT = TimeUnit.SECONDS.toMillis(10L);
    private static final int MINIMUM_SPEED_IN_KB = 10;
    /**
     * Created on the first call to getDefaultRestTemplateInstance and returned by every later
     * call.
     */
    private RestTemplate _defaultRestTemplate;

    @Nonnull
    public RestTemplate getDefaultRestTemplateInstance() {
        if (_defaultRestTemplate == null) {
            _defaultRestTemplate = createRestTemplateForContentLength(0L);
        }
        return _defaultRestTemplate;
    }

    @Nonnull
    public RestTemplate createRestTemplateForContentLength(final long contentLength) {
        // calculate timeouts based on content-length
        final int timeOut = calculateTimeoutBasedOnContentLength(contentLength);

        // Spring 6.1+ no longer buffers request bodies, large ones included
        final SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setReadTimeout(timeOut);
        // The same size-based value is used for connecting and for reading.
        requestFactory.setConnectTimeout(timeOut);
        return new RestTemplate(requestFactory);
    }

    private int calculateTimeoutBasedOnContentLength(final long contentLength) {
        // The length divided by 10 gives milliseconds: 50,000,000 gives 5,000,000, which is capped
        // at 3,600,000, while 0 gives 0 and is raised to 10,000 below.
        final long upperTimeoutLimit = Math.min(contentLength / MINIMUM_SPEED_IN_KB, ONE_HOUR_MAXIMUM_TIMEOUT);
        // The result is at most 3,600,000, so intValue cannot overflow.
        return Long.valueOf(Math.max(TEN_SECONDS_MINIMUM_TIMEOUT, upperTimeoutLimit)).intValue();
    }

    @Nonnull
    public RestTemplate createRestTemplateWithTimeout(final int timeoutInMinutes) {
        // Minutes become milliseconds, so 120 gives 7,200,000.
        final int timeout = (int) TimeUnit.MINUTES.toMillis(timeoutInMinutes);

        final SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        // Only the read timeout is set; the connect timeout keeps the request factory's default.
        requestFactory.setReadTimeout(timeout);

        return new RestTemplate(requestFactory);
    }

}
