/*
 * Runs document-version lookups and updates through DocumentVersionMapper statements, passing each
 * id set through DAOSupport partitioning first. Read methods hand each batch to a mapper select
 * whose rows carry key and value columns, and get back immutable maps or set multimaps. Write
 * methods use noResult because their statements return nothing. The only state is the injected
 * mapper and helper.
 */
package de.braretix.drive.persistence.document;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Iterables;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.toolbox.mybatis.DAOSupport;

import java.util.Map;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Implementation of {@link DocumentVersionDAO} using {@code MyBatis}.
 */
@Repository
@ParametersAreNonnullByDefault
public class DocumentVersionDAOImpl implements DocumentVersionDAO {

    @Autowired
    public DocumentVersionDAOImpl(final DocumentVersionMapper aMapper,
        final DAOSupport aDAOSupport) {
        _documentVersionMapper = aMapper;
        _daoSupport = aDAOSupport;
    }

    @Override
    public ImmutableMap<DocumentVersionId, DocumentId> getDocumentIdsOfVersions(
        final Set<DocumentVersionId> aIds) {
        // Each version id maps to its document_id; ids with no row in document_version do not
        // appear in the result.
        return _daoSupport.partition(aIds)
            .asMap(_documentVersionMapper::getDocumentIdsByDocument);
    }

    @Override
    public ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> getNewDocumentsForChange(
        final Set<DocumentVersionId> aIds) {
        // The keys are change ids. The values are the versions whose change_id equals that key, so
        // one change can map to many versions.
        return _daoSupport.partition(aIds)
            .asSetMultimap(_documentVersionMapper::getNewDocumentsForChange);
    }

    @Override
    public ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> getPublishedDocumentsForChange(
        final Set<DocumentVersionId> aIds) {
        return _daoSupport.partition(aIds)
            .asSetMultimap(_documentVersionMapper::getPublishedDocumentsForChange);
    }

    /**
     * The mapper select skips rows whose first_published_change_id is NULL, so versions that were
     * never published are absent from the map.
     */
    @Override
    public ImmutableMap<DocumentVersionId, DocumentVersionId> getFirstPublishedChangesForDocumentVersions(
        final Set<DocumentVersionId> aIds) {
        return _daoSupport.partition(aIds)
            .asMap(_documentVersionMapper::getFirstPublishedChangesForDocuments);
    }

    /**
     * The mapper walks sub_folder upward from each version. It keeps the published change with the
     * lowest version among the folders reached.
     */
    @Override
    public ImmutableMap<DocumentVersionId, DocumentVersionId> getFirstPublishedChangesForDocumentsVersionsRecursive(
        final Set<DocumentVersionId> aDocumentVersions) {
        return _daoSupport.partition(aDocumentVersions)
            .asMap(_documentVersionMapper::getFirstPublishedChangesForDocumentsRecursive);
    }

    @Override
    public void setFirstPublishedChange(final Map<DocumentVersionId, DocumentVersionId> aPublishedChangesPerDocumentVersion) {
        // Issues one UPDATE per map entry, without the partitioning the other methods use.
        aPublishedChangesPerDocumentVersion
            .forEach(_documentVersionMapper::setFirstPublishedChange);
    }

    @Override
    public void deletePublishedChange(final Set<DocumentVersionId> aDocumentsOfDeletedChange) {
        _daoSupport.partition(aDocumentsOfDeletedChange)
            .noResult(_documentVersionMapper::deletePublishedChange);
    }

    @Override
    public ImmutableMap<DocumentId, ItemId> getItemIdsOfDocument(
        final Set<DocumentId> aDocuments) {
        // Each document maps to the item of its highest-numbered version, because the mapper ranks
        // versions by version in descending order.
        return _daoSupport.partition(aDocuments)
            .asMap(_documentVersionMapper::getItemIdsOfDocument);
    }

    @Override
    public ImmutableMap<DocumentVersionId, ItemId> getItemIdsOfDocumentVersions(
        final Set<DocumentVersionId> aDocuments) {
        return _daoSupport.partition(aDocuments)
            .asMap(_documentVersionMapper::getItemIdsOfDocumentVersions);
    }

    @Override
    public void rewriteChangeIdToTargetChange(final Set<DocumentVersionId> aDocumentVersionsToRewrite,
        final Set<DocumentVersionId> aChangesFromThatToRewrite,
        final DocumentVersionId aTargetChange) {
        // Outer batches hold at most 900 document versions. Each outer batch is paired with every
        // change batch from the partition helper, so 2000 versions give three outer batches (900,
        // 900, 200). Only rows whose change_id lies in the changes are rewritten. Both change_id
        // and first_published_change_id are set to the target.
        Iterables.partition(aDocumentVersionsToRewrite, ORACLE_SAVE_PARTITION_SIZE)
            .forEach(affectedDocumentVersions -> _daoSupport.partition(
                aChangesFromThatToRewrite)
                .noResult(affectedChanges -> _documentVersionMapper.rewriteChangeIdToTargetChange(
                    affectedDocumentVersions,
                    affectedChanges, aTargetChange)));
    }

    @Override
    public void deleteIntroducedByChanges(final Set<DocumentVersionId> aChangeIds) {
        // Deletes whole rows, not just references, for every version whose change_id is in the
        // given set.
        _daoSupport.partition(aChangeIds).noResult(_documentVersionMapper::deleteIntroducedByChanges);
    }

    /**
     * Bounds the outer batch size in rewriteChangeIdToTargetChange; the other methods leave batch
     * sizing to DAOSupport.
     */
    private static final int ORACLE_SAVE_PARTITION_SIZE = 900;
    private final DocumentVersionMapper _documentVersionMapper;
    private final DAOSupport _daoSupport;
}
