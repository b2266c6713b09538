/*
 * Sends one record per topic through the KafkaTemplate to the consumers running in the test
 * server, then polls services and DAOs until the effect shows. Most tests use fresh random ids, so
 * records from other runs cannot satisfy a check. send blocks until the broker acknowledges the
 * record, and eventually retries the assertion for up to a minute because consumers handle records
 * asynchronously. Values are hand-written JSON or plain strings in the shape each consumer reads,
 * and keys carry the id the consumer acts on.
 */
package de.braretix.drive.business.kafka;

import static org.assertj.core.api.Assertions.assertThat;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.drive.DriveServerTest;
import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.change.ChangeService;
import de.braretix.drive.business.document.DocumentTreeModificationService;
import de.braretix.drive.business.file.FilePreviewService;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.item.ItemReadService;
import de.braretix.drive.business.item.ItemWriteService;
import de.braretix.drive.business.person.PersonService;
import de.braretix.drive.business.usergroup.UserGroupService;
import de.braretix.drive.common.authorization.model.Role;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileInfo;
import de.braretix.drive.common.file.model.FilePreviewStatus;
import de.braretix.drive.common.file.model.PreviewId;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.file.model.VirusScanStatus;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.common.usergroup.model.UserGroupId;
import de.braretix.drive.persistence.authorization.ChatVisibilityDAO;
import de.braretix.drive.persistence.authorization.ItemActionDAO;
import de.braretix.drive.persistence.authorization.PersonRoleDAO;
import de.braretix.drive.persistence.document.DocumentDAO;
import de.braretix.drive.persistence.file.FileVersionPreviewCreateModel;
import de.braretix.drive.persistence.file.FileVersionPreviewDAO;
import de.braretix.drive.persistence.file.VirusScanDAO;
import de.braretix.drive.persistence.item.ItemCreateModel;

import java.time.Duration;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.awaitility.Awaitility;
import org.awaitility.core.ThrowingRunnable;
import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.core.KafkaTemplate;

/** Each consumer of the started server handles a record of the shape its producer sends. */
@ExtendWith(OutputCaptureExtension.class)
class KafkaConsumersTest extends DriveServerTest {

    /**
     * Creator of the changes and files in the tests that build a tree.
     */
    private static final PersonId OWNER = new PersonId(42);
    /**
     * One random tenant for all tests, created when the class is loaded.
     */
    private static final TenantId TENANT = new TenantId(UUID.randomUUID());

    @Autowired
    private KafkaTemplate<String, String> _kafka;
    @Autowired
    private ItemWriteService _itemWriteService;
    @Autowired
    private ItemReadService _itemReadService;
    @Autowired
    private ChangeModificationService _changeModificationService;
    @Autowired
    private ChangeService _changeService;
    @Autowired
    private FolderService _folderService;
    @Autowired
    private JdbcTemplate _jdbc;

    private void send(final String topic, final String key, final @Nullable String value) {
        // join waits for the send result, so the record is on the broker before polling starts. A
        // null value goes out as a tombstone.
        _kafka.send(topic, key, value).join();
    }

    private static void eventually(final ThrowingRunnable check) {
        // ignoreExceptions makes a check that throws before the record is handled, such as a call
        // on a missing map entry, count as one more failed attempt instead of ending the test.
        Awaitility.await().atMost(Duration.ofMinutes(1)).ignoreExceptions().untilAsserted(check);
    }

    private ItemId item(final ItemId id) {
        // Creates the item row if it is missing and returns the same id, so consumers that act on
        // an existing item find one.
        _itemWriteService.createIfNotExists(new ItemCreateModel(id, "item", TENANT));
        return id;
    }

    private static ItemId share() {
        return new ItemId(ItemType.SHARE, UUID.randomUUID());
    }

    private static long randomId() {
        // Draws from one million up to Long.MAX_VALUE exclusive, so repeated runs are unlikely to
        // reuse a person or conversation id.
        return ThreadLocalRandom.current().nextLong(1_000_000, Long.MAX_VALUE);
    }

    private boolean exists(final ItemId id) {
        // Used as the existence test after the migrations, expecting getItems to have no entry for
        // an unknown id.
        return _itemReadService.getItems(ImmutableSet.of(id)).containsKey(id);
    }

    @Test
    void persons(@Autowired final PersonService persons) {
        final PersonId person = new PersonId(randomId());
        // The person id is both the key and the id field, and tenantId holds the tenant's
        // permission-role string.
        send("just.persons", String.valueOf(person.getId()), "{\"id\":\"" + person.getId()
                + "\",\"email\":\"ann@example.org\",\"fullName\":\"Ann Example\",\"firstName\":\"Ann\",\"lastName\":"
                + "\"Example\",\"imageUrl\":\"\",\"profileHash\":\"1\",\"active\":true,\"blocked\":false,"
                + "\"deleted\":false,\"tenantId\":\"" + TENANT.asPermissionRole().asString() + "\"}");
        eventually(() -> assertThat(persons.getPersonsByIds(ImmutableSet.of(person)).get(person).getFullname())
                .isEqualTo("Ann Example"));
    }

    @Test
    void conversionStatus(@Autowired final FileVersionPreviewDAO previews, @Autowired final FilePreviewService service) {
        final PreviewId preview = PreviewId.random();
        // The preview is stored as QUEUED first, so the PRESENT status sent in the record is a
        // visible change.
        previews.create(new FileVersionPreviewCreateModel(new StorageId(UUID.randomUUID() + ".txt"), preview,
                FilePreviewStatus.QUEUED));
        send("just.documents.conversion.status", preview.getId(),
                "{\"id\":\"" + preview.getId() + "\",\"taskStatus\":\"PRESENT\"}");
        eventually(() -> assertThat(service.getPreviewInfosByPreviewId(ImmutableSet.of(preview)).get(preview)
                .getPreviewStatus()).isEqualTo(FilePreviewStatus.PRESENT));
    }

    @Test
    void permissionItemTombstoneDeletesTheItem() {
        final ItemId share = item(share());
        // A tombstone on the item's key is expected to mark the item deleted, not remove it: the
        // check reads isDeleted on the item that is still returned.
        send("just.permission.item", share.getId(), null);
        eventually(() -> assertThat(_itemReadService.getItems(ImmutableSet.of(share)).get(share).isDeleted()).isTrue());
    }

    @Test
    void itemVisibilityChangedQueuesTheItemsDocuments(@Autowired final DocumentTreeModificationService tree) {
        final ItemId share = item(share());
        final DocumentId root = _folderService.getFolderVersionById(
                _changeModificationService.getOrCreateNewestChange(share, OWNER).getId()).getDocumentId();
        final DocumentId file = tree.addFileInfos(root, ImmutableList.of(new FileInfo(
                new StorageId(UUID.randomUUID() + ".txt"), "a.txt", "text/plain", 3)), OWNER)
                .values().iterator().next().getDocumentId();
        // Removes the queue entries left by adding the file, so only entries caused by the
        // visibility record count.
        _jdbc.update("DELETE FROM search_index_queue WHERE document_id = ?", file.getId());
        // The value is empty; the key alone names the item.
        send("just.item.visibilityChanged", share.getId(), "");
        eventually(() -> assertThat(_jdbc.queryForObject(
                "SELECT count(*) FROM search_index_queue WHERE document_id = ?", Integer.class, file.getId()))
                .isPositive());
    }

    @Test
    void userGroups(@Autowired final UserGroupService groups) {
        final UserGroupId group = new UserGroupId(UUID.randomUUID());
        // The key is the group's permission-role string, not the bare UUID.
        send("just.people.userGroup", group.asPermissionRole().asString(), "{\"name\":\"Team\","
                + "\"isAllTenantUsersGroup\":false,\"tenantId\":\"" + TENANT.asPermissionRole().asString() + "\"}");
        eventually(() -> assertThat(groups.getUserGroupsByIds(ImmutableSet.of(group)).get(group).getName())
                .isEqualTo("Team"));
    }

    @Test
    void personRoles(@Autowired final PersonRoleDAO roles) {
        final PersonId person = new PersonId(randomId());
        // The role value is built from the tenant's permission-role string.
        final Role role = Role.valueOf(TENANT.asPermissionRole().asString());
        // The key joins person id and role with @, and the value is the literal t.
        send("just.roles", person.getId() + "@" + role, "t");
        eventually(() -> assertThat(roles.hasRoles(ImmutableSetMultimap.of(person, role)).get(person)).contains(role));
    }

    @Test
    void itemActions(@Autowired final ItemActionDAO actions) {
        final ItemId share = item(share());
        // The value maps an action name to a string that the DAO is expected to return unchanged.
        send("just.item.actions", share.getId(), "{\"DRIVE_DOCUMENT_READ\":\"PROFILE,7\"}");
        eventually(() -> assertThat(actions.getItemActions(ImmutableSetMultimap.of(share, StaticAction.DOCUMENT_READ))
                .get(share, StaticAction.DOCUMENT_READ)).isEqualTo("PROFILE,7"));
    }

    @Test
    void documentMigrationUpdatesMetadata(@Autowired final DocumentDAO documents) {
        final ItemId share = item(share());
        final DocumentId root = _folderService.getFolderVersionById(
                _changeModificationService.getOrCreateNewestChange(share, OWNER).getId()).getDocumentId();
        // Both the key and driveDocumentId put a type name in front of the root id; parentId is
        // the share.
        send("just.migration.documents", "DOCUMENT," + root.getId(), "{\"driveDocumentId\":\"DRIVE_DOCUMENT,"
                + root.getId() + "\",\"keywords\":\"k\",\"description\":\"migrated\",\"parentId\":\"" + share.getId() + "\"}");
        eventually(() -> assertThat(documents.getDocumentsById(ImmutableSet.of(root)).get(root).getDescription())
                .isEqualTo("migrated"));
    }

    @Test
    void conversationIdMigration() {
        // The conversation is created under a numeric id and migrated to a UUID id.
        final ItemId original = item(new ItemId(ItemType.CONVERSATION, randomId()));
        final ItemId migrated = new ItemId(ItemType.CONVERSATION, UUID.randomUUID());
        send("just.drive.conversationidmigration", original.getId(), migrated.getId());
        eventually(() -> assertThat(exists(migrated)).isTrue());
        // Checked once without waiting: by the time the new id shows, the old one is expected to
        // be gone already.
        assertThat(exists(original)).isFalse();
    }

    @Test
    void virusScanResults(@Autowired final VirusScanDAO scans) {
        final StorageId storage = new StorageId(UUID.randomUUID() + ".txt");
        // The scan request row is added first, and the record then sets its status.
        scans.addVirusScanRequestIfNotExists(storage);
        send("just.virus.scan.results", storage.getId(),
                "{\"virusScanStatus\":\"CLEAN\",\"scanDate\":\"2025-01-01T00:00:00Z\"}");
        eventually(() -> assertThat(scans.findVirusScanStatus(storage).getVirusScanStatus())
                .isEqualTo(VirusScanStatus.CLEAN));
    }

    @Test
    void itemIdMigration() {
        final ItemId original = item(share());
        final ItemId migrated = share();
        // Same as the conversation case, for a share moved to a new random share id.
        send("just.migration.item", original.getId(), migrated.getId());
        eventually(() -> assertThat(exists(migrated)).isTrue());
        assertThat(exists(original)).isFalse();
    }

    @Test
    void items() {
        final ItemId share = share();
        // No item is created beforehand, so the record itself is expected to create the item with
        // its name.
        send("just.items", share.getId(),
                "{\"name\":\"From Kafka\",\"tenantId\":\"" + TENANT.asPermissionRole().asString() + "\"}");
        eventually(() -> assertThat(_itemReadService.getItems(ImmutableSet.of(share)).get(share).getName())
                .isEqualTo("From Kafka"));
    }

    @Test
    void changeVersions() {
        final ItemId share = item(share());
        final DocumentVersionId change = _changeModificationService.getOrCreateNewestChange(share, OWNER).getId();
        // Keyed by the change id as a string; only firstVersion is set.
        send("just.change.version", change.getId().toString(), "{\"firstVersion\":\"1.0\"}");
        eventually(() -> assertThat(_changeService.getNewestChangePerItem(Set.of(share)).get(share).getFirstVersion())
                .isEqualTo("1.0"));
    }

    @Test
    void tracking(final CapturedOutput output) {
        final String target = UUID.randomUUID().toString();
        // OutputCaptureExtension captures stdout, and the random target id showing up in it is
        // taken as proof that the record was handled.
        send("tracking", "t", "{\"target\":{\"type\":\"DRIVE\",\"id\":\"" + target + "\"}}");
        eventually(() -> assertThat(output.getOut()).contains(target));
    }

    @Test
    void chatParticipants(@Autowired final ChatVisibilityDAO visibilities) {
        final PersonId person = new PersonId(randomId());
        final ItemId conversation = new ItemId(ItemType.CONVERSATION, randomId());
        // The key joins person id and conversation id with @.
        send("just.chat.participants", person.getId() + "@" + conversation.getId(), "t");
        eventually(() -> assertThat(visibilities.getConversationVisibilities(ImmutableSet.of(conversation))
                .get(conversation)).contains(person));
    }
}
