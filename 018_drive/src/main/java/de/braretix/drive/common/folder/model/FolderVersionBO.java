/*
 * Represents one version of a folder. The constructor passes every argument unchanged to
 * DocumentVersionBO, so all state lives in the superclass. Both accept overrides take the folder
 * branch, so callers holding a generic document entry get folder-specific handling without
 * casting.
 */
package de.braretix.drive.common.folder.model;

import com.google.common.base.Function;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentListEntryBO;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.util.ObjectUtil;

import java.time.Instant;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Version of a folder.
 */
@ParametersAreNonnullByDefault
public class FolderVersionBO extends DocumentVersionBO {

	public FolderVersionBO(DocumentVersionId id, DocumentId folderId, int version,
			String name, DocumentVersionId changeId, PersonId owner, Instant changeDate,
			ItemId itemId, @Nullable DocumentVersionId firstPublishedChange) {
		super(id, folderId, version, name, changeId, owner, changeDate,
				itemId, firstPublishedChange);
	}

	@Override
	public final <R> R accept(DocumentListEntryBO.Visitor<R> visitor) {
		// Because this is statically a FolderVersionBO, overload resolution picks the visitor's
		// folder overload. The method is final, so subclasses cannot redirect the dispatch.
		return visitor.visit(this);
	}

	@Override
	public <R> R accept(Function<FileVersionBO, R> fileFunction,
			Function<FolderVersionBO, R> folderFunction) {
		// The file function is never called here. The folder function's result is passed through
		// ObjectUtil.checkNotNull before it is returned.
		return ObjectUtil.checkNotNull(folderFunction.apply(this));
	}

}
