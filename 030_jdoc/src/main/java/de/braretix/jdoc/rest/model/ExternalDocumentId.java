/*
 * Wraps a document identifier string as a value object that Jackson builds from the id property of
 * a JSON object. It also offers two Guava functions to convert between raw strings and wrapped
 * ids. Equality and hashing depend only on the wrapped string, so instances can serve as map keys
 * or set members.
 */
package de.braretix.jdoc.rest.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;

import java.util.Objects;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Document identifier.
 */
@ParametersAreNonnullByDefault
public class ExternalDocumentId {
  /**
   * A null input maps to null, not to an id that wraps null.
   */
  public static final Function<String, ExternalDocumentId> FROM_STRING = new Function<String, ExternalDocumentId>() {
    @Override
    public ExternalDocumentId apply(final String input) {
      return (input == null) ? null : new ExternalDocumentId(input);
    }
  };
  public static final Function<ExternalDocumentId, String> GET_ID = new Function<ExternalDocumentId, String>() {
    @Override
    @Nullable
    public String apply(final ExternalDocumentId input) {
      return (input == null) ? null : input.getId();
    }
  };

  /** Identifier. */
  private final String _id;

  /**
   * Constructor.
   * 
   * @param id
   *          Identifier.
   */
  @JsonCreator
  public ExternalDocumentId(@JsonProperty("id") @Nullable final String id) {
    _id = id;
  }

  /**
   * Returns the identifier.
   * 
   * @return Identifier.
   */
  @CheckForNull
  public String getId() {
    return _id;
  }

  @Override
  public boolean equals(final Object obj) {
    // Because the check uses isInstance, a subclass instance holding the same string also compares
    // equal, and two ids that both wrap null are equal.
    return (obj != null) && ExternalDocumentId.class.isInstance(obj)
        && Objects.equals(_id, ExternalDocumentId.class.cast(obj)._id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(_id);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("id", _id).toString();
  }
}
