/*
 * Reads person rows by id and writes a person by ensuring its row exists and then overwriting all
 * of its columns. All database access goes through PersonMapper, and DAOSupport handles the id-set
 * query.
 */
package de.braretix.drive.persistence.person;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.person.model.PersonBO;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.mybatis.DAOSupport;

import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@ParametersAreNonnullByDefault
public class PersonDAOImpl implements PersonDAO {

  private final PersonMapper _personMapper;
  private final DAOSupport _daoSupport;

  @Autowired
  public PersonDAOImpl(final PersonMapper personMapper, final DAOSupport daoSupport) {
    _personMapper = personMapper;
    _daoSupport = daoSupport;
  }

  /**
   * Each result is keyed by PersonBO::getId. Ids that have no person row are missing from the map.
   */
  @Override
  public ImmutableMap<PersonId, PersonBO> getPersons(final Set<PersonId> personsIds) {
    return _daoSupport.partition(personsIds)
        .index(PersonBO::getId)
        .asMap()
        .query(_personMapper::getPersons);
  }

  @Override
  public void insertOrUpdate(final PersonCreateModel personCreateModel) {
    // The conditional insert must come before the update, because updatePerson on an id without a
    // row changes nothing.
    _personMapper.insertPerson(personCreateModel._id);
    _personMapper.updatePerson(personCreateModel);
  }
}
