/*
 * Holds settings that Spring Boot binds from properties under the just.drive prefix, keeping the
 * field defaults when a key is absent; refresh scope lets a context refresh rebuild the bean with
 * new values.
 */
package de.braretix.drive.business.common;

import java.time.Duration;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;

@ConfigurationProperties(prefix = "just.drive")
@RefreshScope
@ParametersAreNonnullByDefault
public class ConfigPropertiesFromZookeeper {

  /**
   * Turned into a Duration of 90 days below when no deletion delay is configured.
   */
  private static final int DEFAULT_DELETION_DELAY_IN_DAYS = 90;

  private Duration _deletionDelay = Duration.ofDays(DEFAULT_DELETION_DELAY_IN_DAYS);

  /**
   * Stays enabled unless the bound property sets it to false.
   */
  private boolean _reIndexSearchOnUpdate = true;

  @Nonnull
  public Duration getDeletionDelay() {
    return _deletionDelay;
  }

  public void setDeletionDelay(final Duration deletionDelay) {
    _deletionDelay = deletionDelay;
  }

  public boolean isReIndexSearchOnUpdate() {
    return _reIndexSearchOnUpdate;
  }

  public void setReIndexSearchOnUpdate(final boolean reIndexSearchOnUpdate) {
    this._reIndexSearchOnUpdate = reIndexSearchOnUpdate;
  }


}
