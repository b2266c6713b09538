/*
 * Reads and increments per-version counters through DocumentVersionCountMapper, with DAOSupport
 * splitting each input set into batches and, for reads, merging the batch results into one
 * immutable map. Both read methods then fill gaps with zero, so every requested id is a key of the
 * result.
 */
package de.braretix.drive.persistence.document;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.mybatis.DAOSupport;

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
  public DocumentVersionCountDAOImpl(final DAOSupport daoSupport,
                                     final DocumentVersionCountMapper mapper) {
    _daoSupport = daoSupport;
    _mapper = mapper;
  }

  @Override
  public void increment(final Set<DocumentVersionId> items) {
    // Runs the increment statement once per batch and collects nothing.
    _daoSupport.partition(items).noResult(_mapper::increment);
  }

  @Nonnull
  @Override
  public ImmutableMap<DocumentVersionId, Integer> getCount(final Set<DocumentVersionId> items) {
    final ImmutableMap<DocumentVersionId, Integer> result =
        _daoSupport.partition(items).asMap(_mapper::getCount);

    // Ids for which the mapper returned no row map to 0: asking for {a, b} when only a has count 3
    // gives {a=3, b=0}.
    return items
        .stream()
        .collect(ImmutableMap.toImmutableMap(Function.identity(), id -> result.getOrDefault(id, 0)));
  }

  @Nonnull
  @Override
  public ImmutableMap<DocumentId, Integer> getCountForDocument(final Set<DocumentId> documents) {
    final Map<DocumentId, Integer> result =
        _daoSupport.partition(documents).asMap(_mapper::getCountByDocument);

    // Same zero fill, keyed by document id.
    return documents
        .stream()
        .collect(ImmutableMap.toImmutableMap(Function.identity(), id -> result.getOrDefault(id, 0)));
  }

}
