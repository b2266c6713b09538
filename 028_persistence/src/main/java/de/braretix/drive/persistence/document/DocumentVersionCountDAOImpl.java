/*
 * Keeps per-version usage counters and reads them back, either per version or summed per document.
 * Both getters fill in 0 for every requested id that has no stored count, so the result always
 * holds an entry for each requested id.
 */
package de.braretix.drive.persistence.document;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.toolbox.guava.collect.Maps2;
import de.braretix.toolbox.mybatis.DAOSupport;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@ParametersAreNonnullByDefault
@Repository
public class DocumentVersionCountDAOImpl implements DocumentVersionCountDAO {

  private final DAOSupport _daoSupport;
  private final DocumentVersionCountMapper _mapper;

  @Autowired
  public DocumentVersionCountDAOImpl(
      DAOSupport daoSupport,
      DocumentVersionCountMapper mapper) {
    _daoSupport = daoSupport;
    _mapper = mapper;
  }

  public void increment(Set<DocumentVersionId> items) {
    _daoSupport
        .partition(items)
        .noResult(_mapper::increment);
  }

  public ImmutableMap<DocumentVersionId, Integer> getCount(Set<DocumentVersionId> items) {
    // Only versions that have a counter row come back from the mapper. The missing ones are added
    // next.
    ImmutableMap<DocumentVersionId, Integer> result =
        _daoSupport
            .partition(items)
            .asMap(_mapper::getCount);
    // The two maps have disjoint keys by construction. For example, items {a, b} with stored {a=3}
    // gives {b=0}, which joins to {a=3, b=0}.
    return Maps2.join(result, countMissingAs0(result, items));
  }

  public ImmutableMap<DocumentId, Integer> getCountForDocument(Set<DocumentId> documents) {
    ImmutableMap<DocumentId, Integer> result =
        _daoSupport
            .partition(documents)
            .asMap(_mapper::getCountByDocument);
    // A document without any counted version gets 0, because the mapper's grouped sum returns no
    // row for it.
    return Maps2.join(result, countMissingAs0(result, documents));
  }

  /**
   * Picks every id from items that is not a key of idsWithDownloads and maps each of them to 0.
   */
  @Nonnull
  private <ID> ImmutableMap<ID, Integer> countMissingAs0(
      Map<ID, Integer> idsWithDownloads, Set<ID> items) {
    return items
        .stream()
        .filter(Predicates.not(idsWithDownloads::containsKey))
        .collect(ImmutableMap.toImmutableMap(Function.identity(), o -> 0));
  }
}
