/*
 * Implements share subscriptions, the share and person pairs kept in share_subscription, by
 * delegating to ShareSubscriptionMapper. Calls with single ids go straight to the mapper. Calls
 * that take a set route it through DAOSupport.partition, which supplies the list the mapper's IN
 * clause needs.
 */
package de.braretix.drive.persistence.sharesubscription;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.mybatis.DAOSupport;

import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class ShareSubscriptionDAOImpl implements ShareSubscriptionDAO
{

    @Autowired
    public ShareSubscriptionDAOImpl(
            final ShareSubscriptionMapper mapper,
            final DAOSupport daoSupport) {
        _mapper = mapper;
        _daoSupport = daoSupport;
    }

    @Override
    public ImmutableSet<ItemId> subscriptions(final PersonId personId)
    {
        // ImmutableSet.copyOf drops repeated share ids from the mapper's list.
        return ImmutableSet.copyOf(_mapper.getSubscriptions(personId));
    }

    @Override
    public ItemId subscription(
            final PersonId personId,
            final ItemId shareId)
    {
        // Returns the share id itself when the person is subscribed and null when no row matches.
        return _mapper.getSubscription(personId, shareId);
    }

    @Override
    public void subscribe(
            final ItemId shareId,
            final PersonId personId)
    {
        _mapper.subscribe(shareId, personId);
    }

    @Override
    public void unsubscribe(
            final ItemId shareId,
            final Set<PersonId> personIds)
    {
        // The share id stays fixed while the person set passes through partition as the list
        // argument.
        _daoSupport.partition(personIds).noResult(persons -> _mapper.unsubscribe(shareId, persons));
    }
    
    @Override
    public void unsubscribePersonFromShares(
            final Set<ItemId> shareIds,
            final PersonId personId)
    {
        _daoSupport.partition(shareIds).noResult(shares -> _mapper.unsubscribePersonFromShares(shares, personId));
    }

    @Override
    public void unsubscribeAll(final ItemId shareId)
    {
        _mapper.unsubscribeAll(shareId);
    }

    @Override
    public void unsubscribeAll(final PersonId personId)
    {
        // The mapper uses a distinct method name here because MyBatis statement ids come from
        // method names and cannot be overloaded.
        _mapper.unsubscribeAllForUser(personId);
    }

    private final ShareSubscriptionMapper _mapper;

    private final DAOSupport _daoSupport;

}
