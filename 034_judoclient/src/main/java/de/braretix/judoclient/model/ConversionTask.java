/*
 * Immutable conversion job made of an id, a remote URL and a MIME type, built by Jackson from JSON
 * in which all three properties are required. Equality and hashing both use the same three-element
 * array, so they stay consistent, and the id doubles as the Kafka record key.
 */
package de.braretix.judoclient.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ConversionTask extends Keyable implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String _id;

  private final String _remoteUrl;

  private final String _mimeType;

  @JsonCreator
  public ConversionTask(@JsonProperty(value = "id", required = true) String id,
      @JsonProperty(value = "remoteUrl", required = true) String remoteUrl,
      @JsonProperty(value = "mimeType", required = true) String mimeType) {
    _id = id;
    _remoteUrl = remoteUrl;
    _mimeType = mimeType;
  }

  @Nonnull
  public String getId() {
    return _id;
  }

  @Nonnull
  public String getRemoteUrl() {
    return _remoteUrl;
  }

  @Nonnull
  public String getMimeType() {
    return _mimeType;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("id", _id).add("remoteUrl", _remoteUrl)
        .add("mimeType", _mimeType).toString();
  }

  /**
   * Field order here is shared by equals and hashCode, so a field added here affects both at once.
   */
  @SuppressWarnings("null")
  @Nonnull
  private Object[] hashObjects() {
    return new Object[] {
        _id, _remoteUrl, _mimeType
    };
  }

  @SuppressWarnings("null")
  @Override
  public boolean equals(Object obj) {
    // instanceof is false for null, so equals(null) returns false.
    return this == obj
            || (obj instanceof ConversionTask)
                && Arrays.equals(hashObjects(), ((ConversionTask) obj).hashObjects());
  }

  @SuppressWarnings("null")
  @Override
  public int hashCode() {
    return Arrays.hashCode(hashObjects());
  }

  @SuppressWarnings("null")
  @Override
  @Nonnull
  public String key() {
    // Two tasks with the same id share a record key even when their URL or MIME type differ.
    return _id;
  }
}
