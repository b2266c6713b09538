package de.braretix.drive.persistence.file;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.time.Instant;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.annotations.Arg;
import org.apache.ibatis.annotations.ConstructorArgs;
import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.ResultType;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * Deals with {@link FileVersionBO} on the database level.
 */
@ParametersAreNonnullByDefault
@Mapper
public interface FileVersionMapper {
  /**
   * Writes only the file_version columns, taking values from the model's fields by name. The
   * document_version row with the same ID is inserted separately. The selects inner-join
   * document_version and change, so the version is readable only when both exist and a change has
   * folder_version_id equal to its change_id.
   */
  @Insert({"INSERT INTO file_version(id, storage_id, mime_type, file_size, deleted)",
      "VALUES (#{_id}, #{_storageId}, #{_mimeType}, #{_fileSize}, #{_deleted})"})
  /**
   * Insert a new file version row.
   *
   * @param model the new values
   */
  void insertFileVersion(final FileVersionCreateModel model);

  /** Id of the result map that constructs {@link FileVersionBO}s */
  final String FILE_VERSION_BO_MAP = "FileBoMap";

  /** The columns selected for the {@link FileVersionMapper#FILE_VERSION_BO_MAP} result map */
  final String FILE_VERSION_BO_COLS =
      "d.document_id, d.version, d.name, d.change_id, d.first_published_change_id, d.owner, d.change_date, f.id, f.storage_id, f.mime_type, f.file_size, f.deleted, c.item_id";

  /**
   * Select the {@link FileVersionBO}s with the given IDs. Also declares the
   * {@link FileVersionMapper#FILE_VERSION_BO_MAP} result map.
   *
   * @param ids IDs of the {@link FileVersionBO}s, to be fetched
   */
  @Select({"<script>",
      "SELECT " + FILE_VERSION_BO_COLS,
      "FROM file_version f",
      "JOIN document_version d ON f.id = d.id",
      "JOIN change c ON c.folder_version_id = d.change_id",
      "WHERE f.id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "</script>"})
  @ResultType(FileVersionBO.class)
  @ConstructorArgs({@Arg(column = "id", id = true, javaType = DocumentVersionId.class),
      @Arg(column = "document_id", javaType = DocumentId.class),
      @Arg(column = "version", javaType = int.class),
      @Arg(column = "name", javaType = String.class),
      @Arg(column = "change_id", javaType = DocumentVersionId.class),
      @Arg(column = "owner", javaType = PersonId.class),
      @Arg(column = "change_date", javaType = Instant.class),
      @Arg(column = "item_id", javaType = ItemId.class),
      @Arg(column = "first_published_change_id", javaType = DocumentVersionId.class),
      @Arg(column = "storage_id", javaType = StorageId.class),
      @Arg(column = "mime_type", javaType = String.class),
      @Arg(column = "file_size", javaType = long.class),
      @Arg(column = "deleted", javaType = boolean.class)})
  @Results(id = FILE_VERSION_BO_MAP)
  void getVersionsByIds(final ResultHandler<FileVersionBO> resultHandler,
      @Param("ids") final List<DocumentVersionId> ids);

  /**
   * Get all {@link FileVersionBO} for the given change IDs.
   *
   * @param changeIds the change IDs
   */
  @Select({"<script>",
      "SELECT " + FILE_VERSION_BO_COLS,
      "FROM file_version f",
      "JOIN document_version d ON f.id = d.id",
      "JOIN change c ON c.folder_version_id = d.change_id",
      "WHERE d.change_id IN (<foreach collection='changeIds' item='i' separator=','>#{i}</foreach>)",
      "</script>"})
  @ResultType(FileVersionBO.class)
  @ResultMap(FILE_VERSION_BO_MAP)
  void getFileVersionsByChangeIds(final ResultHandler<FileVersionBO> resultHandler,
      @Param("changeIds") final List<? extends DocumentVersionId> changeIds);

  /**
   * Get all {@link FileVersionBO} with the given document IDs.
   *
   * @param ids the document IDs.
   * @param filterPublicOnly if true, only include versions which were previously published.
   */
  @Select({"<script>",
      "SELECT " + FILE_VERSION_BO_COLS,
      "FROM file_version f",
      "JOIN document_version d ON f.id = d.id",
      "JOIN change c ON c.folder_version_id = d.change_id",
      "WHERE d.document_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "<if test=\"filterPublicOnly\">AND d.first_published_change_id IS NOT NULL</if>",
      "ORDER BY d.version ASC",
      "</script>"})
  @ResultType(FileVersionBO.class)
  @ResultMap(FILE_VERSION_BO_MAP)
  void getVersionsByDocumentIds(final ResultHandler<FileVersionBO> resultHandler,
      @Param("ids") final List<? extends DocumentId> ids,
      @Param("filterPublicOnly") boolean filterPublicOnly);

  /**
   * get a limited amount of last {@link FileVersionBO}s of the given document.
   *
   * @param id The BOs id
   * @param filterPublicOnly if true, only include versions which were previously published.
   * @param rowBounds the row bound. If only the latest version is fetched, this can be
   *     "new RowBounds(0, 1)"
   * @return Return the limited set of the last used {@link FileVersionBO}
   */
  @Select({"<script>",
      "SELECT " + FILE_VERSION_BO_COLS,
      "FROM file_version f",
      "JOIN document_version d ON f.id = d.id",
      "JOIN change c ON c.folder_version_id = d.change_id",
      "WHERE d.document_id = #{id}",
      "<if test=\"filterPublicOnly\">AND d.first_published_change_id IS NOT NULL</if>",
      "ORDER BY d.version DESC",
      "</script>"})
  @ResultType(FileVersionBO.class)
  @ResultMap(FILE_VERSION_BO_MAP)
  @Nonnull
  List<FileVersionBO> getLastVersionsByDocumentId(@Param("id") final DocumentId id,
      @Param("filterPublicOnly") final boolean filterPublicOnly,
      @Nullable final RowBounds rowBounds);

  /**
   * Deletes a set of {@link FileVersionBO} with the given IDs.
   *
   * @param ids the IDs of the {@link FileVersionBO}s
   */
  @Delete({"<script>",
      "DELETE FROM file_version WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "</script>"})
  void deleteByIds(@Param("ids") final List<DocumentVersionId> ids);

  /**
   * Delete all file versions for an item.
   *
   * @param itemId the item ID.
   */
  @Delete({"DELETE FROM file_version f",
      "WHERE f.id IN (",
      "   SELECT f2.id",
      "   FROM file_version f2",
      "       JOIN document_version dv ON dv.id = f2.id",
      "       JOIN change c ON c.folder_version_id = dv.change_id",
      "   WHERE c.item_id = #{itemId}",
      ")"})
  void deleteAllForItem(final ItemId itemId);

  /**
   * Checks which of the storage IDs are actually referenced by a file version.
   *
   * @param storageIds the storage ID to check
   */
  @Select({"<script>",
      "SELECT DISTINCT storage_id",
      "FROM file_version",
      "WHERE storage_id IN (<foreach collection='storageIds' item='i' separator=','>#{i}</foreach>)",
      "</script>"})
  @ResultType(StorageId.class)
  void isStorageIdReferenced(final ResultHandler<StorageId> resultHandler,
      @Param("storageIds") final List<StorageId> storageIds);

  /**
   * Get all {@link FileVersionBO} for the given item.
   *
   * @param id The item id
   * @return Returns a list of the available {@link FileVersionBO}s for the given item
   */
  @Nonnull
  @Select({"SELECT " + FILE_VERSION_BO_COLS,
      "FROM file_version f",
      "   JOIN document_version d ON f.id = d.id",
      "   JOIN document_version dv ON f.id = dv.id",
      "   JOIN change c ON c.folder_version_id = dv.change_id",
      "WHERE c.item_id = #{id}"})
  @ResultType(FileVersionBO.class)
  @ResultMap(FILE_VERSION_BO_MAP)
  List<FileVersionBO> getAllVersionsForItem(@Param("id") final ItemId id);

  /**
   * Find all storageIds that are referenced only by versions of the given item
   *
   * @param id The item id
   * @return Set of storage ids that are exclusive to the given item.
   */
  @Select({"SELECT setA.storage_id",
      "FROM (",
      "       SELECT storage_id",
      "       FROM file_version fv",
      "       JOIN document_version dv on dv.id = fv.id",
      "       JOIN change c on dv.change_id = c.folder_version_id",
      "       WHERE item_id = #{id}",
      ") setA",
      "LEFT JOIN (",
      "       SELECT storage_id",
      "       FROM file_version fv",
      "       JOIN document_version dv on dv.id = fv.id",
      "       JOIN change c on dv.change_id = c.folder_version_id",
      "       WHERE item_id != #{id}",
      "       AND storage_id IN (",
      "               SELECT storage_id",
      "               FROM file_version fv",
      "               JOIN document_version dv on dv.id = fv.id",
      "               JOIN change c on dv.change_id = c.folder_version_id",
      "               WHERE item_id = #{id}",
      "       )",
      ") setB ON (setB.storage_id = setA.storage_id)",
      "WHERE setB.storage_id IS NULL"})
  @ResultType(StorageId.class)
  @Nonnull
  Set<StorageId> getExclusiveStorageIdsForItem(@Param("id") final ItemId id);
}
