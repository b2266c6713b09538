/*
 * Maps public link operations onto SQL against the public_links table through MyBatis annotations.
 * Lookups by link or by document hide expired rows by comparing expiration_date with the
 * database's clock_timestamp(), while one query returns link IDs regardless of expiry. Rows are
 * built through the PublicLinkBO constructor from columns in a fixed order. The queries that take
 * sets expand them into IN lists with foreach.
 */
package de.braretix.drive.persistence.publiclinks;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.publiclinks.model.PublicLinkBO;
import de.braretix.drive.common.tenant.model.TenantId;

import java.time.Instant;
import java.util.List;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.annotations.Arg;
import org.apache.ibatis.annotations.ConstructorArgs;
import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.type.JdbcType;

/**
 * MyBatis mapper for public links.
 */
@ParametersAreNonnullByDefault
@Mapper
public interface PublicLinkMapper {

    /**
     * A link whose expiration_date is null never expires. A link with a past date yields null
     * here, even while its row still exists until deleteExpiredLinks runs. The Arg entries bind to
     * constructor parameters by position, so their order must match the PublicLinkBO constructor.
     */
    @Select({ //
            "SELECT link_id, document_id, expiration_date, creator, tenant_id, ctime, password ", //$NON-NLS-1$
            "FROM public_links ", //$NON-NLS-1$
            "WHERE link_id = #{linkID} ", //$NON-NLS-1$
            "AND (expiration_date IS NULL OR expiration_date > clock_timestamp())"}) //$NON-NLS-1$
    @ConstructorArgs({ @Arg(javaType = String.class, column = "link_id", id = true), //$NON-NLS-1$
            @Arg(javaType = DocumentId.class, column = "document_id"), //$NON-NLS-1$
            @Arg(javaType = Instant.class, column = "expiration_date"), //$NON-NLS-1$
            @Arg(javaType = PersonId.class, column = "creator"), //$NON-NLS-1$
            @Arg(javaType = TenantId.class, column = "tenant_id"), //$NON-NLS-1$
            @Arg(javaType = Instant.class, column = "ctime"), //$NON-NLS-1$
            @Arg(javaType = String.class, column = "password", jdbcType = JdbcType.VARCHAR), //$NON-NLS-1$
    })
    @CheckForNull
    PublicLinkBO getPublicLink(@Param("linkID") String linkID);

    /**
     * ctime is not listed, so its value comes from the table definition. A DuplicateKeyException
     * thrown by this insert is what makes the DAO generate a new ID and retry.
     */
    @Insert({ //
            "INSERT INTO public_links(link_id, document_id, tenant_id, expiration_date, creator, password)", //$NON-NLS-1$
            "VALUES (#{id}, #{fileId}, #{tenantId}, #{expirationDate}, #{personId}, #{password})" //$NON-NLS-1$
    })
    void createPublicLink(@Param("id") String linkID, @Param("fileId") DocumentId fileId, //$NON-NLS-1$ //$NON-NLS-2$
            @Param("tenantId") TenantId tenantId,
            @Param("expirationDate") Instant expirationDate, @Param("personId") PersonId personId, //$NON-NLS-1$
            @Param("password") @Nullable String password);

    /**
     * Uses the same row mapping and expiry filter as getPublicLink, with the newest link first by
     * ctime. A document with no live links yields an empty list.
     */
    @Select({ //
            "SELECT link_id, document_id, expiration_date, creator, tenant_id, ctime, password ", //$NON-NLS-1$
            "FROM public_links ", //$NON-NLS-1$
            "WHERE document_id = #{fileId} ", //$NON-NLS-1$
            "AND (expiration_date IS NULL OR expiration_date > clock_timestamp()) ", //$NON-NLS-1$
            "ORDER by ctime DESC"}) //$NON-NLS-1$
    @ConstructorArgs({ @Arg(javaType = String.class, column = "link_id", id = true), //$NON-NLS-1$
            @Arg(javaType = DocumentId.class, column = "document_id"), //$NON-NLS-1$
            @Arg(javaType = Instant.class, column = "expiration_date"), //$NON-NLS-1$
            @Arg(javaType = PersonId.class, column = "creator"), //$NON-NLS-1$
            @Arg(javaType = TenantId.class, column = "tenant_id"), //$NON-NLS-1$
            @Arg(javaType = Instant.class, column = "ctime"), //$NON-NLS-1$
            @Arg(javaType = String.class, column = "password"), //$NON-NLS-1$
    })
    @Nonnull
    List<PublicLinkBO> getPublicLinks(@Param("fileId") DocumentId fileId);

    /**
     * Returns each document ID that has at least one live link. Because the result is a Set, a
     * document with several links appears once. An empty input set would produce an invalid IN ()
     * clause, which is why the DAO returns early.
     */
    @Select({"<script>", //
            "SELECT document_id FROM public_links ", //
            "WHERE document_id in (<foreach collection='documentsToCheck' item='i' separator=','>#{i}</foreach>) ", //
            "AND (expiration_date IS NULL OR expiration_date > clock_timestamp())", //
            "</script>"})
    @Nonnull
    Set<DocumentId> hasLinks(@Param("documentsToCheck") Set<DocumentId> documentsToCheck);

    /**
     * Both the document ID and the link ID must match, so a link ID passed with the wrong document
     * deletes nothing.
     */
    @Delete({ //
            "DELETE FROM public_links", //
            "WHERE document_id = #{fileID} AND link_id = #{linkID}"}) //$NON-NLS-1$
    void deleteLink(@Param("fileID") DocumentId fileID, @Param("linkID") String linkID); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * The strict less-than means links with a null expiration_date are never removed by this
     * statement.
     */
    @Delete("DELETE FROM public_links WHERE expiration_date < clock_timestamp()") //$NON-NLS-1$
    void deleteExpiredLinks();

    @Delete("DELETE FROM public_links WHERE tenant_id = #{tenantId}")
    void deleteAllForTenant(@Param("tenantId") TenantId tenantId);

    /**
     * Has no expiry filter, so expired links that are still stored are included, unlike in
     * getPublicLinks.
     */
    @Select({"<script>", //
            "SELECT link_id FROM public_links ", //
            "WHERE document_id in (<foreach collection='documentIds' item='i' separator=','>#{i}</foreach>) ", //
            "</script>"})
    @Nonnull
    Set<String> getPublicLinksIncludingExpired(@Param("documentIds") Set<DocumentId> documentIds);

    /**
     * The set element strips the trailing comma. For example, a non-null password with a null date
     * yields SET password = ? only.
     */
    @Update({"<script>", //
            "UPDATE public_links", //
            "<set>", //
            "   <if test=\"expirationDate != null\">expiration_date = #{expirationDate},</if>", //
            "   <if test=\"password != null\">password = #{password},</if>", //
            "</set>", //
            "WHERE document_id = #{fileID} AND link_id = #{linkID}", //
            "</script>"})
    void updateLink(@Param("fileID") DocumentId fileID, @Param("linkID") String linkID, //
            @Param("expirationDate") @Nullable Instant expirationDate, //
            @Param("password") @Nullable String password);
}
