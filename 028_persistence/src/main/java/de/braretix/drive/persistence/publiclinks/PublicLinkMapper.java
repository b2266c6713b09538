/*
 * Maps public link operations onto SQL against the public_links table through MyBatis annotations.
 * The single-link, per-document and per-set reads ignore rows whose expiration_date has passed
 * according to the database's clock_timestamp(). A null expiration_date means the link never
 * expires. getPublicLinksIncludingExpired applies no such filter. Set parameters are expanded into
 * IN lists with foreach scripts, and updateLink builds its SET clause only from non-null
 * arguments.
 */
package de.braretix.drive.persistence.publiclinks;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.publiclinks.model.PublicLinkBO;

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
import org.joda.time.DateTime;

/**
 * Database access for {@link PublicLinkDAO}.
 */
@ParametersAreNonnullByDefault
@Mapper
public interface PublicLinkMapper
{
	/**
	 * Gets a public link by its ID.
	 *
	 * @param linkID the ID to look up
	 *
	 * @return the public link or <code>null</code> if there is no such link
	 */
	@ConstructorArgs(
	{
		// Columns feed PublicLinkBO's constructor in this order, so these entries must match its
		// parameter order; password is given an explicit VARCHAR JDBC type.
		@Arg(javaType = String.class, column = "link_id", id = true),
		@Arg(javaType = DocumentId.class, column = "document_id"),
		@Arg(javaType = DateTime.class, column = "expiration_date"),
		@Arg(javaType = PersonId.class, column = "creator"),
		@Arg(javaType = DateTime.class, column = "ctime"),
		@Arg(javaType = String.class, column = "password", jdbcType = JdbcType.VARCHAR),
	})
	@Select(
	{
		"SELECT link_id, document_id, expiration_date, creator, ctime, password ",
		"FROM public_links ",
		"WHERE link_id = #{linkID} ",
		"AND (expiration_date IS NULL OR expiration_date > clock_timestamp())"
	})
	@CheckForNull
	PublicLinkBO getPublicLink(@Param("linkID") String linkID);

	/**
	 * Stores a new public link.
	 *
	 * @throws DuplicateKeyException if the id is already in use
	 */
	@Insert(
	{
		"INSERT INTO public_links(link_id, document_id, expiration_date, creator)",
		"VALUES (#{id}, #{fileId}, #{expirationDate}, #{personId})"
	})
	void createPublicLink(
	    @Param("id") String id, @Param("fileId") DocumentId fileId, @Param("expirationDate") DateTime expirationDate,
	    @Param("personId") PersonId personId);

	/**
	 * Gets all links for a given document.
	 *
	 * @return a list of existing links
	 */
	@ConstructorArgs(
	{
		// Same constructor mapping as getPublicLink, but without an explicit JDBC type on
		// password.
		@Arg(javaType = String.class, column = "link_id", id = true),
		@Arg(javaType = DocumentId.class, column = "document_id"),
		@Arg(javaType = DateTime.class, column = "expiration_date"),
		@Arg(javaType = PersonId.class, column = "creator"),
		@Arg(javaType = DateTime.class, column = "ctime"),
		@Arg(javaType = String.class, column = "password"),
	})
	@Select(
	{
		"SELECT link_id, document_id, expiration_date, creator, ctime, password ",
		"FROM public_links ",
		"WHERE document_id = #{fileId} ",
		"AND (expiration_date IS NULL OR expiration_date > clock_timestamp()) ",
		"ORDER by ctime DESC"
	})
	@Nonnull
	List<PublicLinkBO> getPublicLinks(@Param("fileId") DocumentId fileId);

	/**
	 * Returns those of the given document IDs that have at least one unexpired link; several links
	 * on one document collapse into a single Set element.
	 */
	@Select(
	{
		"<script>",
		"SELECT document_id FROM public_links ",
		"WHERE document_id in (<foreach collection='documentsToCheck' item='i' separator=','>#{i}</foreach>) ",
		"AND (expiration_date IS NULL OR expiration_date > clock_timestamp())",
		"</script>"
	})
	@Nonnull
	Set<DocumentId> hasLinks(@Param("documentsToCheck") Set<DocumentId> documentsToCheck);

	/**
	 * Matches on both document and link ID, so a link ID paired with a different document deletes
	 * nothing.
	 */
	@Delete(
	{
		"DELETE FROM public_links",
		"WHERE document_id = #{fileID} AND link_id = #{linkID}"
	})
	void deleteLink(@Param("fileID") DocumentId fileID, @Param("linkID") String linkID);

	/**
	 * Rows with a null expiration_date never satisfy this comparison, so links without an expiry
	 * are kept.
	 */
	@Delete("DELETE FROM public_links WHERE expiration_date < clock_timestamp()")
	void deleteExpiredLinks();

	/**
	 * Returns the IDs of every link on the given documents, expired or not, because no expiration
	 * condition is applied.
	 */
	@Select(
	{
		"<script>",
		"SELECT link_id FROM public_links ",
		"WHERE document_id in (<foreach collection='documentIds' item='i' separator=','>#{i}</foreach>) ",
		"</script>"
	})
	@Nonnull
	Set<String> getPublicLinksIncludingExpired(@Param("documentIds") Set<DocumentId> documentIds);

	/**
	 * Each <if> emits an assignment with a trailing comma, which the <set> element strips. For
	 * example, with only a password the statement renders SET password = ?. If both values were
	 * null, the SET clause would be empty, which is why the DAO checks first.
	 */
	@Update(
	{
		"<script>",
		"UPDATE public_links",
		"<set>",
		"   <if test=\"expirationDate != null\">expiration_date = #{expirationDate},</if>",
		"   <if test=\"password != null\">password = #{password},</if>",
		"</set>",
		"WHERE document_id = #{fileID} AND link_id = #{linkID}",
		"</script>"
	})
	void updateLink(
	    @Param("fileID") DocumentId fileID, @Param("linkID") String linkID,
	    @Nullable @Param("expirationDate") DateTime expirationDate, @Nullable @Param("password") String password);
}
