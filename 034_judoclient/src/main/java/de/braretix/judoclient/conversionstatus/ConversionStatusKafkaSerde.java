/*
 * Gives one lazily created serde instance shared by every caller, and reports ConversionStatus as
 * the class type to the inherited serde logic.
 */
package de.braretix.judoclient.conversionstatus;

import de.braretix.judoclient.KafkaSerde;
import de.braretix.judoclient.model.ConversionStatus;

import javax.annotation.Nonnull;

public class ConversionStatusKafkaSerde extends KafkaSerde<ConversionStatus> {

  private static ConversionStatusKafkaSerde _instance = null;

  /**
   * synchronized keeps concurrent first calls from creating two instances.
   */
  @Nonnull
  public static synchronized ConversionStatusKafkaSerde getInstance() {
    if (_instance == null) {
      _instance = new ConversionStatusKafkaSerde();
    }
    return _instance;
  }

  @Override
  public Class<ConversionStatus> getClassType() {
    return ConversionStatus.class;
  }
}
