/*
 * Base property editor that converts between text and UUID-backed ids. The subclass's getId wraps
 * each parsed UUID.
 */
package de.braretix.drive.rest.mapping;

import de.braretix.drive.common.model.AbstractUUIDBasedId;

import java.beans.PropertyEditorSupport;
import java.util.UUID;

import org.springframework.util.StringUtils;

public abstract class AbstractUUIDBasedPropertyEditorSupport<T extends AbstractUUIDBasedId>
        extends PropertyEditorSupport {

        protected abstract T getId(final UUID uuid);
        
        @Override
        public void setAsText(final String text) throws IllegalArgumentException {
            // Null, empty or whitespace-only text sets the value to null. Any other text must be a
            // UUID, or UUID.fromString throws IllegalArgumentException.
            if (StringUtils.hasText(text)) {
                setValue(getId(UUID.fromString(text)));
            }
            else {
                setValue(null);
            }
        }

        @Override
        public String getAsText() {
            AbstractUUIDBasedId value = (AbstractUUIDBasedId) getValue();
            // A null value prints as an empty string, which setAsText maps back to null.
            return (value != null ? value.getId().toString() : "");
        }
}
