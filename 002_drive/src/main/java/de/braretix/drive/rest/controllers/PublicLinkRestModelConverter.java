/*
 * Converts PublicLinkBO objects into PublicLink REST models. All creators are loaded in one batch
 * lookup, and each public URL is built from the configured domain prefix, with the tenant's
 * subdomain inserted into the host when there is one. Links whose creator cannot be found are
 * dropped from the result.
 */
package de.braretix.drive.rest.controllers;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.person.PersonService;
import de.braretix.drive.business.tenant.TenantService;
import de.braretix.drive.common.person.model.PersonBO;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.publiclinks.model.PublicLinkBO;
import de.braretix.drive.common.tenant.model.TenantBO;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.rest.models.PublicLink;
import de.braretix.drive.rest.util.PersonUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

/**
 * RefreshScope makes Spring Cloud recreate the bean on a configuration refresh, so a changed
 * domain prefix takes effect.
 */
@Component
@RefreshScope
public class PublicLinkRestModelConverter
{

	private final String _systemDomainPrefix;
	private final PersonService _personService;
	private final TenantService _tenantService;

	@Autowired
	PublicLinkRestModelConverter(
			@Value("${just.common.system.domainprefix}")
			final String systemDomainPrefix,
			final PersonService personService,
			final TenantService tenantService)
	{
		_systemDomainPrefix = systemDomainPrefix;
		_personService = personService;
		_tenantService = tenantService;
	}

	public ImmutableList<PublicLink> convertBOsToAPIModels(final ImmutableList<PublicLinkBO> linkBOs)
	{
		// Collecting creators into a set removes duplicates, so each person is requested once
		// however many links they made.
		final ImmutableMap<PersonId, PersonBO> creators = _personService.getPersonsByIds(
				linkBOs.stream()
						.map(PublicLinkBO::getCreator)
						.collect(ImmutableSet.toImmutableSet()));
		// The filter guarantees that the requireNonNull below never fails, but it shrinks the
		// result for links with unknown creators.
		return linkBOs.stream()
				.filter(input -> creators.containsKey(input.getCreator()))
				.map(input -> new PublicLink(
						input.getId(),
						input.getDocumentId(),
						input.getExpirationDate(),
						PersonUtil.personFromBO(Objects.requireNonNull(creators.get(input.getCreator()))),
						input.getCreationDate(),
						linkIdToURL(input.getId(), input.getTenantId()),
						input.isPasswordProtected()))
				.collect(ImmutableList.toImmutableList());
	}

	/**
	 * Converts through the list path. If the creator is not found, the list is empty and get(0)
	 * throws IndexOutOfBoundsException.
	 */
	public PublicLink convertSingleBONullSafe(final PublicLinkBO link)
	{
		return convertBOsToAPIModels(ImmutableList.of(link)).get(0);
	}

	private String linkIdToURL(final String linkId, final @Nullable TenantId tenantId)
	{
		String tenantSubdomain = getTenantSubdomain(tenantId);
		String hostPrefix = addSubdomainToHost(_systemDomainPrefix, tenantSubdomain);
		return hostPrefix + "/drive/s/" + linkId;
	}

	/**
	 * Returns null for a missing tenant id, an unknown tenant or an empty subdomain, and the
	 * caller treats all three the same.
	 */
	private @Nullable String getTenantSubdomain(final @Nullable TenantId tenantId)
	{
		if (tenantId == null)
		{
			return null;
		}

		TenantBO tenant = _tenantService.getTenant(tenantId);
		if (tenant == null || Strings.isNullOrEmpty(tenant.subdomain()))
		{
			return null;
		}

		return tenant.subdomain();
	}

	/**
	 * The prefix is returned unchanged when either input is empty, when the parsed URI has no
	 * host, or when parsing fails. Otherwise only the host is rewritten, keeping scheme, user
	 * info, port (-1 means none), path, query and fragment.
	 */
	private String addSubdomainToHost(final String urlPrefix, final @Nullable String subdomain)
	{
		if (Strings.isNullOrEmpty(subdomain) || Strings.isNullOrEmpty(urlPrefix))
		{
			return urlPrefix;
		}
		else
		{
			try
			{
				URI uri = new URI(urlPrefix);
				String host = uri.getHost();
				if (Strings.isNullOrEmpty(host))
				{
					return urlPrefix;
				}
				else
				{
					return new URI(
							uri.getScheme(),
							uri.getUserInfo(),
							subdomain + "." + host,
							uri.getPort(),
							uri.getPath(),
							uri.getQuery(),
							uri.getFragment()).toString();
				}
			}
			catch (URISyntaxException e)
			{
				return urlPrefix;
			}
		}
	}
}
