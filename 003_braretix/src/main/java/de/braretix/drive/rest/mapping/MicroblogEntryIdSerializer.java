package de.braretix.drive.rest.mapping;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import de.braretix.drive.common.document.model.MicroblogEntryId;

import java.io.IOException;

public class MicroblogEntryIdSerializer extends StdSerializer<MicroblogEntryId> {

  private static final long serialVersionUID = 1L;

  public MicroblogEntryIdSerializer() {
    super(MicroblogEntryId.class);
  }

  @Override
  public void serialize(
      MicroblogEntryId value,
      JsonGenerator jgen,
      SerializerProvider provider)
    throws IOException
  {
    jgen.writeObject(value.getId());
  }

}
