package de.braretix.drive.persistence.sharepermission;

import de.braretix.permission.client.model.Role;
import de.braretix.toolbox.mybatis.type.StringBasedTypeHandler;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.type.MappedTypes;

/**
 * TypeHandler that converts a {@link Role} object to an serialized form.<br>
 */
@MappedTypes(Role.class)
@ParametersAreNonnullByDefault
public class PermissionRoleTypeHandler extends StringBasedTypeHandler<Role>
{
    public PermissionRoleTypeHandler()
    {
        // Role is stored as its string form: Role::create rebuilds it from the column value and
        // Role::asString produces the value written.
        super(Role::create, Role::asString);
    }
}
