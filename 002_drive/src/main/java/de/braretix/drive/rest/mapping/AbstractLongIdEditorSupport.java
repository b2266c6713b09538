/*
 * Base property editor for long-based ids. setAsText parses the text with Long.parseLong and wraps
 * it through the subclass's getId, and getAsText prints the id back as decimal text.
 */
package de.braretix.drive.rest.mapping;

import de.braretix.drive.common.model.LongId;

import java.beans.PropertyEditorSupport;

public abstract class AbstractLongIdEditorSupport<T extends LongId> extends PropertyEditorSupport {

    @Override
    public String getAsText() {
        return Long.toString(((LongId) getValue()).getId());
    }

    @Override
    public void setAsText(final String text) throws NumberFormatException {
        long id = Long.parseLong(text);
        setValue(getId(id));
    }

    protected abstract T getId(long id);
}
