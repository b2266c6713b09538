/*
 * Builds Spring RestTemplates backed by a SimpleClientHttpRequestFactory with custom timeouts. A
 * shared default template is created lazily on first request, and other templates derive connect
 * and read timeouts from an expected content length, or set only a read timeout from minutes.
 */
package de.braretix.jdoc.service;

import static java.lang.Long.valueOf;
import static java.lang.Math.max;
import static java.lang.Math.min;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Factory for RestTemplates with a non default configuration.
 *
 */
@ParametersAreNonnullByDefault
@Service
public class RestTemplateFactory {
	private static final int TEN_MEGABYTE = 1024 * 1024 * 10;
	private static final long ONE_HOUR_MAXIMUM_TIMEOUT = TimeUnit.HOURS.toMillis(1);
	private static final long TEN_SECONDS_MINIMUM_TIMEOUT = TimeUnit.SECONDS.toMillis(10);
	private static final int MINIMUM_SPEED_IN_KB = 10;

	private RestTemplate _defaultRestTemplate;

	/**
	 * Default Template to use
	 *
	 * @return new or existing standard {@link RestTemplate} which should be used
	 */
	@Nonnull
	public RestTemplate getDefaultRestTemplateInstance() {
		// Created once with length 0, which yields the 10-second minimum timeout: 0/10 = 0, min(0,
		// 3600000) = 0, max(10000, 0) = 10000.
		if (_defaultRestTemplate == null) {
			_defaultRestTemplate = createRestTemplateForContentLength(0);
		}
		return _defaultRestTemplate;
	}

	@Nonnull
	public RestTemplate createRestTemplateForContentLength(final long contentLength) {
		final int timeOut = calculateTimeoutBasedOnContentLength(contentLength);

		final SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
		// Prevent Java heap exceptions for large requests
		if (contentLength > TEN_MEGABYTE) {
			// Above this size the body is streamed rather than held in memory.
			requestFactory.setBufferRequestBody(false);
		}
		requestFactory.setReadTimeout(timeOut);
		requestFactory.setConnectTimeout(timeOut);

		return new RestTemplate(requestFactory);
	}

	/**
	 * Divides the length by 10 to get milliseconds, then clamps to 10 s..1 h. Example: 50,000,000
	 * gives 5,000,000, capped to 3,600,000.
	 */
	private int calculateTimeoutBasedOnContentLength(final long contentLength) {
		final long timeoutInMsViaMinimumDownloadSpeed =
				contentLength / MINIMUM_SPEED_IN_KB;
		final long upperTimeoutLimit = min(timeoutInMsViaMinimumDownloadSpeed, ONE_HOUR_MAXIMUM_TIMEOUT);
		// The clamp keeps the value at most 3,600,000, so intValue cannot truncate.
		return valueOf(max(TEN_SECONDS_MINIMUM_TIMEOUT, upperTimeoutLimit)).intValue();
	}

	@Nonnull
	public RestTemplate createRestTemplateWithTimeout(final int timeoutInMinutes) {
		final int timeout = (int) TimeUnit.MINUTES.toMillis(timeoutInMinutes);

		final SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
		// Only the read timeout is set; the connect timeout stays at the factory default.
		requestFactory.setReadTimeout(timeout);
		return new RestTemplate(requestFactory);
	}
}
