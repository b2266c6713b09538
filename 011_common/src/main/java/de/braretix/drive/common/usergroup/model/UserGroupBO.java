package de.braretix.drive.common.usergroup.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class UserGroupBO {

	private final UserGroupId _id;

	private final String _name;

	public UserGroupBO(final UserGroupId id, final String name) {
		_id = id;
		_name = name;
	}

	@Nonnull
	public UserGroupId getId() {
		return _id;
	}

	@Nonnull
	public String getName() {
		return _name;
	}

}
