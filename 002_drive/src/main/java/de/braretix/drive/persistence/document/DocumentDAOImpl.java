/*
 * Implements DocumentDAO on top of DocumentMapper. Each set-based call runs through
 * DAOSupport.partition, which hands the mapper lists of ids and collects the rows it emits into
 * immutable maps, bimaps or multimaps, or runs a statement with no result. Single-id and
 * table-wide calls go straight to the mapper. Metadata updates are skipped when there is nothing
 * to write.
 */
package de.braretix.drive.persistence.document;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.drive.common.document.model.DocumentBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.mybatis.DAOSupport;

import io.micrometer.observation.annotation.Observed;

import java.util.Objects;
import java.util.Set;

import org.apache.ibatis.cursor.Cursor;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@Observed
public class DocumentDAOImpl implements DocumentDAO {

	private final DocumentMapper _documentMapper;
	private final DAOSupport _daoSupport;

	@Autowired
	public DocumentDAOImpl(final DocumentMapper documentMapper, final DAOSupport daoSupport) {
		_documentMapper = documentMapper;
		_daoSupport = daoSupport;
	}

	@Override
	public void repairMissingLastVersionLink() {
		_documentMapper.repairMissingLastVersionLink();
	}

	@Override
	public void updateLastVersions(final Set<DocumentId> ids) {
		_daoSupport.partition(ids).noResult(_documentMapper::updateLastVersions);
	}

	@Override
	public ImmutableBiMap<DocumentId, DocumentVersionId> getLastVersions(final Set<DocumentId> ids) {
		// The SQL skips documents whose last_version_id is NULL, so they are absent from the map.
		// As a bimap, the result also needs every version id to be distinct.
		return _daoSupport.partition(ids)
			.projection()
			.asBiMap()
			.query(_documentMapper::getLastVersions);
	}

	@Override
	public DocumentVersionId getLastVersion(final DocumentId documentId) {
		// Throws NullPointerException naming the id when the document does not exist or has no
		// last version link.
		return Objects.requireNonNull(
				getLastVersions(Set.of(documentId)).get(documentId),
				"document has no current version: " + documentId);
	}

	@Override
	public ImmutableMap<DocumentId, Integer> getLastVersionNumbers(final Set<DocumentId> ids) {
		// Documents without a valid last version link drop out, because the mapper joins on that
		// link.
		return _daoSupport.partition(ids)
			.asMap(_documentMapper::getLastVersionNumbers);
	}

	@Override
	public void prepareDelete(final Set<DocumentId> ids) {
		_daoSupport.partition(ids).noResult(_documentMapper::prepareDelete);
	}

	@Override
	public void deleteFinally(final Set<DocumentId> ids) {
		_daoSupport.partition(ids).noResult(_documentMapper::deleteFinally);
	}

	@Override
	public void updateMetadata(final DocumentId documentId, final @Nullable String newTags) {
		// A null tags value means no change, so no statement is issued; updateTags would otherwise
		// get an empty SET clause.
		if (newTags == null) {
			return;
		}

		_documentMapper.updateTags(documentId, newTags);
	}

	@Override
	public void updateMetadata(final DocumentId documentId, final @Nullable String newDesc,
			final @Nullable String newTags) {
		// If both values are null, nothing is written. Otherwise the mapper's dynamic SET writes
		// only the non-null fields; for example, desc "x" with tags null updates only description.
		if (newDesc != null || newTags != null) {
			_documentMapper.updateDescription(documentId, newDesc, newTags);
		}
	}

	@Override
	public ImmutableMap<DocumentId, DocumentBO> getDocumentsById(final Set<DocumentId> ids) {
		// Each DocumentBO is keyed by its own id, and ids with no matching row are absent.
		return _daoSupport.partition(ids)
			.index(DocumentBO::getId)
			.asMap()
			.query(_documentMapper::getDocumentsById);
	}

	@Override
	public ImmutableSetMultimap<ItemId, DocumentId> getDocumentIdsPerItems(final Set<ItemId> items) {
		// Each item maps to every distinct document that has a version in one of the item's
		// changes.
		return _daoSupport.partition(items)
			.asSetMultimap(_documentMapper::getDocumentIdsPerItems);
	}

	@Override
	public void unlinkLastVersionUpdatedByChanges(final Set<DocumentVersionId> changeIds) {
		// The mapper compares these ids with document_version.change_id and clears the link of
		// every document whose current last version came from one of them.
		_daoSupport.partition(changeIds)
			.noResult(_documentMapper::unlinkLastVersionUpdatedByChanges);
	}

	@Override
	public void deleteAllWithoutVersions() {
		_documentMapper.deleteAllWithoutVersion();
	}

	@Override
	public void prepareDeleteItem(final ItemId itemId) {
		_documentMapper.prepareDeleteItem(itemId);
	}

	@Override
	public Cursor<DocumentId> streamAllSearchableDocumentIds() {
		// The caller must close the cursor, and it can be read only while its session is open.
		return _documentMapper.streamAllSearchableDocumentIds();
	}

}
