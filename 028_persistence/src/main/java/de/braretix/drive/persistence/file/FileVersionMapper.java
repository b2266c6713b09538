/*
 * Declares the MyBatis SQL for file versions: inserting the file-specific part, selecting full
 * FileVersionBO rows by version id, change id or document id, and handling storage ids per change.
 * Every full select joins file_version, document_version and change and reads the shared column
 * list, so all of them reuse the one constructor mapping declared on getVersionsByIds. Multi-row
 * selects stream into a ResultHandler; the one exception is the newest-first lookup, which returns
 * a list bounded by RowBounds.
 */
package de.braretix.drive.persistence.file;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.List;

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
import org.joda.time.DateTime;

@ParametersAreNonnullByDefault
@Mapper
public interface FileVersionMapper {

	public static final String FILE_VERSION_BO_MAP = "FileBoMap";
	/**
	 * Column list using the table aliases d, f and c. Every query that uses it must name its
	 * tables with exactly these aliases.
	 */
	public static final String FILE_VERSION_BO_COLS =
			"d.document_id, d.version, d.name, d.change_id, d.first_published_change_id, d.owner, d.change_date," +
					" f.id, f.storage_id, f.mime_type, f.file_size, f.deleted, c.item_id";

	/**
	 * Writes only the file-specific part of a version; the placeholders read the model's
	 * underscore-prefixed properties. The id is the same one the DAO uses for the document_version
	 * row written from the same model.
	 */
	@Insert({ "INSERT INTO file_version(id, storage_id, mime_type, file_size, deleted)",
			"VALUES (#{_id}, #{_storageId}, #{_mimeType}, #{_fileSize}, #{_deleted})" })
	void insertFileVersion(FileVersionCreateModel model);

	@Select({ "<script>",
			"SELECT " + FILE_VERSION_BO_COLS,
			"FROM file_version f",
			"JOIN document_version d ON f.id = d.id",
			"JOIN change c ON c.folder_version_id = d.change_id",
			"WHERE f.id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
			"</script>"
	})
	@ResultType(FileVersionBO.class)

	@ConstructorArgs(value = {
			@Arg(id = true, column = "id", javaType = DocumentVersionId.class),
			@Arg(column = "document_id", javaType = DocumentId.class),
			@Arg(column = "version", javaType = int.class),
			@Arg(column = "name", javaType = String.class),
			@Arg(column = "change_id", javaType = DocumentVersionId.class),
			@Arg(column = "owner", javaType = PersonId.class),
			@Arg(column = "change_date", javaType = DateTime.class),
			@Arg(column = "item_id", javaType = ItemId.class),
			@Arg(column = "first_published_change_id", javaType = DocumentVersionId.class),
			@Arg(column = "storage_id", javaType = StorageId.class),
			@Arg(column = "mime_type", javaType = String.class),
			@Arg(column = "file_size", javaType = long.class),
			@Arg(column = "deleted", javaType = boolean.class),
	})
	@Results(id = FILE_VERSION_BO_MAP, value = {})
	void getVersionsByIds(ResultHandler<FileVersionBO> resultHandler, @Param("ids") List<DocumentVersionId> ids);

	/**
	 * Uses the same joins, selecting by change id; the DAO groups the rows by each version's
	 * change id.
	 */
	@Select({ "<script>",
			"SELECT " + FILE_VERSION_BO_COLS,
			"FROM file_version f",
			"JOIN document_version d ON f.id = d.id",
			"JOIN change c ON c.folder_version_id = d.change_id",
			"WHERE d.change_id IN (<foreach collection='changeIds' item='i' separator=','>#{i}</foreach>)",
			"</script>"
	})
	@ResultType(FileVersionBO.class)
	@ResultMap(FILE_VERSION_BO_MAP)
	void getFileVersionsByChangeIds(ResultHandler<FileVersionBO> resultHandler,
			@Param("changeIds") List<? extends DocumentVersionId> changeIds);

	/**
	 * When filterPublicOnly is true, the if block keeps only versions that have a first published
	 * change. The ascending version order is what gives the DAO its oldest-first lists.
	 */
	@Select({ "<script>",
			"SELECT " + FILE_VERSION_BO_COLS,
			"FROM file_version f",
			"JOIN document_version d ON f.id = d.id",
			"JOIN change c ON c.folder_version_id = d.change_id",
			"WHERE d.document_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
			"<if test=\"filterPublicOnly\">AND d.first_published_change_id IS NOT NULL</if>",
			"ORDER BY d.version ASC",
			"</script>"
	})
	@ResultType(FileVersionBO.class)
	@ResultMap(FILE_VERSION_BO_MAP)
	void getVersionsByDocumentIds(ResultHandler<FileVersionBO> resultHandler,
			@Param("ids") List<? extends DocumentId> ids,
			@Param("filterPublicOnly") boolean filterPublicOnly);

	/**
	 * Returns rows newest first. The SQL has no row limit; the caller's RowBounds cuts the result
	 * inside MyBatis, so limit 1 yields the highest version that passes the filter.
	 */
	@Select({ "<script>",
			"SELECT " + FILE_VERSION_BO_COLS,
			"FROM file_version f",
			"JOIN document_version d ON f.id = d.id",
			"JOIN change c ON c.folder_version_id = d.change_id",
			"WHERE d.document_id = #{id}",
			"<if test=\"filterPublicOnly\">AND d.first_published_change_id IS NOT NULL</if>",
			"ORDER BY d.version DESC",
			"</script>"
	})
	@ResultType(FileVersionBO.class)
	@ResultMap(FILE_VERSION_BO_MAP)
	@Nonnull
	List<FileVersionBO> getLastVersionsByDocumentId(
			@Param("id") DocumentId id,
			@Param("filterPublicOnly") boolean filterPublicOnly,
			@Nullable RowBounds rowBounds);

	/**
	 * Removes only file_version rows; the DAO deletes the matching document_version rows right
	 * afterwards.
	 */
	@Delete({ "<script>",
		"DELETE FROM file_version",
		"WHERE id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
		"</script>" })
	void deleteByIds(@Param("ids") List<DocumentVersionId> ids);

	/**
	 * Yields one storage id per file version whose document_version change_id is in the list, so
	 * repeated storage ids may occur.
	 */
	@ResultType(StorageId.class)
	@Select({ "<script>",
		"SELECT fv.storage_id",
		"FROM file_version fv",
		"JOIN document_version dv ON fv.id = dv.id",
		"WHERE dv.change_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
		"</script>" })
	void getStorageIdsIntroducedInChange(
			ResultHandler<StorageId> resultHandler,
			@Param("ids") List<DocumentVersionId> ids);

	/**
	 * Deletes the file_version rows whose document_version row carries one of the change ids,
	 * using a correlated EXISTS; the document_version rows stay.
	 */
	@Delete({ "<script>",
		"DELETE FROM file_version fv",
		"WHERE EXISTS (SELECT 1 FROM document_version dv WHERE dv.id = fv.id ",
		"AND dv.change_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>))",
		"</script>" })
	void deleteIntroducedByChanges(@Param("ids") List<DocumentVersionId> ids);

	/**
	 * Returns each given storage id that occurs in file_version, once per row that references it.
	 */
	@ResultType(StorageId.class)
	@Select({ "<script>",
		"SELECT fv.storage_id",
		"FROM file_version fv",
		"WHERE fv.storage_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)",
		"</script>" })
	void filterExistingStorageIds(
			ResultHandler<StorageId> resultHandler,
			@Param("ids") List<StorageId> ids);

}
