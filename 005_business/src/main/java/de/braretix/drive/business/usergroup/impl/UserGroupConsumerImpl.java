/*
 * Consumes user group events from a Kafka topic and mirrors them into local storage through
 * UserGroupModificationService. Each polled record goes through processRecord: its key gives the
 * group id, and its value chooses the action. A null value deletes the group, and a JSON value
 * with a non-blank name saves that name. Records whose key is null or does not parse to an id are
 * skipped.
 */
package de.braretix.drive.business.usergroup.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.annotations.VisibleForTesting;

import de.braretix.drive.business.kafka.AbstractKafkaConsumer;
import de.braretix.drive.business.kafka.KafkaConfigurationProvider;
import de.braretix.drive.business.usergroup.UserGroupModificationService;
import de.braretix.drive.common.usergroup.model.UserGroupId;
import de.braretix.drive.persistence.transaction.TransactionSupport;

import java.util.Optional;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Consumer on user group events, in order to sync the names of the user groups with their local representations.
 */
@Service
@ParametersAreNonnullByDefault
public class UserGroupConsumerImpl extends AbstractKafkaConsumer<String, String> {
    private static final String TOPIC = "just.people.groups";
    private final UserGroupModificationService _userGroupModificationService;

    @Autowired
    public UserGroupConsumerImpl(KafkaConfigurationProvider kafkaConfigurationProvider,
                                 TransactionSupport transactionSupport,
                                 UserGroupModificationService userGroupModificationService) {
        // The production constructor gets a string-keyed consumer from the configuration provider,
        // passing this class's consumer name, and delegates to the package-visible constructor.
        this(kafkaConfigurationProvider.stringConsumer("just.drive.UserGroupConsumer"), transactionSupport, userGroupModificationService);
    }

    @VisibleForTesting
    UserGroupConsumerImpl(@Nullable Consumer<String, String> consumer,
                          TransactionSupport transactionSupport,
                          UserGroupModificationService userGroupModificationService) {
        // The topic name is handed to the base class, which owns subscribing and polling.
        super(consumer, transactionSupport, TOPIC);
        _userGroupModificationService = userGroupModificationService;
    }

    @Override
    protected void process(ConsumerRecords<String, String> records, java.util.function.Consumer<Runnable> afterCommitCallbackConsumer) {
        // Records are handled one by one in poll order, so a later event for the same key
        // overrides an earlier one.
        records.forEach(r -> processRecord(r.key(), r.value()));
    }

    @VisibleForTesting
    void processRecord(@Nullable String key,
                       @Nullable String value) {
        // A key such as "USER_GROUP,abc" becomes "abc" before parsing. A key without that prefix
        // is parsed unchanged, and an empty parse result drops the record.
        Optional.ofNullable(key)
                .map(k -> StringUtils.removeStart(k, "USER_GROUP,"))
                .flatMap(UserGroupId::parse)
                .ifPresent(id -> {
                    // A null value (tombstone) means the group is gone upstream.
                    if (value == null) {
                        _userGroupModificationService.deleteUserGroup(id);
                    } else {
                        JsonNode json = parseJson(value);
                        // A missing name becomes "" and surrounding whitespace is stripped, so "
                        // Sales " saves as "Sales".
                        String name = parseString(json, "name").or("").trim();
                        // A blank name neither saves nor deletes, and any stored name is left as
                        // it was.
                        if (!name.isEmpty()) {
                            _userGroupModificationService.saveUserGroup(id, name);
                        }
                    }
                });
    }
}
