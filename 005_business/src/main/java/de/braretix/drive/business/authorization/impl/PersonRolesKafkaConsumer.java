/*
 * Consumes role records keyed "personId@role", where the value "t" grants the role and any other
 * value, null included, revokes it. Each batch is collapsed so that only the last record for a
 * person and role pair counts. The grants and revocations are then written through the DAO. An
 * event carrying both sets is posted, but only when at least one set is non-empty.
 */
package de.braretix.drive.business.authorization.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.eventbus.EventBus;

import de.braretix.drive.business.event.PersonRolesChangedEvent;
import de.braretix.drive.business.kafka.AbstractKafkaConsumer;
import de.braretix.drive.business.kafka.KafkaConfigurationProvider;
import de.braretix.drive.common.authorization.model.Role;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.authorization.PersonRoleDAO;
import de.braretix.drive.persistence.transaction.TransactionSupport;
import de.braretix.toolbox.model.AbstractImmutableEqualsObject;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A Consumer for the topic "just.roles"
 */
@Service
@ParametersAreNonnullByDefault
public class PersonRolesKafkaConsumer extends AbstractKafkaConsumer<String, String> {
    /**
     * Package-visible so tests can address the same topic.
     */
    static final String TOPIC_NAME = "just.roles";

    /**
     * Persists role grants and revocations per person.
     */
    private final PersonRoleDAO _personRoleDAO;

    /**
     * Receives one PersonRolesChangedEvent per batch that changed anything.
     */
    private final EventBus _eventBus;

    @Autowired
    public PersonRolesKafkaConsumer(KafkaConfigurationProvider kafkaConfigurationProvider,
            TransactionSupport transactionSupport, PersonRoleDAO personRoleDAO, EventBus eventBus) {
        this(kafkaConfigurationProvider.stringConsumer("just.drive.PersonRolesConsumer"),
                transactionSupport, personRoleDAO, eventBus);
    }

    @VisibleForTesting
    PersonRolesKafkaConsumer(@Nullable Consumer<String, String> consumer,
            TransactionSupport transactionSupport, PersonRoleDAO personRoleDAO, EventBus eventBus) {
        super(consumer, transactionSupport, TOPIC_NAME);
        _personRoleDAO = personRoleDAO;
        _eventBus = eventBus;
    }

    /**
     * Holds a parsed key. The superclass is given both fields, presumably so that equality covers
     * person and role together.
     */
    @ParametersAreNonnullByDefault
    @VisibleForTesting
    static class PersonRoleTuple extends AbstractImmutableEqualsObject {
        private final PersonId _person;
        private final Role _role;

        PersonRoleTuple(PersonId person, Role role) {
            super(person, role);
            _person = person;
            _role = role;
        }

        /**
         * Splits at the first '@', so "1@a@b" gives person 1 and role "a@b". Returns null for a
         * null key, a missing '@', an empty side or a person part that Long.parseLong rejects.
         * "42@R" becomes PersonId(42) with Role.valueOf("R"), and a leading sign such as "-5" is
         * accepted.
         */
        @CheckForNull
        static PersonRoleTuple parse(@Nullable String key) {
            if (key == null) {
                return null;
            }
            int at = key.indexOf('@');
            if (at < 0) {
                return null;
            }
            String personSubstring = key.substring(0, at);
            String roleSubstring = key.substring(at + 1);
            if (roleSubstring.isEmpty()) {
                return null;
            }
            if (personSubstring.isEmpty()) {
                return null;
            }
            final long personId;
            try {
                personId = Long.parseLong(personSubstring);
            } catch (@SuppressWarnings("squid:S1166") NumberFormatException e) {
                return null;
            }
            return new PersonRoleTuple(new PersonId(personId), Role.valueOf(roleSubstring));
        }

    }

    @Override
    protected void process(ConsumerRecords<String, String> records,
            java.util.function.Consumer<Runnable> afterCommitCallbackConsumer) {
        HashMultimap<PersonId, Role> rolesToAdd = HashMultimap.create();
        HashMultimap<PersonId, Role> rolesToRemove = HashMultimap.create();

        // Each pair is kept in at most one of the two multimaps, so the latest record wins. For
        // example, "t" then "f" for the same pair leaves it only in rolesToRemove. Records with
        // unparseable keys are skipped.
        for (ConsumerRecord<String, String> record : records) {// NOSONAR
            PersonRoleTuple key = PersonRoleTuple.parse(record.key());
            if (key != null) {
                if ("t".equals(record.value())) {
                    rolesToAdd.put(key._person, key._role);
                    rolesToRemove.remove(key._person, key._role);
                } else {
                    rolesToAdd.remove(key._person, key._role);
                    rolesToRemove.put(key._person, key._role);
                }
            }
        }

        // Immutable copies are what the DAO and the event receive.
        ImmutableSetMultimap<PersonId, Role> added = ImmutableSetMultimap.copyOf(rolesToAdd);
        ImmutableSetMultimap<PersonId, Role> removed = ImmutableSetMultimap.copyOf(rolesToRemove);

        // A batch with no parsable keys causes neither DAO calls nor an event.
        if (!added.isEmpty() || !removed.isEmpty()) {

            // Additions are written before removals, and each call is skipped when its set is
            // empty.
            if (!added.isEmpty()) {
                _personRoleDAO.addRoles(added);
            }
            if (!removed.isEmpty()) {
                _personRoleDAO.removeRoles(removed);
            }

            // Posted directly within process rather than through afterCommitCallbackConsumer.
            _eventBus.post(new PersonRolesChangedEvent(added, removed));
        }
    }
}
