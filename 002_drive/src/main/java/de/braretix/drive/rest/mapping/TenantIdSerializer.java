/*
 * Writes a TenantId as a single JSON string made of the fixed prefix "TENANT," followed by the
 * text of getId. As a result, the tenant id is never written bare as a plain value.
 */
package de.braretix.drive.rest.mapping;

import de.braretix.drive.common.tenant.model.TenantId;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

public class TenantIdSerializer extends StdSerializer<TenantId> {

    public TenantIdSerializer() {
        super(TenantId.class);
    }

    @Override
    public void serialize(final TenantId tenantId, final JsonGenerator gen, final SerializationContext ctxt)
            throws JacksonException {
            
        gen.writeString("TENANT," + tenantId.getId());
    }


}
