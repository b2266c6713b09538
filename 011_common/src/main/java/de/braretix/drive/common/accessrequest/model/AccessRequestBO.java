/*
 * Immutable value that pairs a person with the item they request access to. The item identifier
 * passed to the constructor is what getShareId returns.
 */
package de.braretix.drive.common.accessrequest.model;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.util.AbstractImmutableEqualsObject;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class AccessRequestBO extends AbstractImmutableEqualsObject {

	private final PersonId _personId;

	private final ItemId _shareId;

	/**
	 * Both identifiers also go to the superclass constructor, in the same order as the fields the
	 * getters return.
	 */
	public AccessRequestBO(final PersonId personId, final ItemId itemId) {
		super(personId, itemId);
		_personId = personId;
		_shareId = itemId;
	}

	@Nonnull
	public PersonId getPersonId() {
		return _personId;
	}

	@Nonnull
	public ItemId getShareId() {
		return _shareId;
	}
}
