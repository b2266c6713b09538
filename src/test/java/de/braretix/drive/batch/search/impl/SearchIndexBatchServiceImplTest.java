/*
 * Builds a share with a subfolder, a PDF file in it and a deleted file in the root, queues them,
 * and runs a search index job that the test assembles itself. The job is wired from the server's
 * beans, except for a test permission connector and a Solr client that only records requests. The
 * recorded update requests are split into documents keyed by id and into delete ids. The asserts
 * then read the value under each field's atomic "set" operation.
 */
package de.braretix.drive.batch.search.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;

import de.braretix.drive.DriveServerTest;
import de.braretix.drive.batch.search.SearchIndexPublisher;
import de.braretix.drive.business.authorization.AuthorizationService;
import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.change.ChangeService;
import de.braretix.drive.business.document.DocumentService;
import de.braretix.drive.business.document.DocumentTreeModificationService;
import de.braretix.drive.business.file.FileService;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.item.ItemReadService;
import de.braretix.drive.business.item.ItemWriteService;
import de.braretix.drive.business.person.PersonService;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.file.model.FileInfo;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.persistence.item.ItemCreateModel;
import de.braretix.drive.persistence.search.SearchIndexQueueDAO;
import de.braretix.drive.persistence.search.SearchIndexQueueEntryCreateModel;
import de.braretix.drive.persistence.search.model.SearchIndexType;
import de.braretix.permission.client.model.Role;
import de.braretix.permission.client.rest.TestPermissionRequestConnector;

import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.NamedList;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.TaskScheduler;

/** The search index queue job: queued documents reach Solr as atomic updates of the loader's fields, or are deleted. */
class SearchIndexBatchServiceImplTest extends DriveServerTest {

  /**
   * The fixed person who opens the change and adds the folder and every file.
   */
  private static final PersonId OWNER = new PersonId(42);

  @Autowired
  private SearchIndexQueueDAO _queue;
  @Autowired
  private ItemWriteService _items;
  @Autowired
  private ChangeModificationService _changeModification;
  @Autowired
  private DocumentTreeModificationService _tree;
  @Autowired
  private FolderService _folders;
  @Autowired
  private FileService _files;
  @Autowired
  private PersonService _persons;
  @Autowired
  private ItemReadService _itemReads;
  @Autowired
  private DocumentService _documents;
  @Autowired
  private ChangeService _changes;
  @Autowired
  private AuthorizationService _authorization;
  @Autowired
  private Clock _clock;
  @Autowired
  private TaskScheduler _scheduler;
  @Autowired
  private SearchIndexConfiguration _config;
  /**
   * Picks the publisher bean by name, which the qualifier needs when several SearchIndexPublisher
   * beans exist.
   */
  @Autowired
  @Qualifier("batchSearchIndexPublisher")
  private SearchIndexPublisher _publisher;

  @Test
  void queuedDocumentsAreSentToSolrWithTheirFieldsAndDeletedOnesRemoved() throws Exception {
    final ItemId share = new ItemId(ItemType.SHARE, UUID.randomUUID());
    final TenantId tenant = new TenantId(UUID.randomUUID());
    _items.createIfNotExists(new ItemCreateModel(share, "Team", tenant));
    final DocumentId root = _folders.getFolderVersionById(_changeModification.getOrCreateNewestChange(share, OWNER).getId())
        .getDocumentId();
    // A file in "Docs" has two ancestor folders, the root and Docs, and the drive_parent_folder_id
    // check below relies on that.
    final FolderVersionBO folder = _tree.addSubFolder(root, "Docs", OWNER);
    final FileVersionBO file = addFile(folder.getDocumentId(), "report.pdf");
    // Added directly in the root and then deleted, so it is queued as a DELETE entry.
    final FileVersionBO gone = addFile(root, "old.txt");
    _tree.deleteDocument(gone.getDocumentId(), OWNER);

    // The connector's state maps profile role 7 onto read on the share, and the share document is
    // expected to list "PROFILE,7" in visible_for_roles.
    final TestPermissionRequestConnector permissions = TestPermissionRequestConnector.create();
    permissions.state().addReplacement(Role.profileRole(7), Role.read(share.getId()));
    final List<SolrRequest<?>> requests = new ArrayList<>();
    // Records every request and answers with an empty NamedList, so nothing reaches a real Solr
    // and every request can be inspected afterwards.
    final SolrClient solr = new SolrClient() {
      @Override
      public NamedList<Object> request(final SolrRequest<?> request, final String collection) {
        requests.add(request);
        return new NamedList<>();
      }

      @Override
      public void close() {
      }
    };
    // Built with new rather than autowired, so that the recording client and the test connector
    // take the place of the real ones.
    final SearchIndexBatchServiceImpl job = new SearchIndexBatchServiceImpl(_queue, new SearchIndexDataServiceImpl(
        _folders, _files, new SearchVisibilityServiceImpl(_authorization, permissions), _persons, _itemReads, _documents,
        _changes), solr, _clock, _config, _publisher);
    // on the scheduler's only thread, so the server's own search index job does not take the entries meanwhile
    _scheduler.schedule(() -> {
      // The entries are queued and consumed inside the same scheduled task, so no other job sees
      // them between the insert and the run.
      _queue.insert(List.of(entry(root, SearchIndexType.ALL), entry(file.getDocumentId(), SearchIndexType.ALL),
          entry(gone.getDocumentId(), SearchIndexType.DELETE)));
      job.updateSearchIndex();
    }, _clock.instant()).get(1, TimeUnit.MINUTES);

    // If an id is updated more than once, the last document recorded for it replaces the earlier
    // ones.
    final Map<String, SolrInputDocument> updates = new HashMap<>();
    final List<String> deletes = new ArrayList<>();
    // Only UpdateRequests are examined. Each one may carry added documents, delete ids or both,
    // and either list is null when absent.
    requests.stream().filter(UpdateRequest.class::isInstance).map(UpdateRequest.class::cast).forEach(r -> {
      if (r.getDocuments() != null) {
        r.getDocuments().forEach(d -> updates.put((String) d.getFieldValue("id"), d));
      }
      if (r.getDeleteById() != null) {
        deletes.addAll(r.getDeleteById());
      }
    });

    // Documents are keyed by toSearchId, the id format that the job writes into Solr's "id" field.
    final SolrInputDocument fileDocument = updates.get(file.getDocumentId().toSearchId());
    assertEquals("report.pdf", set(fileDocument, "title"));
    assertEquals("DRIVE_FILE", set(fileDocument, "search_type"));
    assertEquals("DRIVE", set(fileDocument, "just_app_id"));
    assertEquals("application/pdf", set(fileDocument, "MIME_TYPE"));
    // The file size of 3 given to addFile arrives as the string "3".
    assertEquals("3", set(fileDocument, "FILE_SIZE"));
    // parent_id holds the share root's id even though the file sits in Docs.
    // drive_parent_folder_id lists both ancestors and is compared as a set, so their order does
    // not matter.
    assertEquals(root.toSearchId(), set(fileDocument, "parent_id"));
    assertEquals(Set.of(root.toSearchId(), folder.getDocumentId().toSearchId()),
        Set.copyOf((List<?>) set(fileDocument, "drive_parent_folder_id")));
    // The file document carries no role value, while the share document below does.
    assertNull(set(fileDocument, "visible_for_roles"));

    final SolrInputDocument shareDocument = updates.get(root.toSearchId());
    assertEquals("Team", set(shareDocument, "title"));
    assertEquals("DRIVE_SHARE", set(shareDocument, "search_type"));
    assertEquals(tenant.getId().toString(), set(shareDocument, "tenant_id"));
    // The expected share id is the item type name and its UUID joined by a comma, e.g.
    // "SHARE,<uuid>".
    assertEquals(share.getType().name() + "," + share.getValue(), set(shareDocument, "share_id"));
    assertEquals(List.of("PROFILE,7"), set(shareDocument, "visible_for_roles"));

    // Only membership is checked, so other delete ids in the recorded requests do not fail the
    // test.
    assertTrue(deletes.contains(gone.getDocumentId().toSearchId()));
  }

  /**
   * addFileInfos returns a map, and with a single FileInfo its only value is the new file. Every
   * file gets the MIME type application/pdf whatever its name, so "old.txt" is a PDF too.
   */
  private FileVersionBO addFile(final DocumentId folder, final String name) {
    return _tree.addFileInfos(folder, ImmutableList.of(new FileInfo(new StorageId(UUID.randomUUID() + ".bin"), name,
        "application/pdf", 3)), OWNER).values().iterator().next();
  }

  private SearchIndexQueueEntryCreateModel entry(final DocumentId documentId,
      final SearchIndexType type) {
    return _queue.createModel().setDocumentId(documentId).setIndexType(type);
  }

  /**
   * The field has to be present: a missing field makes the cast value null, and get then throws
   * NullPointerException. assertNull on a field therefore expects a map with no non-null "set"
   * value.
   */
  private static Object set(final SolrInputDocument document, final String field) {
    return ((Map<?, ?>) document.getFieldValue(field)).get("set");
  }
}
