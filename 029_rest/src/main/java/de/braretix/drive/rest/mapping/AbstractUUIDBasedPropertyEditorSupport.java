/*
 * Maps request text to UUID-based ids and back, treating blank text as no value; subclasses supply
 * the id factory.
 */
package de.braretix.drive.rest.mapping;

import de.braretix.drive.common.model.AbstractUUIDBasedId;

import java.beans.PropertyEditorSupport;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.util.StringUtils;

/**
 * Property editor for UUID based ids.
 */
@ParametersAreNonnullByDefault
public abstract class AbstractUUIDBasedPropertyEditorSupport<T extends AbstractUUIDBasedId> extends PropertyEditorSupport {

    @Override
    public void setAsText(final String text) throws IllegalArgumentException {
        // Null, empty and whitespace-only text all set the value to null; text that is not a valid
        // UUID makes UUID.fromString throw IllegalArgumentException.
        if (StringUtils.hasText(text)) {
            setValue(getId(UUID.fromString(text)));
        } else {
            setValue(null);
        }
    }

    @Nonnull
    protected abstract T getId(UUID uuid);

    @Override
    public String getAsText() {
        AbstractUUIDBasedId value = (AbstractUUIDBasedId) getValue();

        // A null value becomes "", mirroring setAsText, where blank text becomes null.
        return (value != null) ? ((UUID) value.getId()).toString() : "";
    }

}
