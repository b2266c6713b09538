/*
 * Describes one shared item for the REST layer: its id, its name and a list of permission entries,
 * each pairing a SharePermission level with the role it is granted to. The role is polymorphic, so
 * Jackson writes and reads a "type" property to tell a Person, UserGroup or Tenant apart. Every
 * such role exposes a role id string and whether it is the all-users group.
 */
package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.braretix.drive.common.item.model.ItemId;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ShareDetails
{
    private final ItemId _id;
    private final String _name;
    private final List<PermissionDetails> _permissions;


    public ShareDetails(final ItemId id, final String name, final List<PermissionDetails> permissions)
    {
        _id = id;
        _name = name;
        // The list is stored as passed in, without a copy, so the caller's list is the one
        // getPermissions returns.
        _permissions = permissions;
    }


    @Nonnull
    public ItemId getId()
    {
        return _id;
    }


    @Nonnull
    public String getName()
    {
        return _name;
    }


    @Nonnull
    public List<PermissionDetails> getPermissions()
    {
        return _permissions;
    }

    @ParametersAreNonnullByDefault
    public static class PermissionDetails
    {
        private final SharePermission _perms;
        private final ShareRoleDetails _role;


        public PermissionDetails(final SharePermission perms, final ShareRoleDetails role)
        {
            _perms = perms;
            _role = role;
        }


        @Nonnull
        public SharePermission getPerms()
        {
            return _perms;
        }


        @Nonnull
        public ShareRoleDetails getRole()
        {
            return _role;
        }
    }

    @ParametersAreNonnullByDefault
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
    @JsonSubTypes({
        @JsonSubTypes.Type(value = Person.class, name = "PROFILE"),
        @JsonSubTypes.Type(value = UserGroup.class, name = "USER_GROUP"),
        @JsonSubTypes.Type(value = Tenant.class, name = "TENANT")
    })
    public interface ShareRoleDetails
    {
        @Nonnull
        String getRoleId();


        boolean isAllUsersGroup();
    }
}
