/*
 * Declares the MyBatis SQL for the file_version table. Most queries join file_version to
 * document_version, change, item and virus_scan_status, and build FileVersionBO through one shared
 * constructor mapping. Multi-id queries wrap a foreach inside a <script> block. Those taking a
 * ResultHandler stream rows to the caller instead of returning a list. Other statements delete or
 * update file_version rows by id, change, item or storage id. One query returns the storage ids
 * used only by the given item: it left-joins that item's storage ids against those of other items
 * and keeps the unmatched ones.
 */
package de.braretix.drive.persistence.file;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.VideoTeaserId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.file.model.VirusScanStatus;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.rest.mapping.VirusScanResultIssueDto;

import java.time.Instant;
import java.util.List;
import java.util.Set;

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
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.jspecify.annotations.Nullable;

@Mapper
public interface FileVersionMapper {

  String FILE_VERSION_BO_MAP = "FileBoMap";

  String FILE_VERSION_BO_COLS = """
          d.document_id, d.version, d.name, d.change_id, d.first_published_change_id, d.owner, d.change_date,
          f.id, f.storage_id, f.mime_type, f.file_size, f.deleted, f.video_teaser_id,
          c.item_id, v.status, i.tenant_id
      """;

  /**
   * The values are read from the model's underscore-prefixed fields. The id is the same id as the
   * document_version row that FileVersionDAOImpl inserts just before this statement.
   */
  @Insert("""
    INSERT INTO file_version(id, storage_id, mime_type, file_size, deleted, video_teaser_id)
    VALUES (#{_id}, #{_storageId}, #{_mimeType}, #{_fileSize}, #{_deleted}, #{_videoTeaserId})
    """)
  void insertFileVersion(final FileVersionCreateModel model);

  /**
   * Inner joins on change and virus_scan_status drop versions that have no such row. The left join
   * on item keeps a version even without an item row, in which case tenant_id maps to null. The
   * <script> wrapper is needed for the foreach, which renders one placeholder per id.
   */
  @Select({"<script>",
      "SELECT " + FILE_VERSION_BO_COLS,
      "FROM file_version f",
      "JOIN document_version d ON f.id = d.id",
      "JOIN change c ON c.folder_version_id = d.change_id",
      "LEFT JOIN item i ON c.item_id = i.id",
      "JOIN virus_scan_status v on v.storage_id = f.storage_id",
      "WHERE f.id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "</script>"})
  @ResultType(FileVersionBO.class)
  @ConstructorArgs({
      // Constructor arguments are matched by position, so this order must follow the parameter
      // order of the FileVersionBO constructor. The id flag marks the column MyBatis uses to tell
      // rows apart.
      @Arg (column = "id", id = true, javaType = DocumentVersionId.class),
      @Arg (column = "document_id", javaType = DocumentId.class),
      @Arg (column = "version", javaType = int.class),
      @Arg (column = "name", javaType = String.class),
      @Arg (column = "change_id", javaType = DocumentVersionId.class),
      @Arg (column = "owner", javaType = PersonId.class),
      @Arg (column = "change_date", javaType = Instant.class),
      @Arg (column = "item_id", javaType = ItemId.class),
      @Arg (column = "first_published_change_id", javaType = DocumentVersionId.class),
      @Arg (column = "storage_id", javaType = StorageId.class),
      @Arg (column = "mime_type", javaType = String.class),
      @Arg (column = "file_size", javaType = long.class),
      @Arg (column = "deleted", javaType = boolean.class),
      @Arg (column = "video_teaser_id", javaType = VideoTeaserId.class),
      @Arg (column = "status", javaType = VirusScanStatus.class),
      @Arg (column = "tenant_id", javaType = TenantId.class),
  })
  @Results(id = FileVersionMapper.FILE_VERSION_BO_MAP)
  void getVersionsByIds(final ResultHandler<FileVersionBO> resultHandler,
      @Param("ids") final List<DocumentVersionId> ids);

  /**
   * Same joins and mapping as getVersionsByIds, but filtered by the document version's change_id
   * instead of its own id.
   */
  @Select({"<script>",
      "SELECT " + FileVersionMapper.FILE_VERSION_BO_COLS,
      "FROM file_version f",
      "JOIN document_version d ON f.id = d.id",
      "JOIN change c ON c.folder_version_id = d.change_id",
      "LEFT JOIN item i ON c.item_id = i.id",
      "JOIN virus_scan_status v on v.storage_id = f.storage_id",
      "WHERE d.change_id IN (<foreach collection='changeIds' item='i' separator=','>#{i}</foreach>)",
      "</script>"})
  @ResultType(FileVersionBO.class)
  @ResultMap(FileVersionMapper.FILE_VERSION_BO_MAP)
  void getFileVersionsByChangeIds(final ResultHandler<FileVersionBO> resultHandler,
      @Param("changeIds") final List<? extends DocumentVersionId> changeIds);


  /**
   * This query has no foreach, so it needs no <script> wrapper. It returns every version, across
   * all documents, that points at the given storage blob.
   */
  @Select({"SELECT " + FileVersionMapper.FILE_VERSION_BO_COLS,
      "FROM file_version f",
      "JOIN document_version d ON f.id = d.id",
      "JOIN change c ON c.folder_version_id = d.change_id",
      "LEFT JOIN item i ON c.item_id = i.id",
      "JOIN virus_scan_status v on v.storage_id = f.storage_id",
      "WHERE f.storage_id =#{storageId}"
  })
  @ResultType(FileVersionBO.class)
  @ResultMap(FileVersionMapper.FILE_VERSION_BO_MAP)
  List<FileVersionBO> getFileVersionsByStorageId(
      @Param("storageId") final StorageId storageId);

  /**
   * Only the latest version of each document is considered, because document.last_version_id must
   * equal the version id. The inner join on item limits rows to the given tenant's items. Columns
   * are aliased to the DTO's property names. Results are ordered by status descending, then newest
   * upload first.
   */
  @Select({"<script>",
      "SELECT dv.id as id, dv.document_id as documentId, dv.name as fileName, v.status, v.virus_signature_code,",
      "dv.change_date as uploadedAt, dv.owner as uploadedBy,",
      "v.status_updated_at as statusUpdatedAt, v.status_updated_by as statusUpdatedBy",
      "FROM file_version f",
      "JOIN document_version dv ON f.id = dv.id",
      "JOIN document d ON d.last_version_id = dv.id",
      "JOIN change c ON c.folder_version_id = dv.change_id",
      "JOIN item i ON c.item_id = i.id",
      "JOIN virus_scan_status v on v.storage_id = f.storage_id",
      "WHERE i.tenant_id = #{tenantId}",
      "AND v.status IN (<foreach collection='status' item='i' separator=','>#{i}</foreach>)",
      "ORDER BY v.status DESC, dv.change_date DESC",
      "</script>"
  })
  @ResultType(VirusScanResultIssueDto.class)
  List<VirusScanResultIssueDto> findLatestFileVersionsWithVirusScanIssues(
      @Param("tenantId") final TenantId tenantId,
      @Param("status") final List<VirusScanStatus> status);

  /**
   * Versions are ordered ascending, so each document's versions reach the ResultHandler oldest
   * first.
   */
  @Select({"<script>",
      "SELECT " + FILE_VERSION_BO_COLS,
      "FROM file_version f",
      "JOIN document_version d ON f.id = d.id",
      "JOIN change c ON c.folder_version_id = d.change_id",
      "LEFT JOIN item i ON c.item_id = i.id",
      "JOIN virus_scan_status v on v.storage_id = f.storage_id",
      "WHERE d.document_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "ORDER BY d.version ASC",
      "</script>"})
  @ResultType(FileVersionBO.class)
  @ResultMap(FileVersionMapper.FILE_VERSION_BO_MAP)
  void getVersionsByDocumentIds(final ResultHandler<FileVersionBO> resultHandler,
      @Param("ids") final List<? extends DocumentId> ids);

  /**
   * Versions are sorted newest-first so that a RowBounds of (0, n) keeps the n highest version
   * numbers. A null RowBounds applies no bound.
   */
  @Select({"<script>",
      "SELECT " + FILE_VERSION_BO_COLS,
      "FROM file_version f",
      "JOIN document_version d ON f.id = d.id",
      "JOIN change c ON c.folder_version_id = d.change_id",
      "LEFT JOIN item i ON c.item_id = i.id",
      "JOIN virus_scan_status v on v.storage_id = f.storage_id",
      "WHERE d.document_id = #{id}",
      "ORDER BY d.version DESC",
      "</script>"})
  @ResultType(FileVersionBO.class)
  @ResultMap(FILE_VERSION_BO_MAP)
  List<FileVersionBO> getLastVersionsByDocumentId(
      @Param("id") final DocumentId id,
      final @Nullable RowBounds rowBounds);

  /**
   * Deletes only the file_version side; FileVersionDAOImpl deletes the matching document_version
   * rows afterwards.
   */
  @Delete({"<script>",
      "DELETE FROM file_version WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "</script>"})
  void deleteByIds(@Param("ids") final List<DocumentVersionId> ids);

  /**
   * The subquery finds the ids of file versions whose change belongs to the item, and the outer
   * DELETE removes exactly those rows.
   */
  @Delete({"DELETE FROM file_version f",
      "WHERE f.id IN (",
      "   SELECT f2.id",
      "   FROM file_version f2",
      "       JOIN document_version dv ON dv.id = f2.id",
      "       JOIN change c ON c.folder_version_id = dv.change_id",
      "   WHERE c.item_id = #{itemId}",
      ")"})
  void deleteAllForItem(ItemId itemId);

  /**
   * A storage id can come back once per matching version, because there is no DISTINCT here. The
   * DAO collapses the duplicates into a set.
   */
  @Select({"<script>",
      "SELECT fv.storage_id",
      "FROM file_version fv",
      "JOIN document_version dv ON fv.id = dv.id",
      "WHERE dv.change_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
      "</script>"})
  @ResultType(StorageId.class)
  void getStorageIdsIntroducedInChange(final ResultHandler<StorageId> resultHandler,
      @Param("ids") final List<DocumentVersionId> ids);

  /**
   * The EXISTS ties each file_version row to its document_version row by id. Only rows whose
   * change_id is in the list are deleted.
   */
  @Delete({"<script>",
      "DELETE FROM file_version fv",
      "WHERE EXISTS (SELECT 1 FROM document_version dv WHERE dv.id = fv.id",
      "AND dv.change_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>))",
      "</script>"})
  void deleteIntroducedByChanges(@Param("ids") final List<DocumentVersionId> ids);

  /**
   * DISTINCT returns each referenced storage id once. Ids of the input that no file_version row
   * uses are left out, so the result is the referenced subset.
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
   * document_version is joined twice on the same id: alias d supplies FILE_VERSION_BO_COLS, and
   * alias dv drives the join to change.
   */
  @Select({"SELECT " + FILE_VERSION_BO_COLS,
      "FROM file_version f",
      "   JOIN document_version d ON f.id = d.id",
      "   JOIN document_version dv ON f.id = dv.id",
      "   JOIN change c ON c.folder_version_id = dv.change_id",
      "   LEFT JOIN item i ON c.item_id = i.id",
      "   JOIN virus_scan_status v ON v.storage_id = f.storage_id",
      "WHERE c.item_id = #{id}"})
  @ResultType(FileVersionBO.class)
  @ResultMap(FILE_VERSION_BO_MAP)
  List<FileVersionBO> getAllVersionsForItem(@Param("id") final ItemId id);

  /**
   * Filters the set of storage-ids from the file-versions of
   * the provided item-id for ids not referenced by any other item.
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
      "WHERE setB.storage_id IS NULL"
  })
  @ResultType(StorageId.class)
  Set<StorageId> getExclusiveStorageIdsForItem(@Param("id") final ItemId id);

  @Update("""
      UPDATE file_version
      SET video_teaser_id = #{videoTeaserId}
      WHERE id = #{videoItemId}
  """)
  void setVideoTeaser(final DocumentVersionId videoItemId, final VideoTeaserId videoTeaserId);

  /**
   * Sets the teaser column to null for the given version id and leaves the rest of the row
   * unchanged.
   */
  @Update("""
      UPDATE file_version
      SET video_teaser_id = null
      WHERE id = #{videoItemId}
  """)
  void deleteVideoTeaser(final DocumentVersionId videoItemId);

}
