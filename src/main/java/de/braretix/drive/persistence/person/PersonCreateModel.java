/*
 * Builder-style holder for one person's data, passed to insertOrUpdate. The id is fixed at
 * construction, and every setter returns this so calls can be chained. There are no getters: the
 * mapper reads the fields by name. Strings and the tenant that are never set stay null, and the
 * three flags stay false.
 */
package de.braretix.drive.persistence.person;

import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;

/**
 * Data of a person to store; the mapper reads the fields.
 */
public class PersonCreateModel {

	/**
	 * Final, so the id cannot change after construction. It is package-private rather than
	 * private, so code in this package can read it directly.
	 */
	final PersonId _id;
	private String _email;
	private String _firstname;
	private String _lastname;
	private String _fullname;
	private String _imageUrl;
	private String _profileHash;
	private boolean _active;
	private boolean _blocked;
	private boolean _deleted;
	private TenantId _tenantId;

	public PersonCreateModel(final PersonId id) {
		_id = id;
	}

	public PersonCreateModel setEmail(final String email) {
		_email = email;
		return this;
	}

	public PersonCreateModel setFirstname(final String firstname) {
		_firstname = firstname;
		return this;
	}

	public PersonCreateModel setLastname(final String lastname) {
		_lastname = lastname;
		return this;
	}

	public PersonCreateModel setFullname(final String fullname) {
		_fullname = fullname;
		return this;
	}

	public PersonCreateModel setImageUrl(final String imageUrl) {
		_imageUrl = imageUrl;
		return this;
	}

	public PersonCreateModel setProfileHash(final String profileHash) {
		_profileHash = profileHash;
		return this;
	}

	public PersonCreateModel setActive(final boolean active) {
		_active = active;
		return this;
	}

	public PersonCreateModel setBlocked(final boolean blocked) {
		_blocked = blocked;
		return this;
	}

	public PersonCreateModel setDeleted(final boolean deleted) {
		_deleted = deleted;
		return this;
	}

	public PersonCreateModel setTenantId(final TenantId tenantId) {
		_tenantId = tenantId;
		return this;
	}
}
