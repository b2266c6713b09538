/*
 * Describes one share for the client: the shared item's id and name plus a list of permission
 * entries, each pairing a SharePermission with the role holder that receives it. Role holders are
 * polymorphic ShareRoleDetails values written and read through Jackson type names.
 */
package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.braretix.drive.common.item.model.ItemId;

import java.util.List;

public class ShareDetails {

  public static class PermissionDetails {

    private final SharePermission _perms;

    private final ShareRoleDetails _role;

    public PermissionDetails(final SharePermission perms, final ShareRoleDetails role) {
      _perms = perms;
      _role = role;
    }

    public SharePermission getPerms() {
      return _perms;
    }

    public ShareRoleDetails getRole() {
      return _role;
    }

  }

  /**
   * Jackson adds a "type" property to each role, for example "type":"USER_GROUP", and reads that
   * property back to pick the class: PROFILE gives Person, USER_GROUP gives UserGroup, TENANT
   * gives Tenant.
   */
  @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
  @JsonSubTypes({
      @JsonSubTypes.Type(value = Person.class, name = "PROFILE"),
      @JsonSubTypes.Type(value = UserGroup.class, name = "USER_GROUP"),
      @JsonSubTypes.Type(value = Tenant.class, name = "TENANT")
  })
  public interface ShareRoleDetails {

    String getRoleId();

    // Tenant always answers false, while UserGroup returns the flag it was built with.
    boolean isAllUsersGroup();

  }

  private final ItemId _id;
  private final String _name;
  private final List<PermissionDetails> _permissions;

  public ShareDetails(final ItemId id, final String name, final List<PermissionDetails> permissions) {
    _id = id;
    _name = name;
    _permissions = permissions;
  }

  public ItemId getId() {
    return _id;
  }

  public String getName() {
    return _name;
  }

  public List<PermissionDetails> getPermissions() {
    return _permissions;
  }

}
