/*
 * MyBatis mapper holding the SQL for the drive_version and version_update_process tables. Versions
 * get a database-generated key, and the newest version is the one with the highest id. Processes
 * are inserted from their business objects and have their status changed by id. They are read
 * either per version or as the newest completed process of each processor type. The constructor
 * mapping declared on getProcessesForVersion is registered under an id, so the per-type query
 * reuses it.
 */
package de.braretix.drive.persistence.versionupdate;

import de.braretix.drive.common.versionupdate.model.DriveVersionBO;
import de.braretix.drive.common.versionupdate.model.DriveVersionId;
import de.braretix.drive.common.versionupdate.model.DriveVersionUpdateProcessBO;
import de.braretix.drive.common.versionupdate.model.DriveVersionUpdateProcessStatus;
import de.braretix.drive.common.versionupdate.model.UpdateProcessId;
import de.braretix.drive.common.versionupdate.model.UpdateProcessorType;

import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.annotations.Arg;
import org.apache.ibatis.annotations.ConstructorArgs;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.MapKey;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@ParametersAreNonnullByDefault
@Mapper
public interface DriveVersionMapper {

    /**
     * The generated id column is written back into the id property of the VersionCreateModel
     * passed in, which is how the DAO learns the new version's key.
     */
    @Options(useGeneratedKeys = true, keyColumn = "id", keyProperty = "id")
    @Insert( {
            "INSERT INTO drive_version( version)",
            "VALUES (#{_version})" })
    void insert(VersionCreateModel createModel);

    /**
     * The window function puts the overall max(id) on every row, so the outer filter keeps only
     * the row with the highest id. On an empty table no row matches and null is returned.
     */
    @Select( {
            "<script>",
            "SELECT * ",
            "FROM ( SELECT max(id) OVER () max_version_id, id, version FROM drive_version) v",
            "WHERE id = v.max_version_id",
            "</script>"
    })
    @ConstructorArgs( {
            @Arg(javaType = DriveVersionId.class, column = "id", id = true),
            @Arg(javaType = String.class, column = "version")
    })
    @CheckForNull
    DriveVersionBO getLastestVersion();

    /**
     * Values are read from the business object's underscore-prefixed properties, so the process ID
     * and version ID must be set before this is called.
     */
    @Insert( {
            "INSERT INTO version_update_process(drive_version_id, id, processor_type, status, processor_version)",
            "VALUES ( #{_driveVersionId}, #{_processId}, #{_processorType}, #{_status}, #{_processorVersion})"
    })
    void insertProcess(DriveVersionUpdateProcessBO process);

    @Update( {
            "UPDATE version_update_process",
            "SET status = #{status} WHERE id = #{processId}"
    })
    void updateProcess(@Param("processId") final UpdateProcessId processId, @Param("status") final DriveVersionUpdateProcessStatus status);

    /**
     * When status is null the condition is left out and every process of the version is returned,
     * ordered by process id.
     */
    @Select( {
            "<script>",
            "SELECT * FROM version_update_process ",
            "WHERE drive_version_id = #{versionId} ",
            "<if test=\"status != null\"> AND status = #{status}</if>",
            "ORDER BY id ASC",
            "</script>"
    })
    @ConstructorArgs( {
            @Arg(javaType = DriveVersionId.class, column = "drive_version_id"),
            @Arg(javaType = UpdateProcessId.class, column = "id", id = true),
            @Arg(javaType = UpdateProcessorType.class, column = "processor_type"),
            @Arg(javaType = DriveVersionUpdateProcessStatus.class, column = "status"),
            @Arg(javaType = int.class, column = "processor_version")
    })
    @Results(id = "DriveVersionUpdateProcessBOMap")
    @Nonnull
    List<DriveVersionUpdateProcessBO> getProcessesForVersion(@Param("versionId") DriveVersionId versionId, @Param("status") @Nullable DriveVersionUpdateProcessStatus status);

    /**
     * Among COMPLETE processes, each row is given the highest drive_version_id of its processor
     * type, and only rows at that version remain. For example, COMPLETE rows of one type at
     * versions 3 and 5 leave only the version 5 row. The map is keyed by each row's processorType,
     * so if two rows of one type share that version, only one of them is kept.
     */
    @Select( {
            "<script>",
            "SELECT * FROM (SELECT max(drive_version_id) over (partition by processor_type) max_version_id, id, drive_version_id, processor_type, processor_version, status FROM version_update_process dvup WHERE status = 'COMPLETE' ) vp ",
            "WHERE vp.drive_version_id = max_version_id",
            "</script>"
    })
    @ResultMap("DriveVersionUpdateProcessBOMap")
    @MapKey("processorType")
    @Nonnull
    Map<UpdateProcessorType , DriveVersionUpdateProcessBO> getLatestCompletedProcessesVersions();
}
