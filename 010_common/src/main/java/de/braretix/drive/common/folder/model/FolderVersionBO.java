/*
 * A folder version of a document that adds no state of its own. The constructor passes every
 * argument unchanged to DocumentVersionBO. Both accept methods send this object to the
 * folder-specific branch of their callback: a visitor, or the second of two functions.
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
import de.braretix.toolbox.ObjectUtil;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

/**
 * a specific version of a folder
 */
@ParametersAreNonnullByDefault
public class FolderVersionBO extends DocumentVersionBO {

   /**
    * @see DocumentVersionBO#DocumentVersionBO(DocumentVersionId,
    *      DocumentId, int, String, DocumentVersionId, PersonId, DateTime,
    *      ItemId, DocumentVersionId)
    */
   public FolderVersionBO(final DocumentVersionId id, final DocumentId itemId, final int number,
         final String name, final DocumentVersionId previousVersion, final PersonId createdBy, final DateTime createdAt,
         final ItemId rootItemId, @Nullable final DocumentVersionId firstPublishedVersionId) {
      // Only firstPublishedVersionId may be null. Every other argument is non-null under
      // ParametersAreNonnullByDefault.
      super(id, itemId, number, name, previousVersion, createdBy, createdAt,
            rootItemId, firstPublishedVersionId);
   }

   /**
    * Declared final, so subclasses cannot change the visitor dispatch; it always hands this folder
    * version to the visitor.
    */
   @Override
   public final <R> R accept(final DocumentListEntryBO.Visitor<R> visitor) {
      return visitor.visit(this);
   }

   @Override
   public <R> R accept(Function<FileVersionBO, R> onFileVersion, Function<FolderVersionBO, R> onFolderVersion) {
      // onFileVersion is never invoked here; only onFolderVersion runs. Its result goes through
      // ObjectUtil.checkNotNull before being returned.
      return ObjectUtil.checkNotNull(onFolderVersion.apply(this));
   }
}
