/*
 * MyBatis mapper holding the SQL for the settings table, which keeps one row per tenant keyed by
 * tenant_id.
 */
package de.braretix.drive.persistence.settings;

import de.braretix.drive.common.settings.model.SettingsBO;
import de.braretix.drive.common.tenant.model.TenantId;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface SettingsMapper {

    /**
     * Upsert: inserting again for an existing tenant_id overwrites both flags instead of failing,
     * so saving public links off for a tenant that had them on replaces that row's value.
     */
    @Insert("""
        INSERT INTO settings (tenant_id, public_links_enabled, antivirus_enabled)
            VALUES (#{tenantId}, #{publicLinksEnabled}, #{antivirusEnabled})
            ON CONFLICT (tenant_id)
            DO UPDATE SET public_links_enabled = #{publicLinksEnabled}, antivirus_enabled = #{antivirusEnabled}
""")
    void insert(final SettingsBO settings);

    /**
     * Returns null when the tenant has no row; tenant_id being the conflict target keeps at most
     * one row per tenant.
     */
    @Select("SELECT tenant_id, public_links_enabled, antivirus_enabled FROM settings WHERE tenant_id = #{tenantId}")
    SettingsBO getSettings(final TenantId tenantId);

    @Select("SELECT tenant_id, public_links_enabled, antivirus_enabled FROM settings")
    List<SettingsBO> getAllSettings();
}
