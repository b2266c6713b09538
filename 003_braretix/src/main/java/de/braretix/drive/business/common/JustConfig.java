/*
 * Binds the properties under the just prefix into four per-app groups: news and drive get a
 * deletion delay, and chat and wiki get a cleanup period, all defaulting to 90 days. The refresh
 * scope lets the bean be rebuilt when configuration is refreshed at runtime.
 */
package de.braretix.drive.business.common;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;

@RefreshScope
@ConfigurationProperties(prefix = "just")
public class JustConfig {
    /**
     * Shared default in days for both nested types, so changing it moves every unset delay at
     * once.
     */
    private static final int DEFAULT_DELETION_DELAY_IN_DAYS = 90;

    private final HonigAppConfig _news = new HonigAppConfig();
    private final HonigAppConfig _drive = new HonigAppConfig();
    private final FrickeAppConfig _chat = new FrickeAppConfig();
    private final FrickeAppConfig _wiki = new FrickeAppConfig();

    public HonigAppConfig getNews() {
        return _news;
    }

    public HonigAppConfig getDrive() {
        return _drive;
    }

    public FrickeAppConfig getChat() {
        return _chat;
    }

    public FrickeAppConfig getWiki() {
        return _wiki;
    }

    public static class HonigAppConfig {
        private Duration _deletionDelay = Duration.ofDays(DEFAULT_DELETION_DELAY_IN_DAYS);

        public Duration getDeletionDelay() {
            return _deletionDelay;
        }

        public void setDeletionDelay(final Duration deletionDelay) {
            _deletionDelay = deletionDelay;
        }
    }

    public static class FrickeAppConfig {
        private Duration _cleanupAfter = Duration.ofDays(DEFAULT_DELETION_DELAY_IN_DAYS);

        /**
         * Takes whole days rather than a Duration, e.g. 30 becomes Duration.ofDays(30), so periods
         * shorter than a day cannot be set this way.
         */
        void setCleanupAfter(final int cleanupAfterInDays) {
            _cleanupAfter = Duration.ofDays(cleanupAfterInDays);
        }

        public Duration getCleanupAfter() {
            return _cleanupAfter;
        }
    }
}
