/*
 * Stores Role values and the StaticRole, ProfileRole, ItemRole and AllRole subtypes as strings in
 * MyBatis columns, using StringBasedTypeHandler as the action handler does.
 */
package de.braretix.drive.persistence.authorization;

import de.braretix.drive.common.authorization.model.AllRole;
import de.braretix.drive.common.authorization.model.ItemRole;
import de.braretix.drive.common.authorization.model.ProfileRole;
import de.braretix.drive.common.authorization.model.Role;
import de.braretix.drive.common.authorization.model.StaticRole;
import de.braretix.drive.mybatis.type.StringBasedTypeHandler;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.type.MappedTypes;

/**
 * Type handler to persist roles.
 */
@MappedTypes({ Role.class, StaticRole.class, ProfileRole.class, ItemRole.class, AllRole.class })
@ParametersAreNonnullByDefault
public class RoleTypeHandler extends StringBasedTypeHandler<Role> {
	public RoleTypeHandler() {
		// Role.getRoleString writes the column text and Role.valueOf parses it, so valueOf must
		// accept every string getRoleString produces.
		super(Role::valueOf, Role::getRoleString);
	}
}
