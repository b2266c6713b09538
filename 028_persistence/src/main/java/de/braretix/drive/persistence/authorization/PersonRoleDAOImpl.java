/*
 * Grants, revokes and checks roles of persons through PersonRoleMapper. Grants run one insert per
 * person–role pair and carry the role's isStatic() flag into its own column. Revokes and lookups
 * hand the pairs or roles to DAOSupport.partition, which calls the mapper with lists of them.
 */
package de.braretix.drive.persistence.authorization;

import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.SetMultimap;

import de.braretix.drive.common.authorization.model.Role;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.toolbox.mybatis.DAOSupport;

import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@ParametersAreNonnullByDefault
public class PersonRoleDAOImpl implements PersonRoleDAO
{
  private final PersonRoleMapper _personRoleMapper;

  private final DAOSupport _daoSupport;

  @Autowired
  public PersonRoleDAOImpl(PersonRoleMapper personRoleMapper, DAOSupport daoSupport)
  {
    _personRoleMapper = personRoleMapper;
    _daoSupport = daoSupport;
  }

  @Override
  public void addRoles(SetMultimap<PersonId, Role> roles)
  {
    roles.forEach((personId, role) ->
                  {
                    // The insert skips a pair that is already stored, so granting an existing role
                    // does not rewrite its static flag.
                    _personRoleMapper.insert(personId, role, role.isStatic());
                  });
  }

  @Override
  public void removeRoles(SetMultimap<PersonId, Role> roles)
  {
    _daoSupport.partition(roles.entries()).noResult(_personRoleMapper::delete);
  }

  @Override
  public ImmutableSetMultimap<PersonId, Role> hasRoles(SetMultimap<PersonId, Role> rolesToCheck)
  {
    // Only checked pairs present in the table come back, so an empty result means none of them is
    // granted.
    return _daoSupport.partition(rolesToCheck.entries()).asSetMultimap(_personRoleMapper::hasRoles);
  }

  @Override
  public ImmutableSetMultimap<Role, PersonId> getPersonWithRoles(Set<? extends Role> roles)
  {
    return _daoSupport.partition(roles).asSetMultimap(_personRoleMapper::getPersonWithRoles);
  }
}
