/*
 * Answers document lookups mostly by passing them straight to the document and document version
 * DAOs. isDeleted combines these with the item and folder services: a document counts as deleted
 * when it has no item, when its item is flagged deleted, or when the folder service reports no
 * current version of it under the published filter. The version overload first maps the version to
 * its document and then applies the same checks.
 */
package de.braretix.drive.business.document.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.document.DocumentService;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.item.ItemReadService;
import de.braretix.drive.common.document.model.DocumentBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.persistence.document.DocumentDAO;
import de.braretix.drive.persistence.document.DocumentVersionDAO;

import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.cursor.Cursor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class DocumentServiceImpl implements DocumentService
{

    private final DocumentVersionDAO _documentVersionDAO;

    private final DocumentDAO _documentDAO;

    private final FolderService _folderService;

    private final ItemReadService _itemService;

    @Autowired
    public DocumentServiceImpl(
        final DocumentVersionDAO documentVersionDAO, final DocumentDAO documentDAO, final FolderService folderService,
        final ItemReadService itemService )
    {
        _documentVersionDAO = documentVersionDAO;
        _documentDAO = documentDAO;
        _folderService = folderService;
        _itemService = itemService;
    }

    @Override
    public ImmutableMap<DocumentVersionId, DocumentId> getDocumentIdsOfVersions( final Set<DocumentVersionId> ids )
    {
        return _documentVersionDAO.getDocumentIdsOfVersions( ids );
    }

    @Override
    public DocumentBO getDocument( final DocumentId id )
    {
        // Yields null when the DAO's map has no entry for the id.
        return _documentDAO.getDocumentsById( ImmutableSet.of( id ) ).get( id );
    }

    @Override
    public ImmutableMap<DocumentId, DocumentBO> getDocumentsById( final Set<DocumentId> ids )
    {
        return _documentDAO.getDocumentsById( ids );
    }

    @Override
    public boolean isDeleted( final DocumentId documentId, final PublishedFilter publishedFilter )
    {
        ItemId parent =
            _documentVersionDAO.getItemIdsOfDocument( Set.of( documentId ) ).get( documentId );
        if( parent == null )
        {
            // A document with no item id recorded is reported as deleted.
            return true;
        }
        ItemBO itemBO = _itemService.getItems( Set.of( parent ) ).get( parent );
        // A missing item record is not treated as deleted; the check falls through to the
        // current-version lookup.
        if( itemBO != null )
        {
            if( itemBO.isDeleted() )
            {
                return true;
            }
        }
        // Even when its item is live, a document that has no current version under this filter,
        // for example one never published when only published versions count, is reported as
        // deleted.
        return _folderService.getCurrentVersionsOfDocuments( Set.of( documentId ), publishedFilter ).isEmpty();
    }

    @Override
    public boolean isDeleted( final DocumentVersionId documentVersionId, final PublishedFilter publishedFilter )
    {
        DocumentId documentId = _documentVersionDAO.getDocumentIdsOfVersions( Set.of( documentVersionId ) ).get(
            documentVersionId );
        if( documentId == null )
        {
            // A version id that maps to no document is reported as deleted.
            return true;
        }
        return isDeleted( documentId, publishedFilter );
    }

    @Override
    public Stream<DocumentId> streamAllDocumentId()
    {
        Cursor<DocumentId> cursor = _documentDAO.streamAllDocumentId();
        // The stream is sequential and pulls ids from the cursor only as it is consumed.
        return StreamSupport.stream( cursor.spliterator(), false );
    }
}
