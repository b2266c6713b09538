/*
 * Declares how document business objects become REST models and how read and read/write permission
 * on ids is checked. Conversion goes through CreateDocumentVisitor, a visitor over
 * DocumentListEntryBO that turns file versions, folder versions and microblog entries into File,
 * Folder and MicroblogEntry models. The two documentCreator factories each bind such a visitor to
 * an authorization context. One takes a set of versions with a PublishedFilter, and the other
 * takes a single version with an optional other document id. checkRead and checkReadWrite return
 * the PublishedFilter that applies to the ids they check.
 */
package de.braretix.drive.rest.document;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.business.exception.UnknownResourceBusinessException;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentListBO;
import de.braretix.drive.common.document.model.DocumentListEntryBO;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.MicroblogEntryBO;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.drive.rest.exceptions.BadRequestException;
import de.braretix.drive.rest.models.DocumentList;
import de.braretix.drive.rest.models.DocumentListEntry;
import de.braretix.drive.rest.models.File;
import de.braretix.drive.rest.models.Folder;
import de.braretix.drive.rest.models.Item;
import de.braretix.drive.rest.models.MicroblogEntry;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface DocumentFrontendService
{
  @Nonnull
  public DocumentList convertDocumentList(DocumentListBO documentList,
      AuthorizationContext authCtx);

  @Nonnull
  public Item getItem(ItemId itemId, AuthorizationContext authCtx);

  /**
   * Takes many versions at once together with a PublishedFilter supplied by the caller.
   */
  @Nonnull
  public CreateDocumentVisitor documentCreator(
      Iterable<? extends DocumentVersionBO> documentVersions,
      AuthorizationContext authCtx, PublishedFilter publishedFilter);

  /**
   * otherDocumentId may be null, unlike every other parameter here, which defaults to non-null.
   */
  @Nonnull
  public CreateDocumentVisitor documentCreator(
      DocumentVersionBO documentVersion, AuthorizationContext authCtx,
      @Nullable DocumentId otherDocumentId);

  /**
   * The visit overrides narrow the return type from DocumentListEntry to each concrete model, so
   * callers holding this visitor get File, Folder or MicroblogEntry without a cast.
   */
  public interface CreateDocumentVisitor
      extends DocumentListEntryBO.Visitor<DocumentListEntry>
  {
    @Override
    public File visit(FileVersionBO fileVersion);

    @Override
    public Folder visit(FolderVersionBO folderVersion);

    @Override
    public MicroblogEntry visit(MicroblogEntryBO microblogEntry);

    /**
     * Exposes the file conversion as a Guava Function, the form that FluentIterable.transform and
     * similar helpers accept.
     */
    @Nonnull
    public Function<FileVersionBO, File> toFile();

    @Nonnull
    public Function<FolderVersionBO, Folder> toFolder();
  }

  /**
   * The id may be null, and on success a non-null PublishedFilter is returned rather than a
   * boolean.
   */
  @Nonnull
  PublishedFilter checkRead(final AuthorizationContext authCtx,
      @Nullable final AbstractId<?> id)
      throws PermissionDeniedException, BadRequestException,
          UnknownResourceBusinessException;

  /**
   * Accepts ids of any kind but keys the result by the narrower type T taken from targetIds, so
   * callers get typed keys back.
   */
  @Nonnull
  <T extends AbstractId<?>> ImmutableMap<T, PublishedFilter> checkReadWrite(
      AuthorizationContext authCtx, Set<? extends AbstractId<?>> ids,
      Set<? extends T> targetIds);
}
