/*
 * HTTP client for the people service, built on a RestTemplate and a base URL taken from the
 * just-people.internal.api.url property.
 */
package de.braretix.drive.business.server.business.impl;

import de.braretix.drive.business.server.business.PeopleApiConnector;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.common.usergroup.model.UserGroupId;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Service
@ParametersAreNonnullByDefault
public class PeopleApiConnectorImpl
implements PeopleApiConnector {
   private static final Logger LOGGER = LoggerFactory.getLogger(PeopleApiConnectorImpl.class);
   private final String _peopleApiUrl;
   private final RestTemplate _restTemplate;

   @Autowired
   public PeopleApiConnectorImpl(@Value(value="${just-people.internal.api.url}") String peopleApiUrl, RestTemplate restTemplate) {
      this._peopleApiUrl = peopleApiUrl;
      this._restTemplate = restTemplate;
   }

   @Override
   public boolean available() {
      try {
         // Any RestClientException, such as a connection failure or an error status, is logged and
         // turned into false; the response itself is not inspected.
         this._restTemplate.postForLocation(this._peopleApiUrl + "/status", null, new Object[0]);
         return true;
      }
      catch (RestClientException e) {
         LOGGER.error("Failed get the status of the internal people api", (Throwable)e);
         return false;
      }
   }

   @Override
   public String getPeopleVersion() {
      // Returns the response body as text, or null when the body is empty. Request failures are
      // not caught here and propagate to the caller.
      return (String)this._restTemplate.getForObject(this._peopleApiUrl + "/version", String.class, new Object[0]);
   }

   @Override
   public UserGroupId getAllUsersGroupForTenant(TenantId tenantId) {
      // The tenant's permission role string becomes the path segment before /allUsersGroup, and
      // the response body is mapped to a UserGroupId.
      String url = String.format(this._peopleApiUrl + "/%s/allUsersGroup", tenantId.asPermissionRole().asString());
      return (UserGroupId)this._restTemplate.getForObject(url, UserGroupId.class, new Object[0]);
   }
}
