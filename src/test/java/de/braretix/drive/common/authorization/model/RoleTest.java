/*
 * Checks that `Role.valueOf` parses each kind of role string into its role class: the ALL
 * singleton, static roles, PROFILE with a person id, USER_GROUP, TENANT, and item roles. Each
 * parsed role keeps its original string and is equal to, and has the same hash as, another parse
 * of the same string. The tests also cover the default visitor and the round trip of actions
 * through their strings.
 */
package de.braretix.drive.common.authorization.model;

import static org.assertj.core.api.Assertions.assertThat;

import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.person.model.PersonId;

import org.junit.jupiter.api.Test;

class RoleTest {

  /**
   * Both constants use the same UUID, so only the prefix before the comma decides between group
   * and tenant.
   */
  private static final String GROUP = "USER_GROUP,194ffa89-72f3-4dee-b894-f84657261b62";
  private static final String TENANT = "TENANT,194ffa89-72f3-4dee-b894-f84657261b62";

  @Test
  void roleStringsParseToTheirKind() {
    assertThat(Role.valueOf("ALL")).isSameAs(AllRole.INSTANCE);
    assertThat(Role.valueOf("DOCUMENT_OWNER")).isInstanceOf(StaticRole.class).isEqualTo(StaticRole.DOCUMENT_OWNER);
    assertThat(Role.valueOf("PROFILE,42")).isInstanceOfSatisfying(ProfileRole.class,
        r -> assertThat(r.getPersonId()).isEqualTo(new PersonId(42)));
    assertThat(Role.valueOf(GROUP)).isInstanceOf(UserGroupRole.class);
    assertThat(Role.valueOf(TENANT)).isInstanceOf(TenantRole.class);
    assertThat(Role.valueOf("MEMBER@CHAT,1")).isInstanceOf(ItemRole.class);
    // `isStatic` is true for a static role and false for a role carrying a person id.
    assertThat(Role.valueOf("DOCUMENT_OWNER").isStatic()).isTrue();
    assertThat(Role.valueOf("PROFILE,42").isStatic()).isFalse();
  }

  @Test
  void rolesKeepTheirStringAndEqualByIt() {
    // For each kind, the string survives parsing and two separate parses are equal with equal hash
    // codes.
    for (String s : new String[] { "ALL", "PROFILE,42", GROUP, TENANT, "MEMBER@CHAT,1" }) {
      assertThat(Role.valueOf(s).getRoleString()).isEqualTo(s);
      assertThat(Role.valueOf(s)).isEqualTo(Role.valueOf(s)).hasSameHashCodeAs(Role.valueOf(s));
    }
    // Building a profile role from a person id gives the same role as parsing "PROFILE,42".
    assertThat(ProfileRole.valueOf(new PersonId(42))).isEqualTo(Role.valueOf("PROFILE,42"));
    // Converting a user group role to a permission role keeps the original string.
    assertThat(((UserGroupRole) Role.valueOf(GROUP)).asPermissionRole().asString()).isEqualTo(GROUP);
    assertThat(((TenantRole) Role.valueOf(TENANT)).asPermissionRole().isTenantRole()).isTrue();
  }

  @Test
  void defaultVisitorSeesTenantRoles() {
    // A lambda works here because DefaultVisitor has one abstract method. The tenant role falls
    // through to it.
    final Role.DefaultVisitor<String> visitor = role -> "default";
    assertThat(Role.valueOf(TENANT).accept(visitor)).isEqualTo("default");
  }

  @Test
  void actionsRoundTripThroughTheirString() {
    final SubtypeAction subtype = new SubtypeAction(ItemType.CHAT, StaticAction.DOCUMENT_READ);
    // A subtype action prints as the item type key, a slash, then the static action.
    assertThat(subtype.toString()).isEqualTo("CHAT/DOCUMENT_READ");
    assertThat(Action.fromString(subtype.toString())).isEqualTo(subtype);
    assertThat(Action.fromString("DOCUMENT_READ_PRIVATE")).isSameAs(StaticAction.DOCUMENT_READ_PRIVATE);
    // MANAGE and SHARE_MANAGE are the same instance, so code comparing actions by identity treats
    // them as one.
    assertThat(StaticAction.MANAGE).isSameAs(StaticAction.SHARE_MANAGE);
  }
}
