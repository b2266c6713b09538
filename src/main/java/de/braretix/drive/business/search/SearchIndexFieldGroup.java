package de.braretix.drive.business.search;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.search.shared.model.SolrIndexType;

import java.util.Collection;

/**
 * The groups of index fields, with the data each needs loaded before indexing (see {@link DriveSolrIndexDataLoader}).
 */
public enum SearchIndexFieldGroup {
	METADATA {
		@Override
		public void requirements(final DocumentVersionBO documentVersion, final IndexRequirementsCollector collector) {
			collector.requestGetChange(documentVersion.getFirstPublicChange());
			collector.requestGetItem(documentVersion.getItemId());
			if (documentVersion.isRoot()) {
				// only a share's root is indexed with the roles that see it
				collector.requestGetVisibilities(documentVersion.getItemId(), StaticAction.DOCUMENT_READ);
			}
			collector.requestGetDocument(documentVersion.getDocumentId());
		}
	};

	public abstract void requirements(DocumentVersionBO documentVersion, IndexRequirementsCollector collector);

	public static ImmutableSet<SearchIndexFieldGroup> forIndexType(final Collection<SolrIndexType> indexTypes) {
		return indexTypes.contains(SolrIndexType.METADATA) ? ImmutableSet.of(METADATA) : ImmutableSet.of();
	}
}
