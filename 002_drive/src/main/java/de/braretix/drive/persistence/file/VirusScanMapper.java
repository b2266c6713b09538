/*
 * MyBatis mapper for virus_scan_status, holding one row per storage id. The insert skips storage
 * ids that already have a row. The two updates either record a scanner result or a manual status
 * override. The reads fetch one record, list NOT_SCANNED ids newest first, or count QUEUED rows.
 */
package de.braretix.drive.persistence.file;

import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.file.model.VirusScanBo;
import de.braretix.drive.common.file.model.VirusScanCreateBo;
import de.braretix.drive.common.file.model.VirusScanUpdateStatusBo;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultType;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.session.RowBounds;

@Mapper
public interface VirusScanMapper {

    /**
     * ON CONFLICT (storage_id) DO NOTHING depends on a unique constraint on storage_id, and a
     * second insert leaves the existing status untouched. The signature code is bound by the name
     * virusSignatureCode, without an underscore.
     */
    @Insert("INSERT INTO virus_scan_status(storage_id, status, virus_signature_code, scan_date, create_date)\n" +
            "VALUES (#{_storageId}, #{_virusScanStatus}, #{virusSignatureCode} ,#{_scanDate}, #{_createDate})\n" +
            "ON CONFLICT (storage_id) DO NOTHING;\n")
    void insertVirusScan(VirusScanCreateBo createBo);

    /**
     * Writes the scan outcome fields and leaves status_updated_by and status_updated_at as they
     * were.
     */
    @Update("""
                UPDATE virus_scan_status
                SET status = #{_virusScanStatus}, virus_signature_code = #{virusSignatureCode}, scan_date = #{_scanDate}
                WHERE storage_id = #{_storageId}
            """
    )
    void setVirusScanResult(VirusScanBo virusScanBo);

    /**
     * Writes the new status together with who changed it and when; the signature code and scan
     * date are kept.
     */
    @Update("""
                UPDATE virus_scan_status
                SET status = #{_newStatus}, status_updated_by = #{_statusUpdatedBy}, status_updated_at = #{_statusUpdatedAt}
                WHERE storage_id = #{_storageId}
            """
    )
    void overrideVirusScanStatus(VirusScanUpdateStatusBo statusUpdateBo);

    /**
     * Returns null when no row matches; more than one matching row would make MyBatis throw
     * TooManyResultsException.
     */
    @Select(
        """
                SELECT storage_id, status, virus_signature_code, scan_date FROM virus_scan_status
                WHERE storage_id = #{storageId}
            """
    )
    @ResultType(VirusScanBo.class)
    VirusScanBo findVirusScanStatus(StorageId storageId);

    @Delete(
        """
                <script>
                    DELETE FROM virus_scan_status WHERE storage_id IN (<foreach collection='ids' item='i' separator=','>#{i}</foreach>)
                </script>
            """
    )
    void deleteVirusScanStatus(@Param("ids") final Set<StorageId> storageIds);

    /**
     * Ordering by create_date DESC puts the newest requests first, and the caller's RowBounds then
     * takes the leading rows.
     */
    @Select("SELECT storage_id FROM virus_scan_status WHERE status " +
            "= 'NOT_SCANNED' ORDER BY create_date DESC;\n")
    @ResultType(StorageId.class)
    List<StorageId> findAllWithStatusNotScannedLatestFirst(RowBounds rowBounds);


    /**
     * COUNT(*) always yields exactly one row, so returning a primitive int never meets a null.
     */
    @Select("SELECT COUNT(*) FROM virus_scan_status WHERE status = 'QUEUED';\n")
    @ResultType(Integer.class)
    int countQueuedVirusScans();
}
