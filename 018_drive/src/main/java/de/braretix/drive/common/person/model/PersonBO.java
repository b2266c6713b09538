/*
 * Immutable snapshot of a person: id, email, full, first and last name, image URL, profile hash,
 * active, blocked and deleted flags, and an optional tenant. Nothing is checked or copied on
 * construction, so the non-null contract on the getters rests on callers. Two shared functions
 * turn a person into a name string: one returns the stored full name as is, the other builds a key
 * from first and last name.
 */
package de.braretix.drive.common.person.model;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import de.braretix.drive.common.NullPermeableFunction;
import de.braretix.drive.common.tenant.model.TenantId;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class PersonBO {

  /**
   * Returns the stored full name unchanged; null input is handled by NullPermeableFunction.
   */
  public static final Function<PersonBO, String> GET_FULLNAME =
      new NullPermeableFunction<PersonBO, String>() {

        @Override
        protected String applySafe(PersonBO input) {
          return input.getFullname();
        }
      };

  /**
   * Builds a name key from the separate name parts, never from the stored full name, with the
   * first name first. It handles a null person as well as null parts.
   */
  public static final Function<PersonBO, String> SORT_NAME =
      new Function<PersonBO, String>() {

        @Override
        public String apply(PersonBO input) {
          if (input == null) {
            return "";
          } else {

            // Null parts become empty and surrounding spaces are trimmed before the checks below,
            // so a name made only of spaces counts as missing.
            String lastname = Strings.nullToEmpty(input.getLastname()).trim();
            String firstname = Strings.nullToEmpty(input.getFirstname()).trim();
            // Example: first " Ann ", last null gives "Ann"; first "Ann", last "Doe" gives "Ann
            // Doe"; both blank gives "".
            if (lastname.isEmpty()) {
              return firstname;
            }
            if (firstname.isEmpty()) {
              return lastname;
            }
            return firstname + " " + lastname;
          }
        }
      };

  private final PersonId _id;
  private final String _email;
  private final String _fullname;
  private final String _firstname;
  private final String _lastname;
  private final String _imageUrl;
  private final String _profileHash;
  private final boolean _active;
  private final boolean _blocked;
  private final boolean _deleted;
  private final TenantId _tenantId;

  /**
   * Callers must pass non-null values for every argument except tenantId, because the getters
   * declare them non-null and nothing here checks.
   */
  public PersonBO(PersonId id,
                  String email,
                  String fullname,
                  String firstname,
                  String lastname,
                  String imageUrl,
                  String profileHash,
                  boolean active,
                  boolean blocked,
                  boolean deleted,
                  @Nullable TenantId tenantId) {

    _id = id;
    _email = email;
    _fullname = fullname;
    _firstname = firstname;
    _lastname = lastname;
    _imageUrl = imageUrl;
    _profileHash = profileHash;
    _active = active;
    _blocked = blocked;
    _deleted = deleted;
    _tenantId = tenantId;
  }

  @Nonnull
  public PersonId getId() {
    return _id;
  }

  @Nonnull
  public String getEmail() {
    return _email;
  }

  @Nonnull
  public String getFullname() {
    return _fullname;
  }

  @Nonnull
  public String getFirstname() {
    return _firstname;
  }

  @Nonnull
  public String getLastname() {
    return _lastname;
  }

  @Nonnull
  public String getImageUrl() {
    return _imageUrl;
  }

  @Nonnull
  public String getProfileHash() {
    return _profileHash;
  }

  public boolean isActive() {
    return _active;
  }

  public boolean isBlocked() {
    return _blocked;
  }

  public boolean isDeleted() {
    return _deleted;
  }

  /**
   * Null when the person was constructed without a tenant.
   */
  @CheckForNull
  public TenantId getTenantId() {
    return _tenantId;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("id", _id)
                      .add("email", _email)
                      .add("fullname", _fullname)
                      .add("firstname", _firstname)
                      .add("lastname", _lastname)
                      .add("imageUrl", _imageUrl)
                      .add("profileHash", _profileHash)
                      .add("active", _active)
                      .add("blocked", _blocked)
                      .add("tenantId", _tenantId)
                      .toString();
  }
}
