package de.braretix.drive.batch.search;

import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import javax.annotation.ParametersAreNullableByDefault;

/**
 * Collector that receives requirements to data for the search index.
 */
@ParametersAreNullableByDefault
public interface IndexRequirementsCollector {

  /**
   * Requests {@link IndexerData#getNewestPublicChangePerItem(ItemId)}.
   *
   * @param itemId gets the newest public change for this item
   */
  void requestGetNewestPublicChangePerItem(final ItemId itemId);

  /**
   * Requests {@link IndexerData#getChange(DocumentVersionId)}.
   *
   * @param versionId get change for this document version
   */
  void requestGetChange(final DocumentVersionId versionId);

  /**
   * Requests {@link IndexerData#getVisibilities(ItemId, StaticAction)}.
   *
   * @param page item for which visibilities are requested
   * @param action action dedicated to this
   */
  void requestGetVisibilities(
      final ItemId page, final StaticAction action);

  /**
   * Requests {@link IndexerData#getDocument(DocumentId)}.
   *
   * @param id document id of documentBO we want
   */
  void requestGetDocument(final DocumentId id);

  /**
   * Requests {@link IndexerData#getPerson(PersonId)}.
   *
   * @param id person id of person to get from data
   */
  void requestGetPerson(final PersonId id);

  /**
   * Requests {@link IndexerData#getItem(ItemId)}.
   *
   * @param itemId item id of item in question
   */
  void requestGetItem(final ItemId itemId);

  /**
   * Requests {@link IndexerData#getAllFileVersions(DocumentId)}.
   *
   * @param documentId document id of file versions in question
   */
  void requestGetAllFileVersions(final DocumentId documentId);

}
