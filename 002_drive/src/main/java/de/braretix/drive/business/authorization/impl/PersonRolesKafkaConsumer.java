/*
 * Reads person-role records from a Kafka topic and applies grants and revocations to the stored
 * roles. Each record key names a person and a role, parsed by PersonRoleTuple.parse, and its value
 * decides between grant and revoke. process folds a batch into two multimaps, writes them through
 * the DAO and then posts a PersonRolesChangedEvent carrying both, so listeners see the net changes
 * of the batch.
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
import de.braretix.drive.common.util.AbstractImmutableEqualsObject;
import de.braretix.drive.persistence.authorization.PersonRoleDAO;
import de.braretix.drive.persistence.transaction.TransactionSupport;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class PersonRolesKafkaConsumer extends AbstractKafkaConsumer<String, String> {
	static final String TOPIC_NAME = "just.roles";

	private final PersonRoleDAO _personRoleDAO;
	private final EventBus _eventBus;

	@Autowired
	public PersonRolesKafkaConsumer(final KafkaConfigurationProvider kafkaConfigurationProvider,
			final TransactionSupport transactionSupport,
			final PersonRoleDAO personRoleDAO,
			final EventBus eventBus) {
		// The consumer comes from the configuration provider under the name
		// "just.drive.PersonRolesConsumer".
		this(kafkaConfigurationProvider.stringConsumer("just.drive.PersonRolesConsumer"),
				transactionSupport, personRoleDAO, eventBus);
	}

	@VisibleForTesting
	PersonRolesKafkaConsumer(@Nullable final Consumer<String, String> consumer,
			final TransactionSupport transactionSupport,
			final PersonRoleDAO personRoleDAO,
			final EventBus eventBus) {
		super(consumer, transactionSupport, TOPIC_NAME);

		_personRoleDAO = personRoleDAO;
		_eventBus = eventBus;
	}

	@ParametersAreNonnullByDefault
	@VisibleForTesting
	static class PersonRoleTuple extends AbstractImmutableEqualsObject {
		private final PersonId _person;
		private final Role _role;

		PersonRoleTuple(final PersonId person, final Role role) {
			super(person, role);

			_person = person;
			_role = role;
		}

		/**
		 * Parses keys of the form "personId@ROLE", splitting at the first '@'; "42@R" gives person
		 * 42 with Role R when R names a Role constant. Returns null for a null key, no '@', an
		 * empty side, a person part that is not a long, or an unknown role, so "1@A@B" fails
		 * because "A@B" is no role name.
		 */
		@CheckForNull
		static PersonRoleTuple parse(@Nullable final String key) {
			if (key == null) {
				return null;
			}

			final int at = key.indexOf('@');
			if (at < 0) {
				return null;
			}

			final String personSubstring = key.substring(0, at);
			final String roleSubstring = key.substring(at + 1);

			if (roleSubstring.isEmpty() || personSubstring.isEmpty()) {
				return null;
			}

			long personId;
			try {
				personId = Long.parseLong(personSubstring);
			} catch (final NumberFormatException e) {
				return null;
			}

			final Role role;
			try {
				role = Role.valueOf(roleSubstring);
			} catch (final IllegalArgumentException e) {
				return null;
			}

			return new PersonRoleTuple(new PersonId(personId), role);
		}
	}

	@Override
	protected void process(final ConsumerRecords<String, String> records,
			final java.util.function.Consumer<Runnable> afterCommitCallbackConsumer) {
		final HashMultimap<PersonId, Role> rolesToAdd = HashMultimap.create();
		final HashMultimap<PersonId, Role> rolesToRemove = HashMultimap.create();

		for (final ConsumerRecord<String, String> record : records) {
			final PersonRoleTuple key = PersonRoleTuple.parse(record.key());
			if (key == null) {
				continue;
			}

			// Only the exact value "t" grants; any other value, null included, revokes. Each
			// branch clears the pair from the opposite map, so the last record for a person and
			// role decides: "t" then "f" leaves only a removal.
			if ("t".equals(record.value())) {
				rolesToAdd.put(key._person, key._role);
				rolesToRemove.remove(key._person, key._role);
			} else {
				rolesToAdd.remove(key._person, key._role);
				rolesToRemove.put(key._person, key._role);
			}
		}

		final ImmutableSetMultimap<PersonId, Role> add = ImmutableSetMultimap.copyOf(rolesToAdd);
		final ImmutableSetMultimap<PersonId, Role> remove = ImmutableSetMultimap.copyOf(rolesToRemove);

		// A batch with no parseable keys writes nothing and posts no event.
		if (add.isEmpty() && remove.isEmpty()) {
			return;
		}

		if (!add.isEmpty()) {
			_personRoleDAO.addRoles(add);
		}

		if (!remove.isEmpty()) {
			_personRoleDAO.removeRoles(remove);
		}

		// The event is posted after both DAO calls and carries the same immutable maps that were
		// written.
		_eventBus.post(new PersonRolesChangedEvent(add, remove));
	}
}
