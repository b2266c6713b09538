/*
 * AuthorizationContext already extends SearchAuthorizationContext, so this only names the
 * person-bound context type.
 */
package de.braretix.drive.business.authorization;

import de.braretix.drive.business.search.SearchAuthorizationContext;

public interface PersonAuthorizationContext
    extends AuthorizationContext, SearchAuthorizationContext {
}
