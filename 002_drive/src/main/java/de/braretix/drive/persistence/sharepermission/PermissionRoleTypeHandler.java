/*
 * MyBatis type handler registered for Role that passes Role::create and Role::asString to
 * StringBasedTypeHandler, so text columns such as role_name map to and from Role.
 */
package de.braretix.drive.persistence.sharepermission;

import de.braretix.drive.mybatis.type.StringBasedTypeHandler;
import de.braretix.permission.client.model.Role;

import org.apache.ibatis.type.MappedTypes;

@MappedTypes(Role.class)
public class PermissionRoleTypeHandler extends StringBasedTypeHandler<Role> {

    public PermissionRoleTypeHandler() {
        super(Role::create, Role::asString);
    }

}
