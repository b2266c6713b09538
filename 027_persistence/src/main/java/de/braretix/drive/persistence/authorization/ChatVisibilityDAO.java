/*
 * Declares storage of which persons may see which conversation items, with each pair held as an
 * item-to-person entry in a multimap. Pairs are added and removed in bulk, a set of pairs can be
 * tested, and all pairs for given conversations can be read.
 */
package de.braretix.drive.persistence.authorization;

import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.SetMultimap;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface ChatVisibilityDAO {

  void addVisibilities(SetMultimap<ItemId, PersonId> potentiallyNew);

  void removeVisibilities(SetMultimap<ItemId, PersonId> ofRemovedUsers);

  @Nonnull
  ImmutableSetMultimap<ItemId, PersonId> isVisible(SetMultimap<ItemId, PersonId> toTest);

  @Nonnull
  ImmutableSetMultimap<ItemId, PersonId> getConversationVisibilities(Set<ItemId> conversations);
}
