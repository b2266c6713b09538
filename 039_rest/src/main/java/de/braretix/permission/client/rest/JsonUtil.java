package de.braretix.permission.client.rest;

import com.google.common.collect.Streams;

import java.util.Objects;
import java.util.stream.Stream;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import tools.jackson.databind.JsonNode;

/**
 * Utility methods for reading JSON responses.
 */
public final class JsonUtil
{
  private JsonUtil()
  {
  }

  /**
   * Elements that are not values (objects, nested arrays, JSON nulls) are dropped rather than
   * failing the stream, so ["a", 1, null, {}] yields "a" and "1". A single value node yields just
   * its text.
   */
  @Nonnull
  public static Stream<String> stringArrayLikeAsStream(@Nullable final JsonNode jsonNode)
  {
    return arrayLikeAsStream(jsonNode) //
        .map(JsonUtil::valueToString) //
        .filter(Objects::nonNull); // Omit null values
  }

  /**
   * Extracts the text of a value node.
   *
   * Returns null if the node is null, not a value node or a JSON null.
   */
  @CheckForNull
  public static String valueToString(@Nullable final JsonNode n)
  {
    if ((n == null) || !n.isValueNode() || n.isNull())
    {
      return null;
    }
    // Numbers and booleans come back in their text form, e.g. 1 becomes "1" and true becomes
    // "true".
    return n.asText();
  }

  /**
   * Treats the node as a stream of nodes.
   *
   * A null node will result in an empty stream. An array will result in its elements as a stream. A non-array node
   * will result in a stream of that node only.
   */
  @Nonnull
  public static Stream<JsonNode> arrayLikeAsStream(@Nullable final JsonNode jsonNode)
  {
    if (jsonNode == null)
    {
      return Stream.of();
    }
    else if (jsonNode.isArray())
    {
      // Only the top level is unwrapped; nested arrays stay single elements.
      return Streams.stream(jsonNode);
    }

    // Lift the single node into a stream of that node and return it.
    return Stream.of(jsonNode);
  }
}
