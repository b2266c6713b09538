/*
 * Writes a MicroblogEntryId to JSON as its inner id value rather than as a wrapping object, by
 * passing the result of getId() to the generator.
 */
package de.braretix.drive.rest.mapping;

import de.braretix.drive.common.document.model.MicroblogEntryId;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

public class MicroblogEntryIdSerializer extends StdSerializer<MicroblogEntryId> {

  private static final long serialVersionUID = 1L;

  public MicroblogEntryIdSerializer() {
    super(MicroblogEntryId.class);
  }

  @Override
  public void serialize(
      MicroblogEntryId value,
      JsonGenerator jgen,
      SerializationContext provider)
    throws JacksonException
  {
    // writePOJO leaves the output form of the id to whatever serializer Jackson finds for getId's
    // type.
    jgen.writePOJO(value.getId());
  }

}
