/*
 * Passes document version counting straight through to DocumentVersionCountDAO. It increments the
 * counters for a set of versions and reads the counts back, either per version or summed per
 * document, with no logic or checks of its own in between.
 */
package de.braretix.drive.business.document.impl;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.business.document.DocumentVersionCountService;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.persistence.document.DocumentVersionCountDAO;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DocumentVersionCountServiceImpl implements DocumentVersionCountService {

  /**
   * The only collaborator; every method forwards its set argument to it unchanged.
   */
  private final DocumentVersionCountDAO _documentCountDAO;

  @Autowired
  public DocumentVersionCountServiceImpl(final DocumentVersionCountDAO documentCountDAO) {
    _documentCountDAO = documentCountDAO;
  }

  @Override
  public void increment(final Set<DocumentVersionId> items) {
    _documentCountDAO.increment(items);
  }

  @Override
  public ImmutableMap<DocumentVersionId, Integer> getCount(final Set<DocumentVersionId> versions) {
    return _documentCountDAO.getCount(versions);
  }

  @Override
  public ImmutableMap<DocumentId, Integer> getCountForDocument(final Set<DocumentId> documents) {
    return _documentCountDAO.getCountForDocument(documents);
  }

}
