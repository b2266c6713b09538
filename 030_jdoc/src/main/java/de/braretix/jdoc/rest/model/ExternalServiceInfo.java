/*
 * Describes one backend service by its name, availability flag, version and location. Jackson
 * builds it from a JSON object with those four properties, and it is read-only afterwards.
 */
package de.braretix.jdoc.rest.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Function;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ExternalServiceInfo {
  /**
   * Maps a service info to its name for use with Guava transforms, and gives null for a null
   * input.
   */
  public static final Function<? super ExternalServiceInfo, String> TO_NAME = new Function<ExternalServiceInfo, String>() {
    @Override
    public String apply(final ExternalServiceInfo info) {
      return (info != null) ? info.getName() : null;
    }
  };
  private final String _name;
  private final boolean _available;
  private final String _version;
  private final String _location;

  @JsonCreator
  public ExternalServiceInfo(
      @JsonProperty("name") final String name,
      @JsonProperty("available") final boolean available,
      @JsonProperty("version") final String version,
      @JsonProperty("location") final String location) {
    _name = name;
    // The availability flag is a primitive, so unlike the three strings it can never be null.
    _available = available;
    _version = version;
    _location = location;
  }

  @Nonnull
  public String getName() {
    return _name;
  }

  public boolean isAvailable() {
    return _available;
  }

  @Nonnull
  public String getVersion() {
    return _version;
  }

  @Nonnull
  public String getLocation() {
    return _location;
  }
}
