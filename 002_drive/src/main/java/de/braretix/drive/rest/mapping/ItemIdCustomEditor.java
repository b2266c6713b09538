/*
 * Property editor that builds an ItemId from request text and prints it back through getId. Blank
 * text sets the value to null.
 */
package de.braretix.drive.rest.mapping;

import de.braretix.drive.common.item.model.ItemId;

import java.beans.PropertyEditorSupport;

import org.springframework.util.StringUtils;

public class ItemIdCustomEditor extends PropertyEditorSupport {

    @Override
    public String getAsText() {
        return ((ItemId) getValue()).getId();
    }

    @Override
    public void setAsText(final String text) throws IllegalArgumentException {
        if (StringUtils.hasText(text)) {
            ItemId itemId;
            try {
                itemId = new ItemId(text);
            }
            catch (StringIndexOutOfBoundsException ex) {
                // The ItemId constructor signals malformed text with
                // StringIndexOutOfBoundsException. That exception is rethrown as an
                // IllegalArgumentException naming the rejected text, while any other exception
                // passes through unchanged.
                throw new IllegalArgumentException("'" + text + "' is not an ItemId");
            }
            setValue(itemId);
        }
        else {
            setValue(null);
        }
    }

}
