/*
 * Declares how a set of access requests is turned into the people who made them, in their frontend
 * form.
 */
package de.braretix.drive.rest.accessrequest;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.accessrequest.model.AccessRequestBO;
import de.braretix.drive.rest.models.Person;

public interface AccessRequestFrontendService {

    ImmutableList<Person> convertToRequestingUsers(ImmutableSet<AccessRequestBO> accessRequests);

}
