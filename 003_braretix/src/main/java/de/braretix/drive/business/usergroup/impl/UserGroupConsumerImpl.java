/*
 * Keeps local user groups in step with a Kafka topic of user group records. Each record's key
 * names the group. A null value deletes the group, while a JSON value is read for its name,
 * all-users flag and tenant, then saved through UserGroupModificationService. Records whose key
 * yields no id are skipped without a log entry, and records lacking a tenant or a usable name are
 * skipped with a warning.
 */
package de.braretix.drive.business.usergroup.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.annotations.VisibleForTesting;

import de.braretix.drive.business.kafka.AbstractKafkaConsumer;
import de.braretix.drive.business.kafka.KafkaConfigurationProvider;
import de.braretix.drive.business.usergroup.UserGroupModificationService;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.common.usergroup.model.UserGroupId;
import de.braretix.drive.persistence.transaction.TransactionSupport;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserGroupConsumerImpl extends AbstractKafkaConsumer<String, String> {

    /**
     * A single space stands in for the name of an all-users group that arrives without one, so
     * such groups are still saved.
     */
    private static final String ALL_USERS_GROUP_PLACEHOLDER = " ";

    private static final Logger LOG = LoggerFactory.getLogger(UserGroupConsumerImpl.class);

    private static final String TOPIC = "just.people.userGroup";

    private final UserGroupModificationService _userGroupModificationService;

    /**
     * Default constructor.
     */
    @Autowired
    public UserGroupConsumerImpl(final KafkaConfigurationProvider kafkaConfigurationProvider,
            final TransactionSupport transactionSupport,
            final UserGroupModificationService userGroupModificationService) {
        this(kafkaConfigurationProvider.stringConsumer("just.drive.UserGroupConsumerV2"), transactionSupport,
                userGroupModificationService);
    }

    /**
     * Additional constructor for tests.
     */
    @VisibleForTesting
    UserGroupConsumerImpl(final @Nullable Consumer<String, String> consumer, final TransactionSupport transactionSupport,
            final UserGroupModificationService userGroupModificationService) {
        // The consumer is passed straight to the superclass and may be null here, so tests can
        // supply their own or none at all.
        super(consumer, transactionSupport, TOPIC);
        _userGroupModificationService = userGroupModificationService;
    }

    @Override
    protected void process(final ConsumerRecords<String, String> records,
            final java.util.function.Consumer<Runnable> afterCommitCallbackConsumer) {
        // Each record in the batch is handled independently, in the iteration order of the
        // records.
        records.forEach(r -> processRecord(r.key(), r.value()));
    }

    @VisibleForTesting
    void processRecord(final @Nullable String key, final @Nullable String value) {
        // The "USER_GROUP," prefix is removed only when the key starts with it. A null key, or one
        // that UserGroupId.parse rejects, skips the record silently.
        Optional.ofNullable(key) //
                .map(k -> StringUtils.removeStart(k, "USER_GROUP,")) //
                .flatMap(UserGroupId::parse) //
                .ifPresent(id -> {
                    // A null value, with a parsable key, is treated as a delete for that id.
                    if (value == null) {
                        _userGroupModificationService.deleteUserGroup(id);
                    } else {
                        final JsonNode json = parseJson(value);
                        String name = parseString(json, "name").or("").trim();
                        boolean isAllUsersGroup = parseBoolean(json, "isAllTenantUsersGroup", false);
                        Optional<TenantId> tenantId = parseTenantId(json);
                        // Example: name "" with the flag true becomes the placeholder and passes.
                        // Name "" with the flag false, or any record without a tenant id, is
                        // warned about and dropped. Name " Team " is saved as "Team".
                        boolean looksLikeAllUsersGroup = name.isBlank() && isAllUsersGroup;
                        if (looksLikeAllUsersGroup) {
                            name = ALL_USERS_GROUP_PLACEHOLDER;
                        }
                        // The placeholder is itself blank, so the looksLikeAllUsersGroup check is
                        // what lets it through. The return here leaves only the lambda for this
                        // record, not the batch.
                        if (tenantId.isEmpty() || (name.isBlank() && !looksLikeAllUsersGroup)) {
                            LOG.warn(
                                    "Could not parse user group from Kafka topic. " //
                                            + "Name is blank and it's not a 'all users' group; or tenant id is missing." //
                            );
                            return;
                        }
                        // isAllUsersGroup is passed as received, so a named group flagged as
                        // all-users keeps its real name rather than the placeholder.
                        _userGroupModificationService.saveUserGroup(id, name, tenantId.get(), isAllUsersGroup);
                    }
                });
    }
}
