/*
 * Keeps the conversation_visibility table, which records which persons can see which conversation
 * items, through ChatVisibilityMapper. Writes issue one statement per item–person pair. Lookups
 * hand the pairs or ids to DAOSupport.partition and collect the rows the mapper streams into an
 * immutable multimap of item to person.
 */
package de.braretix.drive.persistence.authorization;

import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.SetMultimap;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.mybatis.DAOSupport;

import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@ParametersAreNonnullByDefault
public class ChatVisibilityDAOImpl implements ChatVisibilityDAO
{
  private final DAOSupport _daoSupport;

  private final ChatVisibilityMapper _chatVisibilityMapper;

  @Autowired
  public ChatVisibilityDAOImpl(DAOSupport daoSupport, ChatVisibilityMapper chatVisibilityMapper)
  {
    _daoSupport = daoSupport;
    _chatVisibilityMapper = chatVisibilityMapper;
  }

  @Override
  public void addVisibilities(SetMultimap<ItemId, PersonId> visibilities)
  {
    // Multimap.forEach visits every key–value pair, so the mapper runs one guarded insert per pair
    // and leaves pairs that are already stored as they are.
    visibilities.forEach(_chatVisibilityMapper::insertVisibility);
  }

  @Override
  public void removeVisibilities(SetMultimap<ItemId, PersonId> visibilities)
  {
    visibilities.entries().forEach(v -> _chatVisibilityMapper.removeVisibility(v.getKey(), v.getValue()));
  }

  @Override
  public ImmutableSetMultimap<ItemId, PersonId> isVisible(SetMultimap<ItemId, PersonId> checkVisibilities)
  {
    // Only requested pairs that exist in the table come back. For example, asking for {A→p1, A→p2}
    // when only A→p1 is stored yields {A→p1}.
    return _daoSupport.partition(checkVisibilities.entries()).asSetMultimap(_chatVisibilityMapper::isVisible);
  }

  @Override
  public ImmutableSetMultimap<ItemId, PersonId> getConversationVisibilities(Set<ItemId> conversations)
  {
    return _daoSupport.partition(conversations).asSetMultimap(_chatVisibilityMapper::getConversationVisibilities);
  }
}
