/*
 * Persistence contract for file versions. It builds and batch-inserts create models, and loads
 * versions by version id, document id, change id, item or storage id. It also deletes versions by
 * several criteria, manages a version's video teaser, queries storage ids, and lists virus scan
 * issues per tenant. DocumentSupportDAOImpl merges several of these results with folder versions.
 */
package de.braretix.drive.persistence.file;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.VideoTeaserId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.rest.mapping.VirusScanResultIssueDto;

import java.util.List;
import java.util.Set;

public interface FileVersionDAO {

	FileVersionCreateModel fileVersionCreateModel();

	FileVersionCreateModel fileVersionCreateModel(final DocumentVersionId id);

	void insertFileVersions(final Iterable<FileVersionCreateModel> models);

	/**
	 * Used for the version ids that are not folders when files and folders are looked up together.
	 */
	ImmutableMap<DocumentVersionId, FileVersionBO> getByIds(final Set<DocumentVersionId> versionIds);

	/**
	 * Its keys decide which documents deleteFiles removes, and its version and storage ids feed
	 * the later delete steps.
	 */
	ImmutableListMultimap<DocumentId, FileVersionBO> getVersionsByDocumentIds(
			Set<DocumentId> documentIds);

	ImmutableList<FileVersionBO> getLatestVersions(final DocumentId documentId, final int limit);

	/**
	 * deleteFiles calls this after the sub-folder links to these versions are removed, and before
	 * the scan status and the documents are removed.
	 */
	void deleteFileVersions(final Set<DocumentVersionId> versionIds);

	ImmutableListMultimap<DocumentVersionId, FileVersionBO> getFileVersionsByChangeIds(final Set<DocumentVersionId> changeIds);

	Set<StorageId> getReferencedStorageIds(final Set<StorageId> storageIds);

	List<FileVersionBO> getAllVersionsForItem(final ItemId itemId);

	List<FileVersionBO> getFileVersionsByStorageId(final StorageId storageId);

	void deleteAllFromItem(final ItemId itemId);

	Set<StorageId> getExclusiveStorageIdsForItem(final ItemId itemId);

	void setVideoTeaser(final DocumentVersionId versionId, final VideoTeaserId videoTeaserId);

	void deleteVideoTeaser(final DocumentVersionId versionId);

	ImmutableSet<StorageId> getStorageIdsIntroducedInChange(Set<DocumentVersionId> changeIds);

	/**
	 * Deletes the file versions introduced by the given changes.
	 */
	void deleteIntroducedByChanges(Set<DocumentVersionId> changeIds);

	/**
	 * Returns the subset of the given storage ids that file versions still use.
	 */
	ImmutableSet<StorageId> filterExistingStorageIds(Set<StorageId> storageIds);

	List<VirusScanResultIssueDto> findLatestFileVersionsWithVirusScanIssues(final TenantId tenantId);

}
